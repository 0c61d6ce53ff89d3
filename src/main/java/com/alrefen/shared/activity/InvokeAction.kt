package com.alrefen.shared.activity

/**
 * run() invokes the wrapped lambda, adapting a plain Kotlin lambda to a.b.e.a_2.
 */
class InvokeAction : a.b.e.a_2 {
    private val action: () -> Unit

    constructor(action: () -> Unit) {
        this.action = action
    }

    override fun run() {
        action()
    }
}
