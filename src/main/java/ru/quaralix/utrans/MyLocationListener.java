/*
 * Receives location updates and logs the coordinates together with the city name that reverse
 * geocoding finds for them. The remaining provider callbacks only log state changes, printing NULL
 * for a null provider name. The Context given to the constructor is used only to build the
 * Geocoder.
 */
package ru.quaralix.utrans;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Locale;

class MyLocationListener implements LocationListener {

    private Context mParent;

    public MyLocationListener(Context ctx){
        mParent = ctx;
    }

    @Override
    public void onLocationChanged(Location loc)
    {
        // Coordinates are logged before geocoding so they are recorded even if the lookup later
        // fails.
        String longitudeText = "Longitude: " + loc.getLongitude();
        Log.v("POSITIONING", longitudeText);
        String latitudeText = "Latitude: " + loc.getLatitude();
        Log.v("POSITIONING", latitudeText);



        // getFromLocation may block on a network lookup inside the callback; at most one address
        // is requested. city stays null when none is found or the lookup fails.
        Geocoder geocoder = new Geocoder(mParent, Locale.getDefault());
        List<Address> addresses;
        String city = null;
        try {
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (addresses.size() > 0) {
                    System.out.println(addresses.get(0).getLocality());
                city = addresses.get(0).getLocality();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        // When no address or locality was found, city is null and the line ends with the text
        // "null".
        Log.d("POSITIONING", longitudeText + "\n" + latitudeText + "\n"+"\n" +"My Current City is: "+city);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Log.w("POSITIONING", "provider "+(provider == null ? "NULL" : provider)+" is disabled");
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Log.w("POSITIONING", "provider "+(provider == null ? "NULL" : provider)+" is enabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        Log.w("POSITIONING", "provider "+(provider == null ? "NULL" : provider)+" status changed to "+status);
    }
}
