/*
 * Returns a device identifier: Settings.Secure.ANDROID_ID, unless it is null, empty or one
 * specific fixed value. In those cases it falls back to the telephony device ID, and to "UNKNOWN"
 * if that is also null or empty.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceMgr {

    public static String getDeviceId(Context context) {
        
        String id = Settings.Secure.getString(context.getContentResolver(), 
                Settings.Secure.ANDROID_ID); 

        if ( (id == null) || ( id.equals("") ) || ( id.equals("9774d56d682e549c") ) ) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            id = tm.getDeviceId();
            if ( (id == null) || (id.equals("") ) ) {
                id = "UNKNOWN";
            }
        }

        return id;
    }
}
