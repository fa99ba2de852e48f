/*
 * Keeps the newest fix the service can get from the GPS and network providers. start() only
 * records whether the system gave a LocationManager. startUpdates() registers this object on the
 * main looper for each enabled provider and seeds location from that provider's last known fix;
 * onLocationChanged then keeps replacing it. The connected and updating flags gate the calls:
 * updates start only after start(), and a repeated startUpdates() does nothing until stopUpdates()
 * clears updating.
 */
package com.alex.app.backgroundservices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Position fixes for MyPositionService from the platform's LocationManager (GPS and network
 * providers). start() connects, startUpdates() asks for fixes, pause() and resume()
 * suspend and restart them while a trip is stopped.
 */
public class LocationUpdate implements LocationListener {

    /**
     * Time between fixes in milliseconds (5 s); with MIN_DISTANCE at 0 a fix comes even when the
     * device has not moved.
     */
    private static final long UPDATE_INTERVAL = 5000;
    private static final float MIN_DISTANCE = 0;

    private final LocationManager locationManager;
    private boolean connected;
    private boolean updating;
    private Location location;

    public LocationUpdate(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        // No provider is checked here; startUpdates and canGetLocation test the providers each
        // time they run.
        connected = locationManager != null;
    }

    public void stop() {
        stopUpdates();
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    @SuppressLint("MissingPermission")
    public void startUpdates() {
        // Keeps the listener from being registered twice, since updating stays true until
        // stopUpdates, so a repeated resume() returns at once.
        if (!connected || updating) return;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                try {
                    // Both providers can register the same listener, so location is whichever fix
                    // arrived last, from either of them.
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, MIN_DISTANCE, this, Looper.getMainLooper());
                    updating = true;
                    Location last = locationManager.getLastKnownLocation(provider);
                    // Keeps the newer of the held fix and this provider's last known one by
                    // timestamp, e.g. a held fix at time 1000 gives way to a last known one at
                    // 2000, never the reverse.
                    if (last != null && (location == null || last.getTime() > location.getTime())) location = last;
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopUpdates() {
        // removeUpdates drops this listener from every provider at once; updating is cleared even
        // without a manager so startUpdates can run again.
        if (locationManager != null) locationManager.removeUpdates(this);
        updating = false;
    }

    public void pause() {
        stopUpdates();
    }

    public void resume() {
        startUpdates();
    }

    /**
     * True while a provider is on or a fix is already known.
     */
    public boolean canGetLocation() {
        return connected && (location != null
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The latest fix, or null before the first one.
     */
    public Location getLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Each fix is taken as is, with no check of its time or provider.
        location = newLocation;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
