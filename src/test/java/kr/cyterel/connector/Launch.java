package kr.cyterel.connector;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does and reads what its WebView was given. */
final class Launch {

    private Launch() {}

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Started as `adb shell am start` does: the system names the shell as the referrer. */
    static ActivityController<MainActivity> controller(Intent intent) {
        // This is the shell package name that an `adb shell am start` launch reports.
        return controller(intent, "com.android.shell");
    }

    /** Started by the named package, which the system gives the activity as its referrer. */
    static ActivityController<MainActivity> controller(Intent intent, String referrer) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // The field is set before setup(), so onCreate already sees the referrer.
        ReflectionHelpers.setField(controller.get(), "mReferrer", referrer);
        return controller.setup();
    }

    /** Launches and waits for the config call's thread to hand the start URL to the WebView. */
    static MainActivity open(Intent intent) {
        MainActivity activity = controller(intent).get();
        // The start URL comes from another thread after the config call, so the helper waits for
        // it.
        awaitUrl(activity);
        return activity;
    }

    static ViewGroup root(MainActivity activity) {
        // The first child of the content view is the layout root. webView takes that root's first
        // child.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(MainActivity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static String awaitUrl(MainActivity activity) {
        // This polls every 10 ms for up to 10 s, idling the main looper so a posted loadUrl can
        // run.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            if (url != null) return url;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("the WebView loaded nothing");
    }

    static String lastUrl(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The last event that native code sent to the page, as [type, detail]. */
    static JSONArray lastEvent(MainActivity activity) throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        // The call text minus this prefix and the final ")" is wrapped in [ ], giving [type,
        // detail].
        String call = "window.__pmBridge && window.__pmBridge(";
        assertTrue(js, js != null && js.startsWith(call));
        return new JSONArray("[" + js.substring(call.length(), js.length() - 1) + "]");
    }

    /** The permissions that the activity asked for, answered as the system does with what is granted now. */
    static String[] answerPermissions(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Each permission is answered as it stands now, so granting before this call acts as the
        // user allowing it.
        for (int i = 0; i < names.length; i++) results[i] = activity.checkSelfPermission(names[i]);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Every method except getUrl answers mainFrame, so only getUrl and boolean getters such as
        // isForMainFrame may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(Launch.class.getClassLoader(),
                new Class<?>[]{ WebResourceRequest.class }, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }
}
