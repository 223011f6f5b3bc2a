/*
 * Asks the fragment's api for an active flag and blocks the thread until the callback stores it.
 */
package com.galletix.thundersales.views.tab.home

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal suspend fun syncStockActiveCheck(
    fragment: HomeFragment,
    countDownLatch: CountDownLatch,
    kickUser: Ref.BooleanRef
) {
    with(fragment) {
        api.getIsActiveFromAPI {
            // Written before countDown, so the flag is already set once await returns.
            kickUser.element = it
            countDownLatch.countDown()
        }

        // Block until the active-state callback has reported back
        countDownLatch.await()
    }
}
