package kr.cyterel.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Links, file upload, WebRTC and location, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class ConsolePageTest {

    /** A page's camera/microphone request as the WebView hands it on. */
    static class Request extends PermissionRequest {
        /**
         * These record how the client answered, so tests can assert on grant and deny.
         */
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse("https://app.example"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    private static WebChromeClient chrome(MainActivity a) {
        return shadowOf(Launch.webView(a)).getWebChromeClient();
    }

    private static boolean follow(MainActivity a, String url) {
        WebView web = Launch.webView(a);
        // The result is true when the app handles the URL itself, and false when the WebView loads
        // it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Launch.request(url, true));
    }

    @Test
    public void linksInsideTheConsole() {
        MainActivity a = Launch.open(Launch.intent().putExtra("pm_web", "https://kiosk.app.example"));
        // A URL on the pm_web host stays in the WebView. Any other host opens an outside activity.
        assertFalse(follow(a, "https://kiosk.app.example/next"));
        assertTrue(follow(a, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(a).getNextStartedActivity().getDataString());

        assertTrue(follow(a, "cyterel://open?code=QWER1234"));
        assertEquals("https://kiosk.app.example/connector/app?code=QWER1234", Launch.lastUrl(a));
        assertTrue(follow(a, "intent://open?code=ZXCV5678#Intent;scheme=cyterel;package=kr.cyterel.connector;end"));
        assertEquals("https://kiosk.app.example/connector/app?code=ZXCV5678", Launch.lastUrl(a));

        // tel: only opens the dialer; it never places a call.
        assertTrue(follow(a, "tel:0101234"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0101234", dial.getDataString());
        assertTrue(follow(a, "mailto:help@kiosk.example"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(follow(a, "intent://scan/#Intent;scheme=zxing;package=com.scanner.app;end"));
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals("com.scanner.app", scan.getPackage());
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));

        // From here on, starting an activity nobody handles throws, which sends a missing package
        // to browser_fallback_url.
        shadowOf(a.getApplication()).checkActivities(true);
        // A fallback off the console host is not loaded, so the last URL does not change.
        assertTrue(follow(a, "intent://scan/#Intent;scheme=zxing;package=com.missing.app;"
                + "S.browser_fallback_url=https%3A%2F%2Fother.example%2Fhelp;end"));
        assertEquals("https://kiosk.app.example/connector/app?code=ZXCV5678", Launch.lastUrl(a));
        assertTrue(follow(a, "intent://scan/#Intent;scheme=zxing;package=com.missing.app;"
                + "S.browser_fallback_url=https%3A%2F%2Fkiosk.app.example%2Fhelp;end"));
        // A fallback on the console host is loaded in the WebView.
        assertEquals("https://kiosk.app.example/help", Launch.lastUrl(a));
    }

    @Test
    public void theChooserOffersTheCameraWhenItIsGrantedAndACaptureReachesThePage() {
        MainActivity a = Launch.open(Launch.intent());
        // The camera entry needs both the camera feature and the CAMERA grant.
        shadowOf(a.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Uri[]> page = new ArrayList<>();
        assertTrue(chrome(a).onShowFileChooser(Launch.webView(a), page::add, null));

        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, gallery.getAction());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kr.cyterel.connector.fileprovider", photo.getAuthority());
        assertTrue(photo.getPath(), photo.getPath().startsWith("/captures/cap_"));

        // A camera result carries no data, so the page receives the EXTRA_OUTPUT uri.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(1, page.size());
        assertArrayEquals(new Uri[]{ photo }, page.get(0));
    }

    @Test
    public void withoutTheCameraGrantTheChooserOpensAfterTheAnswer() {
        MainActivity a = Launch.open(Launch.intent());
        shadowOf(a.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        List<Uri[]> page = new ArrayList<>();
        chrome(a).onShowFileChooser(Launch.webView(a), page::add, null);
        // Without the grant, CAMERA is asked for first. The chooser opens after the answer, with
        // no camera entry if it was refused.
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA }, Launch.answerPermissions(a));
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertFalse(chooser.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri picked = Uri.parse("content://media/picker/1");
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{ picked }, page.get(0));
    }

    @Test
    public void severalPickedImagesACancelAndAnAbandonedChooserReachThePage() {
        MainActivity a = Launch.open(Launch.intent());
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> page = new ArrayList<>();
        // A second chooser answers the pending one with null, since WebView expects every callback
        // to be answered.
        chrome(a).onShowFileChooser(Launch.webView(a), first::add, null);
        chrome(a).onShowFileChooser(Launch.webView(a), page::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // This discards the first chooser's intent.
        shadowOf(a).getNextStartedActivityForResult();
        Uri one = Uri.parse("content://media/picker/1");
        Uri two = Uri.parse("content://media/picker/2");
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Several picks arrive as ClipData and reach the page in order.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{ one, two }, page.get(0));

        chrome(a).onShowFileChooser(Launch.webView(a), page::add, null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(page.get(1));
    }

    @Test
    public void cameraAndMicrophoneAreGrantedOnceTheRuntimePermissionsAre() {
        MainActivity a = Launch.open(Launch.intent());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Request refused = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Camera is granted and audio is refused, so only RECORD_AUDIO is asked for and the whole
        // request is denied.
        chrome(a).onPermissionRequest(refused);
        assertArrayEquals(new String[]{ Manifest.permission.RECORD_AUDIO }, Launch.answerPermissions(a));
        assertTrue(refused.denied);
        assertNull(refused.granted);

        Request allowed = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome(a).onPermissionRequest(allowed);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant lands before the answer, so every requested resource is granted.
        Launch.answerPermissions(a);
        assertArrayEquals(allowed.resources, allowed.granted);

        Request again = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome(a).onPermissionRequest(again);
        // With both permissions already held, there is no prompt. The grant is posted, so it shows
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(again.resources, again.granted);
    }

    @Test
    public void locationPromptsAreAnsweredByTheRuntimePermission() {
        MainActivity a = Launch.open(Launch.intent());
        List<String> answers = new ArrayList<>();
        chrome(a).onGeolocationPermissionsShowPrompt("https://app.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertTrue(Arrays.asList(Launch.answerPermissions(a)).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The origin is answered but not retained.
        assertEquals("https://app.example false false", answers.get(0));

        // Coarse location alone is enough to allow.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome(a).onGeolocationPermissionsShowPrompt("https://app.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.example true false", answers.get(1));
    }

    private static AlertDialog back(MainActivity a, String pageAnswer) {
        a.onBackPressed();
        // Back asks the page first through evaluateJavascript. "true" means the page handled it.
        shadowOf(Launch.webView(a)).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backGoesToThePageFirstThenAsksBeforeExiting() {
        MainActivity a = Launch.open(Launch.intent().putExtra("pm_code", "ABCD1234"));
        assertNull(back(a, "true"));

        AlertDialog exit = back(a, "false");
        assertTrue(exit.isShowing());
        assertEquals(a.getString(R.string.exit_confirm_title),
                ((TextView) exit.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(a.getString(R.string.exit_confirm_message),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        assertEquals(a.getString(R.string.exit_confirm_cancel),
                exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());

        // "null" is treated like "false".
        exit = back(a, "null");
        assertEquals(a.getString(R.string.exit_confirm_ok), exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // Exiting also forgets the stored launch code.
        assertFalse(a.getSharedPreferences("pm_connector", Context.MODE_PRIVATE).contains("launch_code"));
    }
}
