/*
 * Drives the NativeGeolocation plugin through RunningApp's exec as Cordova would, with fixes fed
 * from Robolectric's shadow LocationManager and the permission dialog answered through the shadow
 * activity. Both launch and best call forgetFixes before each scenario, so every ranking starts
 * empty. Fixes are delivered after nativeStartLocation has registered requests, and deliver
 * advances the main looper so the plugin's listeners run.
 */
package com.draralin.cordova.nativegeolocation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norrafen.app.RunningApp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

/**
 * NativeGeolocation as the app's JavaScript calls it. Play services are missing here, so fixes
 * come from Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeGeolocationTest {

    /**
     * A JSON array holding one string, itself a JSON object whose timeout is the string "1000";
     * the plugin parses it to a number, giving the 1000 ms GPS interval.
     */
    private static final String START = "[\"{\\\"timeout\\\":\\\"1000\\\"}\"]";

    private RunningApp app;
    private ShadowLocationManager locations;

    @Before
    public void launch() throws Exception {
        // Runs before the new app, so nothing from an earlier test leaks in.
        forgetFixes();
        app = new RunningApp();
        locations = shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The plugin keeps its fixes and running method in static fields, which outlive a test. */
    private static void forgetFixes() throws Exception {
        // Stops updates first, so no listener refills a field after it is nulled.
        NativeGeolocation.StopLocation();
        for (Field field : NativeGeolocation.class.getDeclaredFields()) {
            if (field.getType() == Location.class || field.getType() == Date.class) {
                field.setAccessible(true);
                // The null receiver works because these fields are static; each Location or Date
                // field is reset.
                field.set(null, null);
            }
        }
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Delivers a fix past the provider's request interval, as the device would. */
    private void deliver(Location location) {
        // Moving main-looper time 11 s ahead passes the 10 000 ms network interval; the idle after
        // the fix runs what it posted, so the plugin holds it on return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject getLocation() throws Exception {
        // message() requires exactly one result, so a double or missing answer fails.
        RunningApp.Call call = app.exec("NativeGeolocation", "nativeGetLocation", "[]");
        return new JSONObject(call.message());
    }

    private void grantLocation() {
        shadowOf(app.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void startRequestsGpsAtTimeoutAndNetworkAtTenSeconds() throws Exception {
        // No permission is granted here, yet start still answers OK and registers requests.
        RunningApp.Call call = app.exec("NativeGeolocation", "nativeStartLocation", START);

        assertEquals(PluginResult.Status.OK.ordinal(), call.results.get(0).getStatus());
        assertEquals("locationManager", NativeGeolocation.geolocationMethod);
        // GPS is requested at START's 1000 ms timeout, network at 10 000 ms.
        assertEquals(1000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(10000, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
    }

    /** Answers the permission dialog as the user would, through Android's result path. */
    private void answerPermissionDialog(int result) {
        // The plugin must ask for coarse then fine location, in one request.
        String[] asked = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        Intent dialog = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with the platform's permission extras, one result per name, lets Activity turn
        // this into onRequestPermissionsResult as on a device; both permissions get the same
        // answer.
        shadowOf(app.activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result}));
    }

    @Test
    public void getLocationWithoutPermissionAsksThenAnswers() throws Exception {
        // Without permission the call is accepted but sends nothing until the dialog is answered.
        RunningApp.Call denied = app.exec("NativeGeolocation", "nativeGetLocation", "[]");
        assertTrue(denied.valid);
        assertTrue(denied.results.isEmpty());
        answerPermissionDialog(PackageManager.PERMISSION_DENIED);
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.results.get(0).getStatus());

        RunningApp.Call granted = app.exec("NativeGeolocation", "nativeGetLocation", "[]");
        // Granted on the shadow first, so the permission state agrees with the dialog's answer.
        grantLocation();
        answerPermissionDialog(PackageManager.PERMISSION_GRANTED);
        assertEquals(0, new JSONObject(granted.message()).getDouble("latitude"), 0);
    }

    @Test
    public void getLocationAnswersBestFixRoundedOrZeros() throws Exception {
        grantLocation();
        // Before any fix the plugin still answers, with zeros throughout.
        JSONObject none = getLocation();
        for (String key : new String[] {"latitude", "longitude", "accuracy", "heading", "speed"}) {
            assertEquals(0, none.getDouble(key), 0);
        }

        app.exec("NativeGeolocation", "nativeStartLocation", START);
        Location gps = fix(LocationManager.GPS_PROVIDER, 59.3293456, 18.0685678, 8);
        gps.setBearing(90);
        gps.setSpeed(3);
        deliver(gps);

        JSONObject best = getLocation();
        // Coordinates are rounded to five decimals: 59.3293456 becomes 59.32935 and 18.0685678
        // becomes 18.06857; accuracy, bearing as heading, and speed pass unchanged.
        assertEquals(59.32935, best.getDouble("latitude"), 0);
        assertEquals(18.06857, best.getDouble("longitude"), 0);
        assertEquals(8, best.getDouble("accuracy"), 0);
        assertEquals(90, best.getDouble("heading"), 0);
        assertEquals(3, best.getDouble("speed"), 0);
    }

    @Test
    public void stopEndsTheUpdates() throws Exception {
        grantLocation();
        app.exec("NativeGeolocation", "nativeStartLocation", START);

        RunningApp.Call call = app.exec("NativeGeolocation", "nativeStopLocation", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), call.results.get(0).getStatus());
        // After stop this fix no longer reaches the plugin, so the fixes cleared in launch stay
        // empty.
        deliver(fix(LocationManager.GPS_PROVIDER, 59.3, 18.0, 8));

        assertEquals(0, getLocation().getDouble("latitude"), 0);
    }

    @Test
    public void badTimeoutAndUnknownAction() throws Exception {
        // A timeout that is not a number escapes execute as NumberFormatException instead of
        // coming back as an error result.
        assertThrows(NumberFormatException.class,
                () -> app.exec("NativeGeolocation", "nativeStartLocation", "[\"{\\\"timeout\\\":\\\"soon\\\"}\"]"));

        RunningApp.Call unknown = app.exec("NativeGeolocation", "nativeFly", "[]");
        // An unknown action makes execute return false, yet the plugin has already sent one OK
        // result.
        assertFalse(unknown.valid);
        assertEquals(PluginResult.Status.OK.ordinal(), unknown.results.get(0).getStatus());
    }

    /** Starts afresh with the given last known fixes, delivers the others and ranks. */
    private Location best(Location gpsLast, Location netLast, Location pasLast, Location... delivered) throws Exception {
        forgetFixes();
        // Set before start so start can read them; null leaves that provider with none.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsLast);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, netLast);
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, pasLast);
        app.exec("NativeGeolocation", "nativeStartLocation", START);
        for (Location location : delivered) deliver(location);
        // Returns the plugin's unrounded ranking directly, not the JSON that nativeGetLocation
        // sends.
        return NativeGeolocation.GiveMeBestLocation();
    }

    @Test
    public void bestLocationOrder() throws Exception {
        Location gps = fix(LocationManager.GPS_PROVIDER, 59.1, 18.1, 5);
        Location net = fix(LocationManager.NETWORK_PROVIDER, 59.2, 18.2, 50);
        Location vagueGps = fix(LocationManager.GPS_PROVIDER, 59.3, 18.3, 100);
        Location gpsLast = fix(LocationManager.GPS_PROVIDER, 59.4, 18.4, 5);
        Location netNear = fix(LocationManager.NETWORK_PROVIDER, 59.4005, 18.4, 200);
        Location netLast = fix(LocationManager.NETWORK_PROVIDER, 59.5, 18.5, 40);
        Location pasLast = fix(LocationManager.PASSIVE_PROVIDER, 59.6, 18.6, 30);

        // An accuracy 5 GPS fix beats an accuracy 50 network fix, and a lone GPS fix is used.
        assertEquals(59.1, best(null, null, null, gps, net).getLatitude(), 0);
        assertEquals(59.1, best(null, null, null, gps).getLatitude(), 0);
        // An accuracy 100 GPS fix loses to the accuracy 50 network fix, so GPS does not always
        // win.
        assertEquals(59.2, best(null, null, null, vagueGps, net).getLatitude(), 0);

        // netNear lies 0.0005 degrees, about 55 m, north of gpsLast with accuracy 200; the last
        // known GPS position wins, but comes back with accuracy 1000 instead of its own 5.
        Location lastGps = best(gpsLast, null, null, netNear);
        assertEquals(59.4, lastGps.getLatitude(), 0);
        assertEquals(1000, lastGps.getAccuracy(), 0);

        // With nothing delivered, a last known network fix is used, or else a last known passive
        // one.
        assertEquals(59.5, best(null, netLast, null).getLatitude(), 0);
        assertEquals(59.6, best(null, null, pasLast).getLatitude(), 0);
    }
}
