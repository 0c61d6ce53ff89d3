/*
 * Gives each screen a view model and a fixed start-up order: super.onCreate, the layout, the view
 * model, then setupViews, which is the first point where both the views and viewModel exist.
 * viewModel is lateinit, so reading it before onCreate has run throws.
 */
package com.alrefen.shared.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Activity bound to a view model of [viewModelClass] (kept across configuration changes): sets
 * [contentLayoutId], then calls [setupViews]. Subscriptions given to [autoDispose] end in onDestroy.
 */
abstract class BaseViewModelActivity<VM : BaseViewModel> : AppCompatActivity() {

    protected abstract val viewModelClass: Class<VM>

    protected abstract val contentLayoutId: Int

    protected lateinit var viewModel: VM
        private set

    private val disposables = CompositeDisposable()

    protected abstract fun setupViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentLayoutId)
        // NewInstanceFactory creates VM through its no-argument constructor, so every view model
        // used here needs one.
        viewModel = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(viewModelClass)
        setupViews()
    }

    protected fun autoDispose(disposable: Disposable) {
        disposables.add(disposable)
    }

    open fun findCachedViewById(id: Int): View? = findViewById(id)

    override fun onDestroy() {
        // Once disposed, a CompositeDisposable disposes anything added later straight away, so an
        // autoDispose call after onDestroy ends that subscription at once.
        disposables.dispose()
        super.onDestroy()
    }
}
