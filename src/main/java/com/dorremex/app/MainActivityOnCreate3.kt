package com.dorremex.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityOnCreate3(boundReceiver: Any) : FunctionReferenceImpl(
    1,
    boundReceiver,
    MainActivity::class.java,
    "onChannelFocused",
    "onChannelFocused(Lcom/dorremex/app/Channel;)V",
    0
), Function1<Channel, kotlin.Unit> {
    /**
     * The bound receiver must be a MainActivity, or this cast throws ClassCastException.
     */
    override fun invoke(p0: Channel) {
        (receiver as MainActivity).onChannelFocused(p0)
    }
}
