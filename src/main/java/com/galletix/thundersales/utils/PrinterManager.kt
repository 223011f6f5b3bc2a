/*
 * Keeps one shared PrinterManager whose type starts as Printer1.
 */
package com.galletix.thundersales.utils

import android.content.Context

import com.galletix.thundersales.database.DatabaseManager

class PrinterManager {
    enum class PrinterType {
        Printer1,
        Printer2,
        Printer3_Sunmi
    }

    var type = PrinterType.Printer1

    companion object {
        private var instance: PrinterManager?=null
        private var db: DatabaseManager? = null
        private var setM: SettingManager? = null

        /**
         * Creates the instance on first call under the companion's lock. Every call, including
         * later ones, replaces db and setM with instances taken from the given context.
         */
        @Synchronized
        fun getInstance(ctx: Context): PrinterManager {
            instance?: kotlin.run { instance = PrinterManager() }
            db = DatabaseManager.getInstance(ctx)
            setM = SettingManager.getInstance(ctx)
            return instance as PrinterManager
        }
    }

}
