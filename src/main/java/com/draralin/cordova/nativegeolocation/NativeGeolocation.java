/*
 * Keeps the device's latest location fixes in static fields and answers Cordova calls to start,
 * stop and read them. StartLocation subscribes through the Play Services fused provider, or
 * through the platform LocationManager's GPS and network providers when Play Services is
 * unavailable or its connection fails. Each listener only stores the incoming fix and the time it
 * arrived. nativeGetLocation asks for location permission if needed, then has GiveMeBestLocation
 * choose among fresh and last-known fixes and returns the choice as JSON. Fix and handler state is
 * static and shared by every plugin instance, and initialize must run before StartLocation or
 * showToast because both read appContext.
 */
package com.draralin.cordova.nativegeolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeGeolocation extends CordovaPlugin {

    /**
     * Application context stored by initialize; StartLocation and showToast read it, so initialize
     * must have run before either is called.
     */
    public static Context appContext;
    /**
     * Update interval in milliseconds, replaced by the timeout option of nativeStartLocation; it
     * is the fused request interval and the GPS provider's minimum time, while the network
     * provider always uses 10000.
     */
    public static Integer LocationUpdateInterval = 1000;
    private static GoogleApiClient locClientHandler;
    private static LocationManager locManagerHandler;
    private static LocationRequest locationRequest;
    /**
     * Newest GPS or fused fix; the matching Time field records when it arrived by the device
     * clock, not the fix's own timestamp.
     */
    private static Location locGpsNew;
    private static Date locGpsNewTime;
    /**
     * The Last fields hold last-known fixes, read only when the LocationManager path starts.
     */
    private static Location locGpsLast;
    private static Location locNetNew;
    private static Date locNetNewTime;
    private static Location locNetLast;
    private static Location locPasNew;
    private static Date locPasNewTime;
    private static Location locPasLast;
    private static boolean isGpsEnabled;
    private static boolean isNetworkEnabled;
    private static boolean isPassiveEnabled;
    private static boolean isDebugEnabled;
    /**
     * Running source, "locationClient" or "locationManager", or null when stopped; StopLocation
     * uses it to pick which listeners to remove.
     */
    public static String geolocationMethod = null;

    /**
     * Fused-provider fixes are written into the GPS slot, so GiveMeBestLocation weighs them
     * exactly like GPS fixes.
     */
    public static LocationListener locClientListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location incomingLoc) {
            locGpsNew = incomingLoc;
            locGpsNewTime = new Date();
            if (isDebugEnabled) Log.d("NativeGeolocation", "locClientListener onLocationChanged");
        }
    };

    /**
     * Provider status callbacks are empty, so a provider switched on or off after start is not
     * noticed; isGpsEnabled is read only in StartLocation.
     */
    private static android.location.LocationListener locManagerListenerGps = new android.location.LocationListener() {

        @Override
        public void onLocationChanged(Location incomingLoc) {
            locGpsNew = incomingLoc;
            locGpsNewTime = new Date();
            if (isDebugEnabled) Log.d("NativeGeolocation", "locManagerListenerGps onLocationChanged");
        }

        @Override
        public void onProviderDisabled(String status) {
        }

        @Override
        public void onProviderEnabled(String status) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Same as the GPS listener but fills the network slot; it is registered with a fixed 10000 ms
     * interval.
     */
    private static android.location.LocationListener locManagerListenerNetwork = new android.location.LocationListener() {

        @Override
        public void onLocationChanged(Location incomingLoc) {
            locNetNew = incomingLoc;
            locNetNewTime = new Date();
            if (isDebugEnabled) Log.d("NativeGeolocation", "locManagerListenerNetwork onLocationChanged");
        }

        @Override
        public void onProviderDisabled(String status) {
        }

        @Override
        public void onProviderEnabled(String status) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * After the client connects, builds a high-accuracy request at the current
     * LocationUpdateInterval and subscribes locClientListener; if subscribing throws, it is only
     * logged and no updates arrive.
     */
    static final GoogleApiClient.ConnectionCallbacks locClientCallback = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle bundle) {

            if (isDebugEnabled) Log.d("NativeGeolocation", "locClientCallback onConnected");

            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(LocationUpdateInterval);

            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(locClientHandler, locationRequest, locClientListener);
            }
            catch (Exception e) {
                if (isDebugEnabled) Log.d("*** loc", "handler fail");
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (isDebugEnabled) Log.d("NativeGeolocation", "locClientCallback onConnectionSuspended");
        }
    };

    /**
     * Since geolocationMethod is already "locationClient" here, the fallback StartLocation first
     * runs StopLocation, which disconnects the failed client.
     */
    static final GoogleApiClient.OnConnectionFailedListener locClientFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

            if (isDebugEnabled) Log.d("NativeGeolocation", "locClientFailedListener onConnectionFailed");

            // fall back to the platform location manager
            StartLocation("locationManager");
        }
    };

    /**
     * Flat-earth approximation in metres: scales the longitude difference by the cosine of the
     * mean latitude. Example: a longitude difference of 0.001 degrees gives toRadians(0.001) *
     * 6371 * 1000, about 111 m at the equator and about 56 m at latitude 60, where the cosine is
     * 0.5.
     */
    private static double GetDistance(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371; //kilometers
        double AngleFactor = Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.sqrt(
                Math.pow(Math.toRadians(lat2 - lat1), 2) +
                        Math.pow(Math.toRadians(lng2 - lng1) * AngleFactor, 2)
        ) * earthRadius * 1000;
    }

    /**
     * Walks a fixed priority chain and returns the first match: fresh, more accurate GPS; GPS
     * alone; GPS more accurate and over 15 s newer than network; network when both exist; the last
     * GPS fix when it lies inside the network fix's accuracy radius; network; the same test with
     * last-known fixes; last network; passive; last GPS; last passive. The result is the stored
     * Location object itself, not a copy.
     */
    public static Location GiveMeBestLocation(){

        if(isDebugEnabled) Log.d("NativeGeolocation", "GiveMeBestLocation");
        if(isDebugEnabled) showToast("GiveMeBestLocation");

        Location currBestLocation = null;

        try {
            // Fresh means received within 3 * 60 * 1000 = 180000 ms. Example: GPS accuracy 8 m
            // received 30 s ago against network accuracy 40 m picks GPS here.
            if ( locGpsNew != null
                    && locGpsNewTime != null
                    && (locGpsNewTime.getTime() > (new Date().getTime() - 3 * 60 * 1000))
                    && locNetNew != null
                    && locGpsNew.getAccuracy() < locNetNew.getAccuracy() ) {

                currBestLocation = locGpsNew;

                if(isDebugEnabled) showToast("GiveMeBestLocation locGpsNew");

            } else if (locGpsNew != null && locNetNew == null) {

                currBestLocation = locGpsNew;

                if(isDebugEnabled) showToast("GiveMeBestLocation locGpsNew");

            } else if (locGpsNew != null && locNetNew != null && locGpsNewTime != null && locNetNewTime != null
                    && locGpsNewTime.getTime() - locNetNewTime.getTime() > 15 * 1000
                    && locGpsNew.getAccuracy() < locNetNew.getAccuracy()) {

                // Stale GPS still wins if it arrived more than 15000 ms after the network fix and
                // is more accurate, e.g. GPS received 4 minutes ago and network 5 minutes ago
                // gives a 60 s gap.
                currBestLocation = locGpsNew;

                if(isDebugEnabled) showToast("GiveMeBestLocation locGpsNew");

            } else if (locGpsNew != null && locNetNew != null) {

                // Reached when both exist but GPS fails the earlier tests, e.g. GPS received 5
                // minutes ago and network 1 minute ago gives a negative gap, so network is used.
                currBestLocation = locNetNew;

                if(isDebugEnabled) showToast("GiveMeBestLocation locNetNew");

            } else if (locNetNew != null
                    && locGpsLast != null
                    && GetDistance(locNetNew.getLatitude(),locNetNew.getLongitude(),locGpsLast.getLatitude(),locGpsLast.getLongitude()) < locNetNew.getAccuracy()) {

                // Chosen when no new GPS fix exists but the last GPS fix agrees with the network
                // fix, e.g. network accuracy 500 m and the last GPS position 300 m away.
                currBestLocation = locGpsLast;

                currBestLocation.setAccuracy(1000); // last known fix, so report it as low accuracy

                if(isDebugEnabled) showToast("GiveMeBestLocation locGpsLast");

            } else if (locNetNew != null) {

                currBestLocation = locNetNew;

                if(isDebugEnabled) showToast("GiveMeBestLocation locNetNew");

            } else if (locNetLast != null
                    && locGpsLast != null
                    && GetDistance(locNetLast.getLatitude(),locNetLast.getLongitude(),locGpsLast.getLatitude(),locGpsLast.getLongitude()) < locNetLast.getAccuracy()) {

                // Same agreement test as above, using the last-known network fix and its accuracy
                // radius.
                currBestLocation = locGpsLast;

                currBestLocation.setAccuracy(1000); // last known fix, so report it as low accuracy

                if(isDebugEnabled) showToast("GiveMeBestLocation locGpsLast");

            } else if (locNetLast != null) {

                currBestLocation = locNetLast;

                if(isDebugEnabled) showToast("GiveMeBestLocation locNetLast");

            } else if (locPasNew != null) {

                currBestLocation = locPasNew;

                if(isDebugEnabled) showToast("GiveMeBestLocation locPasNew");

            } else if (locGpsLast != null) {

                currBestLocation = locGpsLast;

                currBestLocation.setAccuracy(1000); // last known fix, so report it as low accuracy

                if(isDebugEnabled) showToast("GiveMeBestLocation locGpsLast");

            } else if (locPasLast != null) {

                currBestLocation = locPasLast;

                if(isDebugEnabled) showToast("GiveMeBestLocation locPasLast");

            }
        }
        catch (NullPointerException e) {

            // A null dereference anywhere in the chain discards any choice and yields no location.
            currBestLocation = null;

            if(isDebugEnabled) showToast("GiveMeBestLocation error");

        }

        // Null means every source is empty; execute then sends its zero defaults.
        if (currBestLocation == null) {
            return null;
        }

        // round coords to 5 decimal places of precision ...
        double latitude = Math.rint(currBestLocation.getLatitude() * 100000) / 100000;
        double longitude = Math.rint(currBestLocation.getLongitude() * 100000) / 100000;

        // Rounding to five decimals is written into the stored fix itself; e.g. 52.5200066 becomes
        // rint(5252000.66) / 100000 = 52.52001, and rint rounds exact halves to even.
        currBestLocation.setLatitude(latitude);
        currBestLocation.setLongitude(longitude);

        return currBestLocation;
    }

    /**
     * Stops any running source, defaults a null provider to "locationClient", and falls back to
     * "locationManager" when Play Services reports anything but SUCCESS.
     */
    public static void StartLocation(String provider){

        if (geolocationMethod != null) StopLocation();

        try {
            // Looper.prepare throws when this thread already has a looper; the exception is
            // ignored so repeated starts on the same thread continue.
            Looper.prepare();
        }
        catch (Exception e) {}

        if (Looper.getMainLooper() == null) {
            StartLocation(provider);
            return;
        }

        if (provider == null) {

            provider = "locationClient";
        }

        if (provider.equals("locationClient")) {

            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);

            if (resultCode != ConnectionResult.SUCCESS) {

                StartLocation("locationManager");

                return;
            }

            if (isDebugEnabled) Log.d("NativeGeolocation", "StartLocation locationClient");
            if(isDebugEnabled) showToast("StartLocation locationClient");

            locClientHandler = new GoogleApiClient.Builder(appContext)
                    .addConnectionCallbacks(locClientCallback)
                    .addOnConnectionFailedListener(locClientFailedListener)
                    .addApi(LocationServices.API)
                    .build();

            // connect is asynchronous: updates begin only in locClientCallback.onConnected, or
            // locClientFailedListener switches to the manager path.
            locClientHandler.connect();

            geolocationMethod = "locationClient";
        }

        // A separate test rather than else: provider is unchanged after the locationClient branch,
        // so this block runs only when "locationManager" was passed in, by the caller or a
        // fallback.
        if (provider.equals("locationManager")) {

            if (isDebugEnabled) Log.d("NativeGeolocation", "StartLocation locationManager");
            if(isDebugEnabled) showToast("StartLocation locationManager");

            locManagerHandler = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

            geolocationMethod = "locationManager";

            try {
                // Each read is guarded on its own, so a throw such as SecurityException without
                // permission leaves only that slot null.
                locGpsLast = locManagerHandler.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            catch (Exception ex) {
                locGpsLast = null;
            }

            try {
                locNetLast = locManagerHandler.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception ex) {
                locNetLast = null;
            }

            try {
                locPasLast = locManagerHandler.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            catch (Exception ex) {
                locPasLast = null;
            }

            try {
                // The catch does not reset the flag, so a failing query keeps the value from the
                // previous start.
                isGpsEnabled = locManagerHandler.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch (Exception ex) {
            }

            try {
                isNetworkEnabled = locManagerHandler.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception ex) {
            }

            try {
                isPassiveEnabled = locManagerHandler.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            }
            catch (Exception ex) {
            }

            if (isGpsEnabled) {
                // Minimum distance 0 means updates are limited by time alone; callbacks are
                // delivered on the main looper whatever thread called.
                locManagerHandler.requestLocationUpdates(LocationManager.GPS_PROVIDER, LocationUpdateInterval, 0, locManagerListenerGps, Looper.getMainLooper());
            }

            if (isNetworkEnabled) {
                locManagerHandler.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locManagerListenerNetwork, Looper.getMainLooper());
            }
        }
    }

    /**
     * Returns after logging when nothing runs; otherwise removes the active source's listeners and
     * clears geolocationMethod. Stored fixes are kept, so GiveMeBestLocation keeps returning them
     * after a stop.
     */
    public static void StopLocation() {

        if (isDebugEnabled) Log.d("NativeGeolocation", "StopLocation");
        if(isDebugEnabled) showToast("StopLocation");

        if (geolocationMethod == null) {
            return;
        }

        if (geolocationMethod.equals("locationManager")) {
            try {
                locManagerHandler.removeUpdates(locManagerListenerGps);
                locManagerHandler.removeUpdates(locManagerListenerNetwork);
            }
            catch (Exception ex) { }
        }
        else if (geolocationMethod.equals("locationClient")) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(locClientHandler, locClientListener);
            }
            catch (Exception ex) {}
            finally {
                // Removal throws while the client is still connecting, and it is disconnected anyway.
                locClientHandler.disconnect();
            }
        }

        geolocationMethod = null;
    }

    /**
     * Callback of the most recent execute call, answered by the start, stop and get branches.
     */
    CallbackContext context;
    private CallbackContext mCbContext;
    private static final int LOCATION_PERMISSION_REQUEST = 0;
    /**
     * hasPermisssion returns true only when both coarse and fine location are granted.
     */
    private String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    public void requestPermissions(int requestCode) {
        cordova.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public boolean hasPermisssion() {
        for (String p : permissions) {
            if (PackageManager.PERMISSION_DENIED == cordova.getActivity().checkSelfPermission(p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Answers the get-location call that waited for the user's choice.
        if (this.hasPermisssion()) {
            // Re-enters execute with empty args, which nativeGetLocation never reads, so the saved
            // callback receives the location JSON.
            execute("nativeGetLocation", new JSONArray(), mCbContext);
        } else {
            mCbContext.error("Location permission denied");
        }
        mCbContext = null;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Stored in the static field so the static start, fallback and toast code can reach a
        // context.
        NativeGeolocation.appContext = cordova.getActivity().getApplication();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (isDebugEnabled) Log.d("NativeGeolocation", "execute " + action);
        if (isDebugEnabled) showToast(action);

        context = callbackContext;
        if ("nativeStartLocation".equals(action)) {
            // args[0] is a JSON string such as {"timeout":"5000"}; the timeout text must parse as
            // an integer and becomes the interval in milliseconds.
            JSONObject options = new JSONObject(args.getString(0));
            String timeout = options.getString("timeout");
            LocationUpdateInterval = Integer.parseInt(timeout);

            // Passing the current method restarts the same source with the new interval; when
            // stopped it is null, which selects locationClient.
            StartLocation(geolocationMethod);

            context.success();
            return true;
        }
        else if ("nativeStopLocation".equals(action)) {
            StopLocation();

            context.success();
            return true;
        }
        else if ("nativeGetLocation".equals(action)) {

            if (!this.hasPermisssion()) {

                // The callback is kept in mCbContext until onRequestPermissionResult answers it.
                mCbContext = callbackContext;
                this.requestPermissions(LOCATION_PERMISSION_REQUEST);
                return true;
            }

            Location currBestLoc = GiveMeBestLocation();
            JSONObject json = new JSONObject();
            if (isDebugEnabled) showToast("currBestLoc:" + currBestLoc);

            // default every value to 0 so a missing location does not yield nulls
            json
                    .put("latitude", 0)
                    .put("longitude", 0)
                    .put("accuracy", 0)
                    .put("heading", 0)
                    .put("speed", 0);

            // With no location the first getLatitude throws NullPointerException, which is caught,
            // so every zero default stays; the callback still receives success.
            try {
                json
                    .put("latitude", currBestLoc.getLatitude())
                    .put("longitude", currBestLoc.getLongitude())
                    .put("accuracy", currBestLoc.getAccuracy())
                    .put("heading", currBestLoc.getBearing())
                    .put("speed", currBestLoc.getSpeed());
            }   catch (JSONException e) {
            } catch (NullPointerException e) {
            }

            context.success(json);
            return true;
        }
        else {
            // Unknown actions still send success to the callback, but returning false tells
            // Cordova the action was not handled.
            context.success();
            return false;
        }
    }

    /**
     * Used only for debug tracing when isDebugEnabled is true; it needs appContext from
     * initialize.
     */
    public static void showToast (String msg) {
        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
    }
}
