package com.alrefen.shared.activity

import androidx.lifecycle.ViewModel

/**
 * Base of the view models that [BaseViewModelActivity] creates.
 */
abstract class BaseViewModel : ViewModel()
