package com.alrefen.shared.activity

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleTransformer
import android.view.View
import androidx.core.view.isVisible

class LoadingTransformer internal constructor(private val view: View?) : SingleTransformer<Any?, Any?> {
    private fun showLoading(disposable: Disposable) {
        if (view != null) {
            view.isVisible = true
        }
    }

    /**
     * Shows the view in the first callback and hides it in the second, and a null
     * view makes both do nothing.
     */
    override fun apply(upstream: Single<Any?>): Single<Any?> {
        return upstream.doOnSubscribe(Consumer<Disposable> { showLoading(it) }).doFinally(InvokeAction {
            if (view != null) {
                view.isVisible = false
            }
        })
    }
}
