/*
 * Collects facts about the running device and returns them as two flat JSON strings.
 * buildDeviceInfo covers identity, storage, memory, battery, carrier, screen and lock state.
 * buildHardware covers sensors, cameras, radios, biometrics and connectivity. Each probe sits in
 * its own try block that swallows any Throwable, so a failing or unpermitted probe leaves its key
 * out, or for a few hardware keys writes a fallback such as "NONE", without aborting the rest.
 * Battery values are layered: the sticky battery broadcast, then BatteryManager and sysfs files,
 * then any values from a UsbBattery, which override. Every JSON write goes through put, and no
 * state is kept between calls.
 */
package kr.cyterel.connector;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceInfo {


    private DeviceInfo() {}

    /**
     * Passes no UsbBattery, so every value comes from on-device sources only.
     */
    static String buildDeviceInfo(Context c, String appVer) {
        return buildDeviceInfo(c, appVer, null);
    }

    /**
     * Identity keys written from the device are never replaced by batteryExtras, which only fill
     * gaps checked with o.has; for battery values the order is reversed and usable extras win. A
     * key appears only when its probe produced a value.
     */
    static String buildDeviceInfo(Context c, String appVer, UsbBattery batteryExtras) {
        JSONObject o = new JSONObject();
        put(o, "platform", "ANDROID");
        put(o, "manufacturer", Build.MANUFACTURER);
        put(o, "brand", Build.BRAND);
        put(o, "model", Build.MODEL);
        // modelCode carries the same Build.MODEL value as model.
        put(o, "modelCode", Build.MODEL);
        put(o, "device", Build.DEVICE);
        put(o, "osVersion", "Android " + Build.VERSION.RELEASE);
        put(o, "sdk", Build.VERSION.SDK_INT);
        put(o, "appVersion", appVer);

        // Only below API 29 and only with READ_PHONE_STATE granted; on newer systems this block is
        // skipped, so imei keys can come only from batteryExtras.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                if (c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        String imei1 = null, imei2 = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Slots 0 and 1 are read, and the second has its own try so a failure
                            // on that slot keeps imei1.
                            imei1 = tm.getImei(0);
                            try { imei2 = tm.getImei(1); } catch (Throwable ignored) {}
                        } else {
                            // Before API 26 a single identifier is read and imei2 stays null.
                            imei1 = tm.getDeviceId();
                        }
                        // notEmpty rejects null and whitespace-only strings, so blank identifiers
                        // are never written.
                        if (notEmpty(imei1)) put(o, "imei", imei1);
                        if (notEmpty(imei2)) put(o, "imei2", imei2);
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Same version and permission gate as the IMEI block; without permission sn stays null,
        // and the "unknown" placeholder is rejected in any letter case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                String sn = null;
                if (c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        sn = Build.getSerial();
                    } else {
                        sn = Build.SERIAL;
                    }
                }
                if (notEmpty(sn) && !"unknown".equalsIgnoreCase(sn)) put(o, "serialNo", sn);
            } catch (Throwable ignored) {}
        }

        // Extras only fill missing identity keys; imeiSource "API" is written alongside imei
        // alone, not for imei2 or the serial.
        if (batteryExtras != null) {
            if (!o.has("imei") && notEmpty(batteryExtras.imei)) {
                put(o, "imei", batteryExtras.imei);
                put(o, "imeiSource", "API");
            }
            if (!o.has("imei2") && notEmpty(batteryExtras.imei2)) put(o, "imei2", batteryExtras.imei2);
            if (!o.has("serialNo") && notEmpty(batteryExtras.serial)) put(o, "serialNo", batteryExtras.serial);
        }

        try {
            // Sizes are in bytes for the data partition; getAvailableBytes counts only space this
            // app can use.
            StatFs sf = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            put(o, "storageTotal", sf.getTotalBytes());
            put(o, "storageFree", sf.getAvailableBytes());
        } catch (Throwable ignored) {}

        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // totalMem is filled in bytes by getMemoryInfo.
            am.getMemoryInfo(mi);
            put(o, "ramTotal", mi.totalMem);
        } catch (Throwable ignored) {}

        try {
            // A null receiver returns the current sticky battery intent without registering
            // anything; the result may be null, in which case only the fallbacks below can supply
            // values.
            Intent bi = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            Integer level = null, voltage = null, cycle = null;
            String healthText = null, status = null, charging = null;
            Double temp = null;
            if (bi != null) {
                int lv = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int sc = bi.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Scales the raw level to a percent, e.g. level 45 with scale 50 gives 90; a
                // missing extra (-1) or a zero scale leaves level null for the fallbacks.
                if (lv >= 0 && sc > 0) level = (int) Math.round(lv * 100.0 / sc);
                healthText = mapHealth(bi.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
                int t = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                // The extra is in tenths of a degree Celsius, so 315 becomes 31.5;
                // Integer.MIN_VALUE marks a missing extra.
                if (t != Integer.MIN_VALUE) temp = t / 10.0;
                int v = bi.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Integer.MIN_VALUE);
                if (v != Integer.MIN_VALUE) voltage = v;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // The cycle count extra exists from SDK 34 on. Counts above 20000 are treated
                    // as bogus and dropped.
                    int cc = bi.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, Integer.MIN_VALUE);
                    if (cc >= 0 && cc <= 20000) cycle = cc;
                }
                status = mapStatus(bi.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
                // mapPlugged returns "" when unplugged, so charging is an empty string rather than
                // null and the charging key is still written.
                charging = mapPlugged(bi.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
            }

            // BatteryManager capacity is consulted only when the broadcast gave no level; results
            // outside 0..100, which includes error values, are ignored.
            if (level == null) {
                try {
                    BatteryManager bm = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
                    if (bm != null) {
                        int cap = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        if (cap >= 0 && cap <= 100) level = cap;
                    }
                } catch (Throwable ignored) {}
            }
            // The sysfs capacity file is read every time but used only if level is still null.
            Integer sysCap = readSysInt("/sys/class/power_supply/battery/capacity");
            if (level == null && sysCap != null && sysCap >= 0 && sysCap <= 100) level = sysCap;
            // Falls back to sysfs with the same 0..20000 bound applied to the broadcast value.
            if (cycle == null) {
                Integer sysCycle = readSysInt("/sys/class/power_supply/battery/cycle_count");
                if (sysCycle != null && sysCycle >= 0 && sysCycle <= 20000) cycle = sysCycle;
            }
            // Computed independently of the broadcast; it takes priority over the textual health
            // when writing.
            Integer healthPct = healthPercent();

            // Usable extras override every source above: level must be 0..100 and health 50..100
            // (the same band healthPercent accepts), temp, voltage and cycle are taken unchecked,
            // and strings must be non-empty.
            if (batteryExtras != null) {
                if (batteryExtras.level != null && batteryExtras.level >= 0 && batteryExtras.level <= 100) level = batteryExtras.level;
                if (batteryExtras.health != null && batteryExtras.health >= 50 && batteryExtras.health <= 100) healthPct = batteryExtras.health;
                if (batteryExtras.temp != null) temp = batteryExtras.temp;
                if (batteryExtras.voltage != null) voltage = batteryExtras.voltage;
                if (batteryExtras.cycle != null) cycle = batteryExtras.cycle;
                if (batteryExtras.status != null && !batteryExtras.status.isEmpty()) status = batteryExtras.status;
                if (batteryExtras.charging != null && !batteryExtras.charging.isEmpty()) charging = batteryExtras.charging;
            }

            if (level != null) put(o, "batteryLevel", level);
            // A percent such as "87%" wins over a label like "GOOD"; mapHealth never returns null,
            // so the key is absent only when there was no broadcast and no percent.
            if (healthPct != null) put(o, "batteryHealth", healthPct + "%");
            else if (healthText != null) put(o, "batteryHealth", healthText);
            if (temp != null) put(o, "batteryTemp", temp);
            if (voltage != null) put(o, "batteryVoltage", voltage);
            if (cycle != null) put(o, "batteryCycle", cycle);
            if (status != null) put(o, "batteryStatus", status);
            if (charging != null) put(o, "charging", charging);
        } catch (Throwable ignored) {}

        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String op = tm.getNetworkOperatorName();
                // A null operator name is written as "" so the carrier key is still present.
                put(o, "carrier", op == null ? "" : op);
                put(o, "simState", mapSimState(tm.getSimState()));
            }
        } catch (Throwable ignored) {}

        try { put(o, "screen", screenString(c)); } catch (Throwable ignored) {}

        try { put(o, "rooted", isRooted()); } catch (Throwable ignored) {}

        try {
            // The global flag defaults to 0 when unset, so a missing setting reports false.
            boolean dev = Settings.Global.getInt(c.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            put(o, "developerMode", dev);
        } catch (Throwable ignored) {}

        try {
            KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            // A null KeyguardManager reports false rather than leaving the key out.
            put(o, "screenLockSet", km != null && km.isDeviceSecure());
        } catch (Throwable ignored) {}

        return o.toString();
    }

    /**
     * Unlike buildDeviceInfo, several keys here get explicit fallback values in their catch
     * blocks, so nfc, bluetooth, fingerprint and esim are written even when their probe throws.
     */
    static String buildHardware(Context c) {
        JSONObject o = new JSONObject();

        try {
            SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
            JSONArray arr = new JSONArray();
            // Each tag is added only if a default sensor of that type exists, so the array lists
            // present sensors in this fixed order.
            addSensor(arr, sm, Sensor.TYPE_ACCELEROMETER, "accelerometer");
            addSensor(arr, sm, Sensor.TYPE_GYROSCOPE, "gyroscope");
            addSensor(arr, sm, Sensor.TYPE_PROXIMITY, "proximity");
            addSensor(arr, sm, Sensor.TYPE_LIGHT, "light");
            addSensor(arr, sm, Sensor.TYPE_MAGNETIC_FIELD, "magnetometer");
            addSensor(arr, sm, Sensor.TYPE_PRESSURE, "barometer");
            addSensor(arr, sm, Sensor.TYPE_STEP_COUNTER, "step_counter");
            addSensor(arr, sm, Sensor.TYPE_HEART_RATE, "heart_rate");
            // There is no standard hall sensor type here, so presence is inferred from sensor
            // names.
            if (sm != null && hasHall(sm)) arr.put("hall");
            o.put("sensors", arr);
        } catch (Throwable ignored) {}

        try {
            CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
            int back = 0, front = 0;
            boolean flash = false;
            if (cm != null) {
                // Cameras whose lens facing is external or unreported are counted in neither
                // total; flash becomes true if any camera reports a flash unit.
                for (String cid : cm.getCameraIdList()) {
                    CameraCharacteristics ch = cm.getCameraCharacteristics(cid);
                    Integer f = ch.get(CameraCharacteristics.LENS_FACING);
                    if (f != null && f == CameraCharacteristics.LENS_FACING_BACK) back++;
                    else if (f != null && f == CameraCharacteristics.LENS_FACING_FRONT) front++;
                    Boolean fl = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (fl != null && fl) flash = true; }
            }
            put(o, "cameraBack", back);
            put(o, "cameraFront", front);
            put(o, "flash", flash);
        } catch (Throwable ignored) {}

        try {
            NfcManager nm = (NfcManager) c.getSystemService(Context.NFC_SERVICE);
            NfcAdapter na = nm != null ? nm.getDefaultAdapter() : null;
            // No NFC manager or adapter means the hardware is reported as "NONE", distinct from a
            // present but disabled "OFF".
            if (na == null) put(o, "nfc", "NONE");
            else put(o, "nfc", na.isEnabled() ? "ON" : "OFF");
        } catch (Throwable t) { put(o, "nfc", "NONE"); }

        try { put(o, "bluetooth", bluetoothState(c)); }
        catch (Throwable t) { put(o, "bluetooth", "NONE"); }

        try {
            // WifiManager is taken from the application context rather than the given context.
            WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            put(o, "wifi", (wm != null && wm.isWifiEnabled()) ? "ON" : "OFF");
        } catch (Throwable ignored) {}

        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            put(o, "gps", (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) ? "ON" : "OFF");
        } catch (Throwable ignored) {}

        try { put(o, "fingerprint", fingerprintState(c)); }
        catch (Throwable t) { put(o, "fingerprint", "NONE"); }

        PackageManager pm = c.getPackageManager();
        try { put(o, "cellular", pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)); } catch (Throwable ignored) {}

        try {
            boolean esim = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                EuiccManager em = (EuiccManager) c.getSystemService(Context.EUICC_SERVICE);
                if (em != null && em.isEnabled()) esim = true;
            }
            put(o, "esim", esim);
        } catch (Throwable t) { put(o, "esim", false); }

        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            // An unavailable TelephonyManager writes "UNKNOWN" here, whereas buildDeviceInfo omits
            // simState in that case.
            put(o, "simState", tm != null ? mapSimState(tm.getSimState()) : "UNKNOWN");
        } catch (Throwable ignored) {}

        try {
            boolean mobile = false, wifi = false;
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps == null) continue;
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) mobile = true;
                    // Wi-Fi counts only when the network is validated, so an attached Wi-Fi
                    // network without validation yields false; cellular counts regardless of
                    // validation.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) wifi = true; } }
            // Fall back to the telephony data state when no cellular network is listed
            if (!mobile) {
                // Any data state other than DATA_DISCONNECTED, including connecting or suspended,
                // counts as mobile data.
                try { TelephonyManager tm2 = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm2 != null && tm2.getDataState() != TelephonyManager.DATA_DISCONNECTED) mobile = true; } catch (Throwable ignored) {}
            }
            put(o, "mobileData", mobile);
            put(o, "wifiConnected", wifi);
        } catch (Throwable ignored) {}

        // No probe is made; speaker is always reported true.
        put(o, "speaker", true);
        try { put(o, "microphone", pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)); } catch (Throwable ignored) {}

        return o.toString();
    }

    /**
     * Battery and identity values supplied from outside this class; a null field means unknown and
     * leaves the on-device value in place. buildDeviceInfo reads every field except prepared.
     */
    static final class UsbBattery {
        String status;
        String charging;
        Integer level;
        Integer health;
        Double temp;
        Integer voltage;
        Integer cycle;
        String imei;
        String imei2;
        String serial;
        boolean prepared; }



    /**
     * Reports "ENROLLED", "AVAILABLE" (hardware present, nothing enrolled) or "NONE". On API 29
     * and later canAuthenticate covers any biometric, and every result other than success or
     * none-enrolled, such as missing hardware, maps to "NONE".
     */
    private static String fingerprintState(Context c) {
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager bm = (BiometricManager) c.getSystemService(Context.BIOMETRIC_SERVICE);
                if (bm == null) return "NONE";
                int r = bm.canAuthenticate();
                if (r == BiometricManager.BIOMETRIC_SUCCESS) return "ENROLLED";
                if (r == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return "AVAILABLE";
                return "NONE";
            } else {
                FingerprintManager fm = (FingerprintManager) c.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fm == null || !fm.isHardwareDetected()) return "NONE";
                return fm.hasEnrolledFingerprints() ? "ENROLLED" : "AVAILABLE"; }
        } catch (Throwable t) { return "NONE"; }
    }

    /**
     * A missing adapter gives "NONE"; if isEnabled throws SecurityException the BLUETOOTH_ON
     * global setting decides, and the outer catch consults the same setting, returning "NONE" only
     * if that read fails too.
     */
    private static String bluetoothState(Context c) {
        try {
            BluetoothManager bm = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter ba = bm != null ? bm.getAdapter() : null;
            if (ba == null) return "NONE";
            try { return ba.isEnabled() ? "ON" : "OFF"; } catch (SecurityException se) {
                return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BLUETOOTH_ON, 0) == 1 ? "ON" : "OFF"; }
        } catch (Throwable t) {
            try { return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BLUETOOTH_ON, 0) != 1 ? "OFF" : "ON"; } catch (Throwable t2) { return "NONE"; }
        }
    }

    /**
     * Produces text such as "1080x2400@420dpi"; getRealMetrics includes system bar areas. Any
     * failure propagates to the caller, which drops the screen key.
     */
    private static String screenString(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getRealMetrics(dm);
        return dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi + "dpi";
    }

    /**
     * True if any listed su path exists or the build tags contain "test-keys"; each path check has
     * its own try so one unreadable path does not stop the rest.
     */
    private static boolean isRooted() {
        String[] paths = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
        };
        for (String p : paths) {
            try { if (new File(p).exists()) return true; } catch (Throwable ignored) {}
        }
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Accepts a null SensorManager and then adds nothing.
     */
    private static void addSensor(JSONArray arr, SensorManager sm, int type, String tag) {
        try {
            if (sm != null && sm.getDefaultSensor(type) != null) arr.put(tag);
        } catch (Throwable ignored) {}
    }

    private static boolean hasHall(SensorManager sm) {
        try { for (Sensor s : sm.getSensorList(Sensor.TYPE_ALL)) {
                // Names are lowercased and null names treated as "", so the match on "hall"
                // ignores case.
                String n = s.getName() == null ? "" : s.getName().toLowerCase();
                if (n.contains("hall")) return true; } }
        catch (Throwable ignored) {}
        return false;
    }

    // Battery health as full-charge capacity relative to design capacity
    private static Integer healthPercent() {
        // Pairs of full-charge and design-capacity files are tried in order and the first
        // plausible ratio wins.
        String[][] paths = {
            {"/sys/class/power_supply/battery/charge_full",        "/sys/class/power_supply/battery/charge_full_design"},
            {"/sys/class/power_supply/battery/fg_fullcapnom",      "/sys/class/power_supply/battery/fg_designcap"},
            {"/sys/class/power_supply/bms/charge_full",            "/sys/class/power_supply/bms/charge_full_design"}
        };
        for (String[] p : paths) {
            Long full = readSysLong(p[0]);
            Long design = readSysLong(p[1]);
            if (full != null && design != null && full > 0 && design > 0) {
                // E.g. full 3600000 and design 4000000 give 90; a ratio outside 50..100 moves on
                // to the next pair, and null is returned if no pair qualifies.
                int h = (int) Math.round(full * 100.0 / design);
                if (h >= 50 && h <= 100) return h;
            }
        }
        return null; }

    private static Integer readSysInt(String path) {
        Long l = readSysLong(path);
        // Values that do not fit in an int, like read failures, come back as null.
        if (l == null || l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) return null;
        return (int) l.longValue(); }

    // First whitespace-separated number on the first line of a sysfs file
    private static Long readSysLong(String path) {
        // A missing or unreadable file, an empty file or non-numeric text all give null; e.g. a
        // line "  85 " yields 85.
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line = br.readLine();
            if (line == null) return null;
            return Long.parseLong(line.trim().split("\\s+")[0]);
        } catch (Throwable t) { return null; }
    }

    /**
     * Unlisted health codes, including BATTERY_HEALTH_UNKNOWN, map to "UNKNOWN"; the result is
     * never null.
     */
    private static String mapHealth(int h) {
        switch (h) {
            case BatteryManager.BATTERY_HEALTH_GOOD: return "GOOD";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: return "OVERHEAT";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "OVER_VOLTAGE";
            case BatteryManager.BATTERY_HEALTH_COLD: return "COLD";
            case BatteryManager.BATTERY_HEALTH_DEAD: return "DEAD";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return "FAILURE";
            default: return "UNKNOWN";
        }
    }

    private static String mapStatus(int s) {
        switch (s) {
            case BatteryManager.BATTERY_STATUS_CHARGING: return "CHARGING";
            case BatteryManager.BATTERY_STATUS_DISCHARGING: return "DISCHARGING";
            case BatteryManager.BATTERY_STATUS_FULL: return "FULL";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "NOT_CHARGING";
            default: return "UNKNOWN";
        }
    }

    /**
     * Matching is by equality, so 0 (unplugged) or any other value, including combined flags,
     * returns "".
     */
    private static String mapPlugged(int p) {
        if (p == BatteryManager.BATTERY_PLUGGED_USB) return "USB";
        if (p == BatteryManager.BATTERY_PLUGGED_AC) return "AC";
        if (p == BatteryManager.BATTERY_PLUGGED_WIRELESS) return "WIRELESS";
        return "";
    }

    /**
     * PIN, PUK and network locks all collapse to "LOCKED"; states not listed, such as not ready,
     * give "UNKNOWN".
     */
    private static String mapSimState(int s) {
        switch (s) {
            case TelephonyManager.SIM_STATE_ABSENT: return "ABSENT";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return "LOCKED";
            case TelephonyManager.SIM_STATE_READY: return "READY";
            default: return "UNKNOWN";
        }
    }

    private static boolean notEmpty(String s) { return s != null && s.trim().length() > 0; }

    private static void put(JSONObject o, String k, Object v) {
        // Errors from JSONObject.put, such as a non-finite double, are swallowed, so that key is
        // simply missing.
        try { o.put(k, v); } catch (Throwable ignored) {} }
}
