package com.dorremex.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps onChannelClicked, bound to one MainActivity, so it can be passed as a (Channel) -> Unit
 * listener.
 */
private class MainActivityOnCreate1(boundReceiver: Any) : FunctionReferenceImpl(
    1,
    boundReceiver,
    MainActivity::class.java,
    "onChannelClicked",
    "onChannelClicked(Lcom/dorremex/app/Channel;)V",
    0
), Function1<Channel, kotlin.Unit> {
    override fun invoke(p0: Channel) {
        (receiver as MainActivity).onChannelClicked(p0)
    }
}
