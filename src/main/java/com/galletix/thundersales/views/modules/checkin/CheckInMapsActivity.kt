/*
 * Shows a stored check-in's position on a Google map. onCreate reads the CheckIn and the
 * isCheckOut flag from the launching intent. fetchLocation then either asks for location
 * permission or requests the map, and the permission callback calls fetchLocation again once
 * access is granted. onMapReady places the marker from the CheckIn's saved coordinates, not from a
 * device fix. The CheckIn is kept across recreation in the instance state bundle under "checkin".
 */
package com.galletix.thundersales.views.modules.checkin

import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.galletix.thundersales.R
import com.galletix.thundersales.models.CheckIn

import android.location.Location

class CheckInMapsActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's own
     * permission prompt.
     */
    private val permissionCode = 101
    private var checkin : CheckIn?=null
    private var currentLocation: Location? = null
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    private var isCheckOut = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_maps)
        initData()

        fetchLocation()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        checkin = savedInstanceState.getSerializable("checkin") as CheckIn
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("checkin",checkin)
        super.onSaveInstanceState(outState)
    }

    private fun initData() {
        if(intent.extras!=null){
            checkin = intent.extras!!.get("checkin") as CheckIn
        }
        isCheckOut = intent.extras!!.getBoolean("isCheckOut",false)

        // The title changes when either the flag is set or the record's type is "Check Out", while
        // onMapReady chooses coordinates by the flag alone.
        if(isCheckOut || checkin!!.type=="Check Out"){
            title = "Check Out Map"
        }
    }

    private fun fetchLocation() {

        // Only prompts when neither fine nor coarse location is granted; holding either one goes
        // straight to loading the map.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), permissionCode)
            return
        }else{
            // getMapAsync calls back onMapReady on this activity once the fragment's GoogleMap is
            // available.
            val supportMapFragment = supportFragmentManager.findFragmentById(R.id.myMap) as SupportMapFragment?
            supportMapFragment!!.getMapAsync(this)
        }
    }
    override fun onMapReady(p0: GoogleMap) {

        // With isCheckOut false, coordinate_x and coordinate_y become latitude and longitude; with
        // it true, the checkout pair is used instead.
        val locX = if(!isCheckOut) checkin!!.coordinate_x else checkin!!.checkout_coordinate_x
        val locY = if(!isCheckOut) checkin!!.coordinate_y else checkin!!.checkout_coordinate_y

        val latLng = LatLng(locX, locY)
        val markerOption = MarkerOptions().position(latLng).title("You are here!")

        p0.animateCamera(CameraUpdateFactory.newLatLng(latLng))
        // The second animation, to zoom 16 on the same point, follows the plain pan and sets the
        // final view.
        p0.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16F))
        p0.addMarker(markerOption)

    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            permissionCode -> {
                // A denied or cancelled request, or an empty result array, leaves the map unloaded
                // with no further prompt.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchLocation()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
