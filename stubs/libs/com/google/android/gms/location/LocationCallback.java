/*
 * Stand-in for Play services' com.google.android.gms.location.LocationCallback (see
 * FusedLocationProviderClient).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    /**
     * Play services' class also has onLocationAvailability, which this stub lacks.
     */
    public void onLocationResult(LocationResult result) {
    }
}
