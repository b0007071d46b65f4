package kr.cyterel.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.android.controller.ActivityController;

/** Opening the console, a new intent, the offline page, remote wipe. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Writes the three launch_* keys that a plain launch restores from; commit() stores them
     * synchronously, so the next Launch.open already sees them.
     */
    private static void saveSession(String code, String web, long at) {
        RuntimeEnvironment.getApplication().getSharedPreferences("pm_connector", Context.MODE_PRIVATE).edit()
                .putString("launch_code", code).putString("launch_web", web).putLong("launch_at", at).commit();
    }

    @Test
    public void launchExtrasOpenTheConsole() {
        // The origin is a subdomain of app.example with two trailing slashes, and the expected URL
        // shows both slashes are dropped before "/connector/app" is appended.
        MainActivity a = Launch.open(Launch.intent()
                .putExtra("pm_code", "ABCD1234").putExtra("pm_web", "https://kiosk.app.example//"));
        assertEquals("https://kiosk.app.example/connector/app?code=ABCD1234", Launch.lastUrl(a));
        WebView web = Launch.webView(a);
        // The suffix version matches what PMBridge.getVersion returns in the bridge tests.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PMConnector/1.0.13"));
        // The flags field is a bit mask, so only the keep-screen-on bit is tested.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The bridge tests fetch the same object by this JavaScript name.
        assertTrue(shadowOf(web).getJavascriptInterface("PMConnector") instanceof PMBridge);
    }

    @Test
    public void badCodesAndUntrustedOriginsAreNotUsed() {
        // Too short, holding a hyphen, and thirteen characters long; each accepted code in these
        // tests is eight letters or digits. The bad value is the assert message, so a failure
        // names it.
        for (String bad : new String[]{ "ABC", "ABCD-1234", "ABCDEFGH12345" }) {
            MainActivity a = Launch.open(Launch.intent().putExtra("pm_code", bad));
            assertEquals(bad, "https://app.example/connector/app", Launch.lastUrl(a));
        }
        // Plain http is refused even on app.example, and a foreign host is refused too; both give
        // the default origin.
        for (String web : new String[]{ "http://app.example", "https://other.example" }) {
            MainActivity a = Launch.open(Launch.intent().putExtra("pm_web", web));
            assertEquals(web, "https://app.example/connector/app", Launch.lastUrl(a));
        }
    }

    @Test
    public void linksGiveOriginAndCode() {
        // The /c/CODE path form yields the code, and the port stays part of the origin because the
        // host is under app.example.
        MainActivity a = Launch.open(Launch.intent().setData(Uri.parse("https://kiosk.app.example:8443/c/QWER1234")));
        assertEquals("https://kiosk.app.example:8443/connector/app?code=QWER1234", Launch.lastUrl(a));
        // A foreign host still gives its code query parameter, but the origin falls back to the
        // default.
        a = Launch.open(Launch.intent().setData(Uri.parse("https://other.example/join?code=ZXCV9876")));
        assertEquals("https://app.example/connector/app?code=ZXCV9876", Launch.lastUrl(a));
        // A cyterel: link carries only a code, so the default origin is used.
        a = Launch.open(Launch.intent().setData(Uri.parse("cyterel://open?code=ASDF5678")));
        assertEquals("https://app.example/connector/app?code=ASDF5678", Launch.lastUrl(a));
    }

    @Test
    public void withoutNetworkTheSavedOriginIsUsed() {
        // The stored origin is used even though it is not under app.example.
        RuntimeEnvironment.getApplication().getSharedPreferences("pm_connector", Context.MODE_PRIVATE).edit()
                .putString("webOrigin", "https://saved.example").commit();
        MainActivity a = Launch.open(Launch.intent().putExtra("pm_code", "ABCD1234"));
        assertEquals("https://saved.example/connector/app?code=ABCD1234", Launch.lastUrl(a));
    }

    @Test
    public void aRecentSessionIsRestoredAndAnOldOneIsNot() {
        // Thirty-one minutes old is past the restore window and twenty-nine minutes is inside it,
        // so the limit lies between them.
        saveSession("OLD12345", "https://kiosk.app.example", System.currentTimeMillis() - 31 * 60 * 1000L);
        assertEquals("https://app.example/connector/app", Launch.lastUrl(Launch.open(Launch.intent())));

        saveSession("RECENT12", "https://kiosk.app.example", System.currentTimeMillis() - 29 * 60 * 1000L);
        assertEquals("https://kiosk.app.example/connector/app?code=RECENT12",
                Launch.lastUrl(Launch.open(Launch.intent())));
    }

    @Test
    public void aNewIntentReopensTheConsole() {
        // The controller keeps one activity instance, so newIntent reaches the same screen;
        // awaitUrl waits for the first load so lastUrl afterwards reflects the new code.
        ActivityController<MainActivity> c = Launch.controller(Launch.intent().putExtra("pm_code", "ABCD1234"));
        MainActivity a = c.get();
        Launch.awaitUrl(a);
        c.newIntent(Launch.intent().putExtra("pm_code", "NEW98765"));
        assertEquals("https://app.example/connector/app?code=NEW98765", Launch.lastUrl(a));
    }

    @Test
    public void aConfigAnswerAfterTheScreenClosedIsDropped() throws Exception {
        // The activity is created and destroyed at once; the sleep gives a config answer time to
        // arrive and idling runs what it posted. With no asserts, the test passes as long as
        // nothing throws on the destroyed screen.
        Robolectric.buildActivity(MainActivity.class, Launch.intent()).create().destroy();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void insetsBecomeMargins() {
        MainActivity a = Launch.open(Launch.intent());
        ViewCompat.dispatchApplyWindowInsets(Launch.root(a), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 50, 0, 80)).build());
        // Top 50 and bottom 80 from the system-bar insets must appear unchanged as the WebView's
        // margins.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) Launch.webView(a).getLayoutParams();
        assertEquals(50, lp.topMargin);
        assertEquals(80, lp.bottomMargin);
    }

    @Test
    public void aMainFrameErrorShowsTheOfflinePageAndRetryReloads() {
        MainActivity a = Launch.open(Launch.intent().putExtra("pm_code", "ABCD1234"));
        WebView web = Launch.webView(a);
        // The offline view is the root's second child; its children are title, message and retry
        // button in that order.
        ViewGroup error = (ViewGroup) Launch.root(a).getChildAt(1);
        // Moves the page away from the console URL, so the retry check below shows it reloads the
        // console URL and not the current page.
        web.loadUrl("https://app.example/other");

        // An error for a non-main-frame request leaves the offline page hidden; the lastUrl result
        // is discarded here.
        shadowOf(web).getWebViewClient().onReceivedError(web, Launch.request("https://cdn.example/x.js", false), null);
        Launch.lastUrl(a);
        assertEquals(View.GONE, error.getVisibility());

        shadowOf(web).getWebViewClient().onReceivedError(web, Launch.request("https://app.example/other", true), null);
        Launch.lastUrl(a);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(a.getString(R.string.offline_title), ((TextView) error.getChildAt(0)).getText().toString());
        assertEquals(a.getString(R.string.offline_message), ((TextView) error.getChildAt(1)).getText().toString());

        // Retry reloads the console URL with the launch code and hides the offline view again.
        error.getChildAt(2).performClick();
        assertEquals("https://app.example/connector/app?code=ABCD1234", Launch.lastUrl(a));
        assertEquals(View.GONE, error.getVisibility());
    }

    /** Records wipeDevice (Android 14+), which Robolectric's own shadow lets through unrecorded. */
    @Implements(DevicePolicyManager.class)
    public static class WipeShadow extends ShadowDevicePolicyManager {
        /**
         * Static, so launches of different activities in one test add to the same count; the
         * asserts sum it with Robolectric's own wipe count.
         */
        static int wipes;

        @Implementation(minSdk = 34)
        protected void wipeDevice(int flags) {
            wipes++;
        }
    }

    @Test
    @Config(shadows = WipeShadow.class)
    public void wipeRunsOnlyForTheKioskAsDeviceOwner() {
        // The same manager shadow carries the device owner set below into every later launch.
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        // Without a device owner nothing is wiped and the screen shows a text view whose text
        // starts with the failure sentence.
        MainActivity a = Launch.controller(Launch.intent().putExtra("pm_action", "wipe")).get();
        assertEquals(0, WipeShadow.wipes + shadowOf(dpm).getWipeCalledTimes());
        View content = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) content).getText().toString().startsWith("공장 초기화를 시작하지 못했어요."));

        shadowOf(dpm).setDeviceOwner(new ComponentName(RuntimeEnvironment.getApplication(), DeviceAdminReceiver.class));
        // With a device owner set, this launch with the extra "com.other.app" argument still wipes
        // nothing, while the launch below wipes exactly once, so the sum goes 0, 0, 1.
        Launch.controller(Launch.intent().putExtra("pm_action", "wipe"), "com.other.app");
        assertEquals(0, WipeShadow.wipes + shadowOf(dpm).getWipeCalledTimes());
        Launch.controller(Launch.intent().putExtra("pm_action", "wipe"));
        assertEquals(1, WipeShadow.wipes + shadowOf(dpm).getWipeCalledTimes());
    }
}
