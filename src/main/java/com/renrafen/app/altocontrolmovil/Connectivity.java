package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The kind of connection the phone has.
 */
public class Connectivity {

    /**
     * Wi-Fi, Ethernet and mobile networks from 3G on are fast; 2G and no network are not.
     */
    public static boolean isConnectedFast(Context contexto) {
        ConnectivityManager manager = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = manager.getActiveNetworkInfo();
        if (red == null || !red.isConnected()) return false;
        if (red.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        switch (red.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }
}
