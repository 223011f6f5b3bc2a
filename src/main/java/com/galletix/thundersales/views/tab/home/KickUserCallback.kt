/*
 * Adapts a Boolean callback to a latch handshake: it stores the response in a shared BooleanRef,
 * then releases a thread waiting on the CountDownLatch.
 */
package com.galletix.thundersales.views.tab.home

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class KickUserCallback(
    private val kickUser : Ref.BooleanRef,
    private val countDownLatch: CountDownLatch
) : (Boolean) -> Unit {
    override fun invoke(response: Boolean) {
        // The value is set before countDown, so a thread returning from await reads this response.
        kickUser.element = response
        countDownLatch.countDown()
    }
}
