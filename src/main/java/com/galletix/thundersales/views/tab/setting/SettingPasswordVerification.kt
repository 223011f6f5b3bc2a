/*
 * Checks a typed password against the mobile-setting entry whose id is 6, after a half-second
 * delay. It then dismisses the progress dialog and either opens the database options or shows a
 * toast.
 */
package com.galletix.thundersales.views.tab.setting

import android.app.ProgressDialog
import android.widget.EditText
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun SettingFragment.verifyPassword(pwdEditTxt: EditText, pg: ProgressDialog) {
    delay(500)

    // The api call is started from the IO dispatcher, and its callback handles the JSON array
    // result.
    withContext(Dispatchers.IO) {
        api.getMobileSetting { res ->
            var found = false
            if (res != null) {
                // Scans every entry, and the "version" field of the id-6 entry holds the password
                // being compared.
                for (i in 0 until res.length()) {
                    val obj = res.getJSONObject(i)
                    if (obj.optInt("id", 0) == 6) {
                        found = true
                        val pwd = obj.optString("version", "")
                        // Spaces are stripped from the input only, so typing "12 34" matches a
                        // stored "1234".
                        if (pwdEditTxt.text.toString().replace(" ", "") != pwd) {
                            // The dialog and toast work is posted to the UI thread because the
                            // callback may run off it.
                            requireActivity().runOnUiThread {

                                pg.dismiss()
                                Toast.makeText(
                                    requireContext(),
                                    "Wrong Password. Please try again!",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            requireActivity().runOnUiThread {
                                pg.dismiss()
                                showDatabaseOption()
                            }
                        }
                    }

                }
            }
            // A null response or an array with no id-6 entry ends here, and it still dismisses pg
            // so the spinner never stays up.
            if (!found) {
                requireActivity().runOnUiThread {
                    pg.dismiss()
                    Toast.makeText(
                        requireContext(),
                        "Unable to verify password. Please try again!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
