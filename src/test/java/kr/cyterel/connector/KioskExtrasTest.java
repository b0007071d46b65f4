package kr.cyterel.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.os.Process;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The kiosk's extras, range-checked as readUsbBattery does. */
@RunWith(RobolectricTestRunner.class)
public class KioskExtrasTest {

    private static JSONObject deviceInfo(MainActivity a) throws Exception {
        // This reads device info as the page does, through the bridge.
        return new JSONObject(PMBridgeTest.bridge(a).getDeviceInfo());
    }

    @Test
    public void extrasInRangeReachTheDeviceInfoAndOthersAreDropped() throws Exception {
        // Every value here sits exactly on its accepted bound. Health 50 becomes "50%", temp_x10
        // 315 becomes 31.5, and the dashed IMEI is reduced to its 15 digits.
        JSONObject info = deviceInfo(Launch.open(Launch.intent()
                .putExtra("pm_battery_level", 100).putExtra("pm_battery_health", 50)
                .putExtra("pm_battery_temp_x10", 315).putExtra("pm_battery_voltage", 6000)
                .putExtra("pm_battery_cycle", 0).putExtra("pm_battery_status", "CHARGING")
                .putExtra("pm_charging", "USB").putExtra("pm_imei", "49-015420-323751-8")
                .putExtra("pm_serial", "R58N12ABCDE")));
        assertEquals(100, info.getInt("batteryLevel"));
        assertEquals("50%", info.getString("batteryHealth"));
        assertEquals(31.5, info.getDouble("batteryTemp"), 0);
        assertEquals(6000, info.getInt("batteryVoltage"));
        assertEquals(0, info.getInt("batteryCycle"));
        assertEquals("CHARGING", info.getString("batteryStatus"));
        assertEquals("USB", info.getString("charging"));
        assertEquals("490154203237518", info.getString("imei"));
        assertEquals("R58N12ABCDE", info.getString("serialNo"));

        // Each value is one step past its bound, and each key is dropped. The IMEI has 14 digits,
        // and "unknown" is not kept as a serial.
        info = deviceInfo(Launch.open(Launch.intent()
                .putExtra("pm_battery_level", 101).putExtra("pm_battery_health", 49)
                .putExtra("pm_battery_temp_x10", 900).putExtra("pm_battery_voltage", 999)
                .putExtra("pm_battery_cycle", 20001).putExtra("pm_imei", "49015420323751")
                .putExtra("pm_serial", "unknown")));
        for (String key : new String[]{ "batteryLevel", "batteryHealth", "batteryTemp", "batteryVoltage",
                "batteryCycle", "imei", "serialNo" }) {
            assertFalse(key, info.has(key));
        }
    }

    @Test
    public void preparedSetsTheDisplayOnlyWhenSystemSettingsMayBeWritten() {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied, pm_prepared must change nothing.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), "kr.cyterel.connector",
                AppOpsManager.MODE_ERRORED);
        Launch.open(Launch.intent().putExtra("pm_prepared", "1"));
        assertNotEquals(600000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, -1));

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), "kr.cyterel.connector",
                AppOpsManager.MODE_ALLOWED);
        // Once allowed, pm_prepared sets a 600000 ms screen timeout and manual brightness 255.
        Launch.open(Launch.intent().putExtra("pm_prepared", "1"));
        assertEquals(600000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertEquals(255, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }
}
