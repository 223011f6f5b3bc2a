/*
 * Shows a stored check-in's position on an osmdroid map with OpenStreetMap tiles. initData reads
 * the CheckIn and the isCheckOut flag from the intent extras. initView must run after it because
 * it centres and marks the map from those values. No permission or live location is involved.
 */
package com.galletix.thundersales.views.modules.checkin

import android.os.Bundle
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.models.CheckIn

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class CheckInMapsHMSActivity : AppCompatActivity() {
    private lateinit var mapView: MapView
    private var checkin : CheckIn?=null
    private var isCheckOut = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initData()
        initView()
    }

    private fun initData() {

        if(intent.extras!=null){
            checkin = intent.extras!!.get("checkin") as CheckIn
        }

        // isCheckOut defaults to false when the extra is absent.
        isCheckOut = intent.extras!!.getBoolean("isCheckOut",false)

        if(isCheckOut || checkin!!.type=="Check Out"){
            title = "Check Out Map"
        }
    }

    /**
     * osmdroid's configuration is loaded before the layout is inflated, so the MapView created by
     * setContentView sees it.
     */
    private fun initView() {
        // Load the base map configuration
        Configuration.getInstance().load(applicationContext, PreferenceManager.getDefaultSharedPreferences(applicationContext))

        setContentView(R.layout.activity_check_in_maps_hmsactivity)
        // Init our map object
        mapView = findViewById(R.id.mapView)
        // Set tile source
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        // Enable multiple-finger zoom
        mapView.setMultiTouchControls(true)

        // Zoom 20.0 gives a very close view around the point.
        mapView.getController().setZoom(20.0)


        var mapController = mapView.getController()
        // Centres on the check-out coordinates when isCheckOut is set, else on the check-in ones.
        val locX = if(!isCheckOut) checkin!!.coordinate_x else checkin!!.checkout_coordinate_x
        val locY = if(!isCheckOut) checkin!!.coordinate_y else checkin!!.checkout_coordinate_y
        // GeoPoint takes latitude then longitude, so coordinate_x is treated as latitude and
        // coordinate_y as longitude.
        mapController.setCenter(GeoPoint(locX, locY))

        val marker = Marker(mapView)
        marker.position = GeoPoint(locX, locY)
        marker.title = "Your Location"
        mapView.overlays.add(marker)

        // Redraws the map so the newly added marker overlay appears.
        mapView.invalidate()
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
