package com.galletix.thundersales.utils

import java.util.concurrent.atomic.AtomicInteger

//Generate a unique ID for android notification.
object NotificationID {
    /**
     * Starts at 0, so the first ID is 1. Atomic increments give concurrent callers distinct IDs;
     * the count restarts with each process.
     */
    private val idCounter = AtomicInteger()
    fun getID(): Int {
        return idCounter.incrementAndGet()
    }
}
