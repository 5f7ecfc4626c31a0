package ru.talmelia.MirageInformer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Location listener that keeps the newest fix in location. The constructor registers for updates
 * at once.
 */
public class GpsReceiver implements LocationListener {
    private Context ctx;
 
    // flag for GPS status
    public boolean isGPSEnabled = false;
 
    // flag for network status
    public boolean isNetworkEnabled = false;
 
    // flag for location availability
    public boolean canGetLocation = false;
 
    public Location location; // location
    
    // The minimum distance to change Updates in meters
    private final long UPDATE_DISTANCE = 10; // 10 meters
	    
    // The minimum time between updates in milliseconds
    private final long UPDATE_TIME = 1000 * 30; // 30 seconds
 
    // Declaring a Location Manager
    private LocationManager locationManager;
 
    public GpsReceiver(Context AContext)
    {
    	ctx = AContext;
    	requestLocation();
    }
 
    /**
     * Each call runs requestLocation again, which re-registers this listener and reloads the last
     * known location.
     */
    public Location getLocation()
    {
    	requestLocation();
        return location;
    }
    
    public Location requestLocation()
    {
        // Without fine location permission it returns null, even if a location is already stored,
        // and registers nothing.
        if ( ContextCompat.checkSelfPermission( this.ctx,
                android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
        {
        	// Для получения данных о местоположении нужно выдать разрешение на это
			return null;
        }
 
        try
        {
            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
 
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
 
            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
            // canGetLocation is only ever set to true here, so it keeps true after the providers
            // are switched off.
            if (!isGPSEnabled && !isNetworkEnabled)
            {
                // no network provider is enabled
            } else 
            {
                this.canGetLocation = true;
                // First get location from GPS Provider
                if (isGPSEnabled)
                {
                    // Updates arrive at most every 30 seconds and only after 10 metres of
                    // movement.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,UPDATE_TIME,UPDATE_DISTANCE,
                    this);
                    if (locationManager != null)
                    {
                        // The last known GPS fix replaces the stored location and may be null.
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                // if no location yet, fall back to the Network Provider
                if (isNetworkEnabled)
                {
                    // The network provider is used only when GPS gave no last known location.
                    if (location == null)
                    {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_TIME, UPDATE_DISTANCE, this);
                        if (locationManager != null)
                        {
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
 
                        }
                    }
                }
            }
 
        } catch (Exception e)
        {
            Log.d("GpsReceiver", "Ошибка: "+e);
        }
 
        return location;
    }
    
    /**
     * Relies on locationManager having been set by an earlier requestLocation that passed the
     * permission check.
     */
    public GpsStatus getGpsStatus()
    {
        if (ActivityCompat.checkSelfPermission( this.ctx, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        GpsStatus gps = locationManager.getGpsStatus(null);
        return gps;
    }
 
    /**
     * Stops the updates that requestLocation asked for, once the owner no longer needs them.
     */
    public void removeUpdates()
    {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
	public void onLocationChanged(Location location) 
	{
    	this.location = location;
	}
  
    @Override
    public void onProviderDisabled(String provider) {
    	
    }

    @Override
    public void onProviderEnabled(String provider) {
    	
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	
    }
}
