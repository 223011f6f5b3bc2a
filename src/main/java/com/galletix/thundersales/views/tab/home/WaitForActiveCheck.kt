package com.galletix.thundersales.views.tab.home

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

// Blocks the calling thread until the active-status callback has reported back.
internal fun HomeFragment.waitForActiveCheck(
    kickUser: Ref.BooleanRef,
    countDownLatch: CountDownLatch
) {
    api.getIsActiveFromAPI { success ->
        kickUser.element = success
        // kickUser is written before countDown, so it is visible once await returns.
        countDownLatch.countDown()
    }
    // Returns only at zero; one countDown releases a latch created with count one.
    countDownLatch.await()
}
