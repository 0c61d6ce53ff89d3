package com.alrefen.shared.activity

import a.b.b.b_2
import a.b.e.e_2
import a.b.n
import a.b.q
import android.view.View
import androidx.core.g.y

class LoadingTransformer internal constructor(private val view: View?) : q<Any?, Any?> {
    private fun showLoading(disposable: b_2) {
        if (view != null) {
            y.a(view, true)
        }
    }

    /**
     * Calls y.a(view, true) in the first callback and y.a(view, false) in the second, and a null
     * view makes both do nothing.
     */
    override fun a(upstream: n<Any?>): n<Any?> {
        return upstream.a(e_2<b_2> { showLoading(it) }).a(InvokeAction {
            if (view != null) {
                y.a(view, false)
            }
        })
    }
}
