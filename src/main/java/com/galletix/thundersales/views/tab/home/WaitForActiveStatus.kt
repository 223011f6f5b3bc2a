package com.galletix.thundersales.views.tab.home

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

// Blocks the current thread until the API callback has reported the active status.
suspend fun HomeFragment.waitForActiveStatus(countDownLatch: CountDownLatch, kickUser: Ref.BooleanRef){
    api.getIsActiveFromAPI { isActive ->
        kickUser.element = isActive
        // Counting down after the write makes kickUser's value visible once await returns.
        countDownLatch.countDown()
    }
    countDownLatch.await()
}
