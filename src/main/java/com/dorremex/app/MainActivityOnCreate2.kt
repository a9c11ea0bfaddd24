package com.dorremex.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference equality compares this name, signature, arity and receiver, so they must match
 * onChannelKey exactly.
 */
private class MainActivityOnCreate2(boundReceiver: Any) : FunctionReferenceImpl(
    2,
    boundReceiver,
    MainActivity::class.java,
    "onChannelKey",
    "onChannelKey(II)Z",
    0
), Function2<Int, Int, Boolean> {
    override fun invoke(p0: Int, p1: Int): Boolean {
        return (receiver as MainActivity).onChannelKey(p0, p1)
    }
}
