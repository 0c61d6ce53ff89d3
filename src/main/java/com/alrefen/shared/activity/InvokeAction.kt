package com.alrefen.shared.activity

/**
 * run() invokes the wrapped lambda, adapting a plain Kotlin lambda to an Rx Action.
 */
class InvokeAction : io.reactivex.functions.Action {
    private val action: () -> Unit

    constructor(action: () -> Unit) {
        this.action = action
    }

    override fun run() {
        action()
    }
}
