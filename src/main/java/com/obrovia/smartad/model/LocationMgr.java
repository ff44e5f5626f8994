/*
 * Gets the device's last known location and turns a location into a country code or a locality
 * name. getLastKnownLocation tries enabled providers from most to least accurate (fine, then
 * coarse, then passive) and returns the first cached fix it finds, or null.
 * getCountryCodeFromLocation and getCityNameFromLocation both go through getAddressFromLocation,
 * which reverse geocodes a single address. All methods are static, and the only shared state is
 * the context passed to the latest getLastKnownLocation call.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationMgr {
        
        /**
         * Holds the context from the latest getLastKnownLocation call; only that method reads it.
         */
        private static Context mContext = null;

        @SuppressWarnings("deprecation")
        public static Location getLastKnownLocation(Context ctx) {
                Location loc = null;

                try {
                        mContext = ctx; 
                        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                        // Try to get a fine location.
                        Criteria criteria1 = new Criteria();
                        criteria1.setAccuracy(Criteria.ACCURACY_FINE);
                        // With enabledOnly set to true, getBestProvider returns null when no
                        // enabled provider meets the criteria.
                        String provider1 = locationManager.getBestProvider(criteria1, true);
                        if (provider1 != null) {
                                loc = locationManager.getLastKnownLocation(provider1);
                                // Clearing the provider when it has no cached fix sends the code
                                // on to the coarse criteria.
                                if (loc == null) {
                                        provider1 = null;
                                }
                        }
                        // If the fine location is not available, try for a coarse location.
                        if (provider1 == null) {
                                Criteria criteria2 = new Criteria();
                                criteria2.setAccuracy(Criteria.ACCURACY_COARSE);
                                provider1 = locationManager.getBestProvider(criteria2, true);
                                if (provider1 != null) {
                                        loc = locationManager.getLastKnownLocation(provider1);
                                        if (loc == null) {
                                                provider1 = null;
                                        }
                                }
                                
                                // If neither is available, try for a passive fix.
                                if (provider1 == null) {
                                        // The passive provider is asked for by name rather than
                                        // through getBestProvider, and provider1 stays null, so
                                        // the fix read here is the one returned.
                                        loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                        if (loc == null) {
                                                provider1 = null;
                                        }
                                }
                        }
                                
                        // Read the last known location again from the selected provider.
                        if (provider1 != null) { 
                                // Reads the cache again from the provider that already gave a fix.
                                // A passive fix skips this step because provider1 is null.
                                loc = locationManager.getLastKnownLocation(provider1);
                        }
                }
                catch (SecurityException sex) {
                        Log.w("ObroVia", "Unable to receive location: permission not set.");
                        loc = null;
                }

                return loc;
        }

        /**
         * Retrieves an address using the provided location and using a Geocoder object.
         * @param location
         * @return The first address found, or null if the device is offline or reverse geocoding could not be performed.
         */
        private static Address getAddressFromLocation(Context context, Location location) {
                
                // Returns null when offline or when the location is null, before any Geocoder is
                // built.
                if (Utils.deviceOnline(context) == false) {
                        return null;
                }

                if (location == null) {
                        return null;
                        
                }
                Address address = null;

                Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                List<Address> addresses = null;
                try {
                        // Asks for at most one result. A null or empty list gives null, and so
                        // does an IOException.
                        addresses = geocoder.getFromLocation(
                                        location.getLatitude(), location.getLongitude(), 1);

                        if ( (addresses != null) && (addresses.size() > 0) ) {
                                address = addresses.get(0);
                        }
                } catch (IOException e) {
                        Log.e("ObroVia", "Unable to retrieve address using Geocoder", e);
                        address = null;
                }

                return address;
        }
        
        /**
         * Returns an empty string when no address is found. Otherwise it returns the address's
         * country code as it is, and Address.getCountryCode may itself return null.
         */
        public static String getCountryCodeFromLocation(Context context, Location location) {
            
            String code = "";
            
            Address address = getAddressFromLocation(context, location);
            if (address != null) {
                code = address.getCountryCode();
            }
            
            return code;
        }

        /**
         * Returns the locality name of the provided location.
         * @param location
         * @return Locality name, or an empty string if no address could be found.
         */
        public static String getCityNameFromLocation(Context context, Location location) {
                String mapName = "";
                
                Address address = getAddressFromLocation(context, location);

                if (address != null) {
                        // Address.getLocality may return null, so a found address can still
                        // produce null rather than the empty default.
                        mapName = address.getLocality();
                }

                return mapName;
        }
}
