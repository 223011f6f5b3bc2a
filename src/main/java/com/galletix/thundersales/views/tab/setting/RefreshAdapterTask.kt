/*
 * Timer task that re-notifies the setting adapter on the UI thread each run, skipping runs when
 * the fragment has no activity.
 */
package com.galletix.thundersales.views.tab.setting

import java.util.TimerTask

class RefreshAdapterTask(private val f: SettingFragment) : TimerTask() {
    override fun run() {
        f.activity?.runOnUiThread {
            f.settingAdapter.notifyDataSetChanged()
        }
    }
}
