/*
 * Tests call PMBridge methods directly on the object the WebView holds as PMConnector and check
 * what each returns or causes: JSON strings, started intents, window bar state, consumed keys and
 * events sent back to the page, read through Launch.lastEvent. Device data comes from launch
 * extras, permission states are reported both as an event and through getPermissions, settings
 * names map to screens with a fallback to the main one, and forgetSession stops a later plain
 * launch from restoring the code.
 */
package kr.cyterel.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bridge, each method called on the object that the WebView holds as PMConnector. */
@RunWith(RobolectricTestRunner.class)
public class PMBridgeTest {

    /**
     * Returns the instance registered on this activity's WebView, so repeated calls reach the same
     * bridge.
     */
    static PMBridge bridge(MainActivity a) {
        return (PMBridge) shadowOf(Launch.webView(a)).getJavascriptInterface("PMConnector");
    }

    /**
     * Idles the main looper first so an activity start posted by the bridge call has happened;
     * getNextStartedActivity consumes each intent, so successive calls see successive starts.
     */
    private static Intent started(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void deviceInfoCarriesTheKioskExtrasAndHardwareItsKeys() throws Exception {
        // Battery 80 and the first IMEI come back with source "API", while imei2 is absent from
        // the result even though its extra was given.
        MainActivity a = Launch.open(Launch.intent().putExtra("pm_battery_level", 80)
                .putExtra("pm_imei", "490154203237518").putExtra("pm_imei2", "490154203237519"));
        JSONObject info = new JSONObject(bridge(a).getDeviceInfo());
        assertEquals("1.0.13", info.getString("appVersion"));
        assertEquals(80, info.getInt("batteryLevel"));
        assertEquals("490154203237518", info.getString("imei"));
        assertEquals("API", info.getString("imeiSource"));
        assertFalse(info.has("imei2"));

        // Only the presence of each hardware key is checked, not its value.
        JSONObject hardware = new JSONObject(bridge(a).getHardware());
        for (String key : new String[]{ "sensors", "cameraBack", "cameraFront", "flash", "nfc", "bluetooth",
                "wifi", "gps", "fingerprint", "cellular", "esim", "simState", "mobileData", "wifiConnected",
                "speaker", "microphone" }) {
            assertTrue(key, hardware.has(key));
        }
    }

    @Test
    public void requestingPermissionsAnswersWithEachState() throws Exception {
        MainActivity a = Launch.open(Launch.intent());
        // CAMERA is granted before the request and coarse location after it but before the answer,
        // so the answer reflects state at answer time.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge(a).requestPermissions();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(Arrays.asList(Launch.answerPermissions(a)).containsAll(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)));
        JSONArray event = Launch.lastEvent(a);
        assertEquals("permissions", event.getString(0));
        JSONObject states = new JSONObject(event.getString(1));
        // Location counts as granted with only coarse location held.
        assertEquals("denied", states.getString("phone"));
        assertEquals("granted", states.getString("location"));
        assertEquals("denied", states.getString("audio"));
        assertEquals("granted", states.getString("media"));
        // After answering, getPermissions returns exactly the JSON string sent in the event.
        assertEquals(states.toString(), bridge(a).getPermissions());
    }

    @Test
    public void whenAllAreGrantedTheAnswerComesWithoutAsking() throws Exception {
        MainActivity a = Launch.open(Launch.intent());
        // With all six granted, the event is sent at once and no system permission request is
        // recorded.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS);
        bridge(a).requestPermissions();
        assertEquals("permissions", Launch.lastEvent(a).getString(0));
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void dialerAndSettingsScreensOpen() {
        MainActivity a = Launch.open(Launch.intent());
        bridge(a).openDialer("*#06#");
        Intent dial = started(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part decodes back to "*#06#", so the '#' characters were not read as
        // a fragment.
        assertEquals("*#06#", dial.getData().getSchemeSpecificPart());

        // "app" opens this package's details screen, "display" the display screen, and any unknown
        // name the main settings screen.
        bridge(a).openSettings("app");
        Intent app = started(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals(Uri.parse("package:kr.cyterel.connector"), app.getData());
        bridge(a).openSettings("display");
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, started(a).getAction());
        bridge(a).openSettings("unknown");
        assertEquals(Settings.ACTION_SETTINGS, started(a).getAction());

        // A settings screen that the phone lacks falls back to the main one.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.android.settings";
        main.activityInfo.name = "com.android.settings.Settings";
        // Only the main settings screen resolves, and checkActivities(true) makes starting an
        // unresolved intent fail, so "security" falls back to ACTION_SETTINGS.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), main);
        shadowOf(a.getApplication()).checkActivities(true);
        bridge(a).openSettings("security");
        assertEquals(Settings.ACTION_SETTINGS, started(a).getAction());
    }

    @Test
    public void immersiveModeHidesAndShowsTheSystemBars() {
        MainActivity a = Launch.open(Launch.intent());
        WindowInsetsController bars = a.getWindow().getInsetsController();
        // The change is applied on the main thread, hence the idle; status bars leave the
        // requested visible types and bars return by swipe.
        bridge(a).setImmersive(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        bridge(a).setImmersive(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0);
    }

    @Test
    public void watchedVolumeKeysBecomeEvents() throws Exception {
        MainActivity a = Launch.open(Launch.intent());
        // While watching, volume down is consumed and sent as a "key" event whose payload is the
        // quoted JSON string "VOLUME_DOWN".
        bridge(a).setWatchKeys(true);
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        JSONArray event = Launch.lastEvent(a);
        assertEquals("key", event.getString(0));
        assertEquals("\"VOLUME_DOWN\"", event.getString(1));

        bridge(a).setWatchKeys(false);
        // Once watching stops, volume up is not consumed and sends no event.
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(Launch.lastEvent(a).getString(1).contains("VOLUME_UP"));
    }

    @Test
    public void aForgottenSessionIsNotRestoredAndTheVersionIsKnown() {
        MainActivity a = Launch.open(Launch.intent().putExtra("pm_code", "ABCD1234"));
        assertEquals("1.0.13", bridge(a).getVersion());
        // forgetSession clears the saved session, so the next plain launch gets the bare URL
        // instead of restoring ABCD1234.
        bridge(a).forgetSession();
        assertEquals("https://app.example/connector/app", Launch.lastUrl(Launch.open(Launch.intent())));
    }
}
