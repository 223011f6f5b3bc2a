/*
 * Lets the user pick a Bluetooth device and returns its MAC address to the calling screen as the
 * DEVICE_ADDRESS extra with RESULT_OK. On start it makes sure Bluetooth is on and lists bonded
 * devices. Pressing search runs a location-permission check, and on Android 10 and later a GPS
 * check, before discovery starts. A broadcast receiver fills two lists that are handed to
 * BluetoothDeviceAdapter: found unbonded devices, kept unique by MAC and sorted by signal, and
 * bonded devices, whose strength is updated when a scan sees them. Leaving by back or up sets no
 * result, so the caller gets the default RESULT_CANCELED.
 */
package com.galletix.thundersales.views.tab.order.summary.printer.view.printer4

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.MyLocationManager
import com.galletix.thundersales.utils.MyUtils
import java.util.Collections
import java.util.Comparator

/**
 * Extra key under which the chosen device's MAC address is returned to the caller.
 */
val DEVICE_ADDRESS = "address"

class BluetoothConnection : AppCompatActivity() {

    private lateinit var lvDevices: ListView
    private lateinit var btn_search: Button

    private var mBluetoothAdapter: BluetoothAdapter? = null

    /**
     * Filled by getPairedDevices without a strength, so these entries have a null strength until a
     * scan reports them; this list is never sorted with Signal.
     */
    private val pairedDevices: MutableList<BluetoothParameter> = ArrayList()
    /**
     * Holds only unbonded devices found during discovery, with no two entries sharing a MAC.
     */
    private val newDevices: MutableList<BluetoothParameter> = ArrayList()
    private var adapter: BluetoothDeviceAdapter? = null

    private lateinit var permissionUtils: PermissionUtils
    /**
     * Set only by the search button. initBluetooth checks it, so the calls from onCreate and from
     * onActivityResult only make sure Bluetooth is on and never start a scan by themselves.
     */
    private var btnClicked = false
    private lateinit var manager: LocationManager

    /**
     * Sorts by the strength as a number, strongest first, so "-45" comes before "-60".
     * Both entries must already have a strength set, or the !! throws.
     */
    private class Signal : Comparator<BluetoothParameter> {
        override fun compare(single: BluetoothParameter,
                             other: BluetoothParameter): Int =
                other.bluetoothStrength!!.toInt().compareTo(single.bluetoothStrength!!.toInt())
    }

    val LOCATION_PERMISSION_REQUEST_CODE = 1

    val REQUEST_ENABLE_BT = 2
    val REQUEST_ENABLE_GPS = 3

    /**
     * If the user agrees to turn Bluetooth on, the bonded list is loaded and initBluetooth runs
     * again; a refusal of either request closes the picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                getPairedDevices()
                initBluetooth()
            } else {
                Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show()
                finish()
            }
        } else if (requestCode == REQUEST_ENABLE_GPS) {
            if (resultCode == RESULT_OK)
                initBluetooth()
            else {
                Toast.makeText(this, R.string.gps_is_not_enabled, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_PROGRESS)
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
        setContentView(R.layout.activity_bluetooth)
        title = getString(R.string.blue_label)
        // initView must run before initBluetooth and getPairedDevices, because both can reach
        // adapter!!.
        initView()
        initBluetooth()
        initBroadcast()
        // Skipped when the device has no Bluetooth adapter, which initBluetooth already reported
        // with a toast.
        if (mBluetoothAdapter != null) getPairedDevices()
    }

    private var mFindBlueToothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_FOUND == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val p = BluetoothParameter()
                val bundle = intent.extras!!
                // Bundle.getShort returns 0 if the RSSI extra is missing.
                val rssi = bundle.getShort(BluetoothDevice.EXTRA_RSSI)
                if (device != null && device.name != null) {
                    p.bluetoothName = device.name
                } else {
                    p.bluetoothName = "Unknown"
                }
                p.bluetoothMac = device!!.address
                // Stored as text, for example an RSSI of -58 becomes "-58"; Signal parses it back
                // to compare.
                p.bluetoothStrength = "" + rssi.toInt()
                if (device.bondState != BluetoothDevice.BOND_BONDED) {
                    // The MAC comparison is exact and case-sensitive, so a device that is reported
                    // again during the same scan is ignored.
                    for (pad in newDevices) {
                        if (pad.bluetoothMac.equals(p.bluetoothMac, ignoreCase = false))
                            return
                    }
                    newDevices.add(p)
                    // Re-sorted after each insert, so the strongest signal stays at the top of the
                    // unbonded list.
                    Collections.sort(newDevices, Signal())
                    adapter!!.notifyDataSetChanged()
                } else {
                    val size = pairedDevices.size

                    // A bonded device seen by the scan only gets its strength refreshed; it is
                    // appended only if getPairedDevices did not list it, and this list is not
                    // re-sorted.
                    for (i in 0 until size) {
                        if (pairedDevices[i].bluetoothMac.equals(p.bluetoothMac, ignoreCase = false)) {
                            pairedDevices[i].bluetoothStrength = p.bluetoothStrength
                            adapter!!.notifyDataSetChanged()
                            return
                        }
                    }
                    pairedDevices.add(p)
                    adapter!!.notifyDataSetChanged()
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                // Reverses what searchBlueTooth set up, so the search button comes back for
                // another scan.
                setProgressBarIndeterminateVisibility(false)
                setTitle(R.string.complete)
                btn_search.visibility = View.VISIBLE
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR)

                // If Bluetooth is switched off while this screen is open, the picker closes.
                if (blueState == BluetoothAdapter.STATE_OFF) {
                    finish()
                }
            }
        }
    }

    /**
     * The adapter's rows map as follows: position 0 and position pairedDevices.size + 1 do
     * nothing, positions 1..size map to pairedDevices[position - 1], and later positions map to
     * newDevices. For example, with 3 bonded devices, position 2 maps to pairedDevices[1] and
     * position 5 maps to newDevices[5 - 2 - 3] = newDevices[0].
     */
    private val mDeviceClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        if (position != 0 && position != pairedDevices.size + 1) {
            val address: String? = if (position <= pairedDevices.size)
                pairedDevices[position - 1].bluetoothMac
            else
                newDevices[position - 2 - pairedDevices.size].bluetoothMac

            // Discovery is stopped before the result is returned, so the scan does not keep
            // running after a device is chosen.
            mBluetoothAdapter!!.cancelDiscovery()
            val result = Intent()
            result.putExtra(DEVICE_ADDRESS, address)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    private fun initBroadcast() {
        try {
            val filter = IntentFilter()
            filter.addAction(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            // The receiver handles found devices, the end of discovery and changes of adapter
            // state. Any exception here is caught and ignored.
            this.registerReceiver(mFindBlueToothReceiver, filter)
        } catch (e: Exception) {
        }
    }

    private fun initView() {
        lvDevices = findViewById(R.id.lv_devices)
        btn_search = findViewById(R.id.btn_search)


        btn_search.setOnClickListener {
            btnClicked = true
            // If the permission is missing, the answer arrives in onRequestPermissionsResult with
            // LOCATION_PERMISSION_REQUEST_CODE, and that method calls initBluetooth again when the
            // permission is granted.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                initBluetooth()
            } else
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_PERMISSION_REQUEST_CODE)

        }

        adapter = BluetoothDeviceAdapter(pairedDevices, newDevices, this)
        lvDevices.adapter = adapter
        lvDevices.onItemClickListener = mDeviceClickListener
    }


    private fun initBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // With no adapter, mBluetoothAdapter stays null; onCreate then skips loading bonded
        // devices and search never starts.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not supported by the device",
                    Toast.LENGTH_LONG).show()
            return
        }

        // The system prompt answers in onActivityResult with REQUEST_ENABLE_BT.
        if (!mBluetoothAdapter!!.isEnabled) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(intent, REQUEST_ENABLE_BT)
        } else {
            if (btnClicked) {
                manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                permissionUtils = PermissionUtils(this)
                // This asks for location again through PermissionUtils even when it was already
                // checked by the button; its callbacks decide whether a scan starts.
                permissionUtils.requestPermissions(getString(R.string.permission), object : PermissionUtils.PermissionListener {
                    override fun doAfterGrand(vararg permission: String) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Android 10 and later, discovery is started only when the GPS
                            // provider is on.
                            if (!manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                val alertDialogBuilder = AlertDialog.Builder(this@BluetoothConnection)
                                alertDialogBuilder.setTitle("No location access")
                                alertDialogBuilder
                                        .setMessage("Please turn on location access")
                                        .setCancelable(false)
                                        .setPositiveButton("Turn on location", { _, _ ->
                                            if (!MyLocationManager.isLocationEnabled(this@BluetoothConnection))
                                                // The dialog only opens location settings and starts
                                                // no scan. The search button stays visible, so the
                                                // user has to press it again afterwards.
                                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                        })
                                val alertDialog = alertDialogBuilder.create()
                                alertDialog.show()
                            } else searchBlueTooth()
                        } else searchBlueTooth()
                    }

                    override fun doAfterDenied(vararg permission: String) {
                        for (value in permission) {
                            // Only a denied fine-location permission produces a toast; other
                            // denied permissions are passed over silently.
                            when (value) {
                                android.Manifest.permission.ACCESS_FINE_LOCATION -> {
                                    MyUtils.showToast(this@BluetoothConnection, getString(R.string.no_permission))
                                }
                            }
                        }
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }

    /**
     * Requires mBluetoothAdapter to be non-null. Results come in through mFindBlueToothReceiver,
     * and ACTION_DISCOVERY_FINISHED restores the button, title and spinner.
     */
    fun searchBlueTooth() {
        btn_search.visibility = View.GONE
        title = getString(R.string.searching)
        setProgressBarIndeterminateVisibility(true)
        mBluetoothAdapter!!.startDiscovery()
    }

    private fun getPairedDevices() {
        // Each call appends every bonded device without clearing the list first, and the adapter
        // is notified only when at least one bonded device exists.
        val pairedDevice = mBluetoothAdapter!!.bondedDevices
        if (pairedDevice.size > 0) {
            for (device in pairedDevice) {
                val p = BluetoothParameter()
                p.bluetoothName = device.name
                p.bluetoothMac = device.address
                pairedDevices.add(p)
            }
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, is treated the same as a
            // denial.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                initBluetooth()
            else {
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setTitle("No Location Permission")
                alertDialogBuilder
                        .setMessage("Please turn on location permission")
                        .setCancelable(false)
                        .setPositiveButton("Turn On Permission", { _, _ ->
                            if (ActivityCompat.checkSelfPermission(this@BluetoothConnection, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // The permission may have been granted elsewhere meanwhile, so it
                                // is checked again before the app's settings page is opened.
                                initBluetooth()
                            } else {
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                val uri = Uri.fromParts("package", packageName, null)
                                intent.data = uri
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            }
                        })
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            if (mBluetoothAdapter != null) {
                // Discovery is cancelled so the adapter does not keep scanning after this screen
                // is gone.
                mBluetoothAdapter!!.cancelDiscovery()
            }
            if (mFindBlueToothReceiver != null) {
                // Unregistering a receiver that was never registered throws; the catch below
                // swallows that along with any other exception.
                this.unregisterReceiver(mFindBlueToothReceiver)
            }
        } catch (e: Exception) {
        }
    }

    override fun onBackPressed() {
        finish()
        // The slide animation has to be set right after finish so that it applies to this closing
        // transition.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves the same as back, so it also returns no result.
        onBackPressed()
        return true
    }
}
