package com.brinetec.key6b8903fa.model;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class LocationMgr {

    private static Context mContext = null;

    /**
     * Tries the best enabled fine provider, then coarse, then the passive provider. Returns null
     * when none has a cached fix or the location permission is missing.
     */
    public static Location getLastKnownLocation(Context context) {
    	Location loc = null;
    	try {
    	
	    	mContext = context;
	    	// Get the location manager object
	    	LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	
	    	// Criteria: fine provider will be used.
	    	Criteria criteriaFine = new Criteria();
	    	criteriaFine.setAccuracy(Criteria.ACCURACY_FINE);
	
	    	// Ask the location manager for the best enabled provider
	    	String bestProvider = locationManager.getBestProvider(criteriaFine, true);
	    	if (bestProvider != null) {
	    		loc = locationManager.getLastKnownLocation(bestProvider);
	    		// A provider without a cached fix counts as unavailable, so the next accuracy
	    		// level is tried.
	    		if (loc == null) bestProvider = null;
	    	}
	
	    	// If no fine location is available, try a coarse location
	    	if (bestProvider == null) {
	    		Criteria criteriaCoarse = new Criteria();
	    		criteriaCoarse.setAccuracy(Criteria.ACCURACY_COARSE);
	
	    		bestProvider = locationManager.getBestProvider(criteriaCoarse, true);
	    		if (bestProvider != null) {
	    			loc = locationManager.getLastKnownLocation(bestProvider);
	    			if (loc == null) bestProvider = null;
	    		}
	
	    		// If no coarse location service exists, use a passive location
	    		if (bestProvider == null) {
	     			loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	    			if (loc == null) bestProvider = null;
	    		}
	    	}
	
	    	// If the best provider exists, get the last known location
	    	if (bestProvider != null) {
	    		// Queries again the provider that already gave a fix. The passive fallback leaves
	    		// bestProvider null and keeps its own result.
	    		loc = locationManager.getLastKnownLocation(bestProvider);
	    	}
    	} catch (SecurityException ex) {
    		Log.w("BrineTec", "Unable to receive location: permission not set.");
    		loc = null;
    	}
    	return loc;
    }
}
