/*
 * Keeps the device's current network type as a cached string and reports changes to a single
 * callback. A connectivity broadcast clears the cache and starts a background AsyncTask that
 * recomputes the type through getCurrNetworkType. Its onPostExecute, on the main thread, stores
 * the result and passes it to the callback. getCurrNetworkType serves the cache when set and
 * otherwise maps the active network's type and subtype to one of the constants. isNetworkAvailable
 * only reads the cache, so it reports false until some query has filled it.
 */
package com.yy.mobile.perf;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

class NetworkState {

    interface Callback {
        void notifyChanged(String networkType);
    }

    public static final String TYPE_4G = "4g";
    public static final String TYPE_3G = "3g";
    public static final String TYPE_2G = "2g";
    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_NONE = "unknown";

    @SuppressLint("StaticFieldLeak")
    private static BroadcastReceiver sNetworkBroadcastReceiver = new BroadcastReceiver() {

        private AsyncTask lastTask;

        @Override
        public void onReceive(Context context, Intent intent) {
            // cancel(true) stops the older task's onPostExecute from running, so only the newest
            // broadcast's result reaches the cache and the callback.
            if (lastTask != null) {
                lastTask.cancel(true);
            }
            // drop the cached type so the background query reads the new network state; the lock
            // keeps an older query from caching its type after this
            synchronized (NetworkState.class) {
                currNetworkType = null;
            }

            lastTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Relies on PerfSDK having been initialised so the application context is set;
                    // the synchronized query also waits for any query already running.
                    return getCurrNetworkType(PerfSDK.instance().getApplication());
                }

                @Override
                protected void onPostExecute(String networkType) {
                    // Stores every result, including "unknown" from the early returns below that
                    // skip the cache, so that value sticks until the next broadcast.
                    currNetworkType = networkType;
                    lastTask = null;
                    if (networkChangedCallback != null) {
                        networkChangedCallback.notifyChanged(currNetworkType);
                    }
                }
            }.execute();

        }
    };
    private static volatile String currNetworkType = null;

    private static Callback networkChangedCallback;

    /**
     * Holds one callback only; a later call replaces the earlier one.
     */
    public static void registerNetworkChangeBroadcastReceiver(Context pContext, Callback callback) {
        networkChangedCallback = callback;
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        pContext.registerReceiver(sNetworkBroadcastReceiver, filter);
    }

    public static void unregisterNetworkChangeBroadcastReceiver(Context pContext, Callback callback) {
        // The callback is cleared only if it is the one registered, but the receiver is
        // unregistered either way.
        if (callback == networkChangedCallback) {
            networkChangedCallback = null;
        }
        pContext.unregisterReceiver(sNetworkBroadcastReceiver);
    }

    /**
     * 判断网络
     */
    public static boolean isNetworkAvailable() {
        // Never queries the system; a null cache or "unknown" both give false.
        return TYPE_WIFI.equals(currNetworkType) || TYPE_4G.equals(currNetworkType) || TYPE_3G.equals(currNetworkType) || TYPE_2G.equals(currNetworkType);
    }

    public static synchronized String getCurrNetworkType(Context context) {
        if (currNetworkType != null) {
            return currNetworkType;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return TYPE_NONE;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return TYPE_NONE;
        }

        String nwtype = TYPE_NONE;
        int type = netInfo.getType();
        // WiMAX is reported as "wifi".
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX){
            nwtype = TYPE_WIFI;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            int subType = netInfo.getSubtype();
            // NR (5G) is counted as "4g".
            if (subType == TelephonyManager.NETWORK_TYPE_LTE || subType == TelephonyManager.NETWORK_TYPE_NR) { // 4G
                nwtype = TYPE_4G;
            } else if (subType == TelephonyManager.NETWORK_TYPE_1xRTT
                    || subType == TelephonyManager.NETWORK_TYPE_UMTS
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                    || subType == TelephonyManager.NETWORK_TYPE_HSPA
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || subType == TelephonyManager.NETWORK_TYPE_EHRPD
                    || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                    || subType == TelephonyManager.NETWORK_TYPE_TD_SCDMA
            ) {
                nwtype = TYPE_3G;
            } else if (subType == TelephonyManager.NETWORK_TYPE_GPRS
                    || subType == TelephonyManager.NETWORK_TYPE_CDMA
                    || subType == TelephonyManager.NETWORK_TYPE_EDGE
                    || subType == TelephonyManager.NETWORK_TYPE_IDEN
                    || subType == TelephonyManager.NETWORK_TYPE_GSM) {
                nwtype = TYPE_2G;
            } else {
                // Unrecognised mobile subtypes return "unknown" without caching it, so the next
                // call queries again.
                return TYPE_NONE;
            }
        }
        // A network that is neither Wi-Fi, WiMAX nor mobile (for example Ethernet) falls through
        // with "unknown", and that value is cached here.
        currNetworkType = nwtype;
        return currNetworkType;
    }
}
