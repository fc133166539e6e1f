/*
 * Turns each connectivity broadcast into one of three observer calls, based on the current active
 * network. A Wi-Fi network gives changedToWifi. Any other active network type gives
 * changedToMobile. No active network gives changedToOffline. With a null observer, broadcasts are
 * ignored.
 */
package jp.co.dranetec.dranetec_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {
    
    public ConnectivityReceiver(Observer observer) {
        mObserver = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            if (mObserver != null)
                mObserver.changedToWifi();
        }
        else if (networkInfo != null) {
            if (mObserver != null)
                mObserver.changedToMobile();
        }
        else {
            if (mObserver != null)
                mObserver.changedToOffline();
        }
    }
    
    interface Observer {
        public void changedToWifi();
        public void changedToMobile();
        public void changedToOffline();
    }
    
    private Observer mObserver;
    
}
