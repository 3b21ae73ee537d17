/*
 * Returns a device identifier: the telephony device ID if one is available, otherwise the
 * ANDROID_ID from secure settings.
 */
package com.multiplatform.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceIdHelper {
    @SuppressLint("HardwareIds") public static String getDeviceIdentifier(Context context){
        String deviceId="";
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if(telephonyManager!=null){
            // Any exception is swallowed and leaves the empty string, so the fallback below runs.
            try{
                deviceId = telephonyManager.getDeviceId();
            }catch (Exception ex){
            }
        }
        if(deviceId==null || deviceId.length()==0) {
            deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
}
