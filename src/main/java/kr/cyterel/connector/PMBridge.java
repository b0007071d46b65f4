package kr.cyterel.connector;

import android.webkit.JavascriptInterface;

/**
 * 웹 콘솔에 PMConnector로 노출되는 JS 브리지.
 *  - 각 호출은 MainActivity / DeviceInfo로 그대로 넘긴다.
 *  - 비동기 응답은 MainActivity.emit()으로 window.__pmBridge(type, detail)에 전달된다.
 */
public class PMBridge {

    private final MainActivity activity;

    PMBridge(MainActivity activity) {
        this.activity = activity;
    }

    /** 기기 정보 JSON (인텐트 extra로 받은 배터리/IMEI/시리얼 포함) */
    @JavascriptInterface
    public String getDeviceInfo() {
        // Like every method here, this runs on the WebView's bridge thread, not the main thread.
        return DeviceInfo.buildDeviceInfo(activity, activity.versionName(), activity.usbBattery());
    }

    /** 하드웨어 기능 JSON */
    @JavascriptInterface
    public String getHardware() {
        return DeviceInfo.buildHardware(activity);
    }

    /** 런타임 권한 일괄 요청 — 결과는 'permissions' 이벤트 */
    @JavascriptInterface
    public void requestPermissions() {
        activity.bridgeRequestPermissions();
    }

    /** 권한 상태 JSON (phone, location, audio, media) */
    @JavascriptInterface
    public String getPermissions() {
        return activity.permissionPayload();
    }

    /** IMEI 읽기 — 결과는 'imei' 이벤트 */
    @JavascriptInterface
    public void readImei() {
        // This returns at once. The answer arrives later as the 'imei' event, from the kiosk
        // extras or a screen capture.
        activity.startReadImei();
    }

    @JavascriptInterface
    public void openDialer(String number) {
        // The number goes to the activity unchanged.
        activity.openDialer(number);
    }

    /** app, reset, display, wireless, security, accounts — 그 외는 기본 설정 화면 */
    @JavascriptInterface
    public void openSettings(String target) {
        activity.openSettings(target);
    }

    @JavascriptInterface
    public void setImmersive(boolean hide) {
        activity.setImmersiveFromBridge(hide);
    }

    /** 켜져 있는 동안 볼륨 키는 'key' 이벤트로 전달된다 */
    @JavascriptInterface
    public void setWatchKeys(boolean on) {
        // While this is on, the volume keys reach the page.
        activity.setWatchKeys(on);
    }

    @JavascriptInterface
    public void forgetSession() {
        activity.forgetSession();
    }

    @JavascriptInterface
    public String getVersion() {
        return activity.versionName();
    }
}
