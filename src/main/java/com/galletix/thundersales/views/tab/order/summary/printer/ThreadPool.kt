package com.galletix.thundersales.views.tab.order.summary.printer

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One shared pool for the printer ports, so connecting and writing stay off the main thread.
 * After stopThreadPool the next getInstantiation makes a new pool.
 */
class ThreadPool private constructor() {

    private val executor: ExecutorService = Executors.newFixedThreadPool(4)

    fun addTask(task: Runnable) {
        executor.execute(task)
    }

    fun stopThreadPool() {
        executor.shutdown()
        synchronized(ThreadPool::class.java) { if (threadPool === this) threadPool = null }
    }

    companion object {
        private var threadPool: ThreadPool? = null

        @JvmStatic
        fun getInstantiation(): ThreadPool = synchronized(ThreadPool::class.java) {
            threadPool ?: ThreadPool().also { threadPool = it }
        }
    }
}
