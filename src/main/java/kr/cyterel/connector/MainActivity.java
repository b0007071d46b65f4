/*
 * Hosts a web console in a WebView for a kiosk handover. Launch extras and deep links become a
 * launch code and a console origin, which are kept for a short window and loaded under the system
 * bars and keyboard. Page navigation is sorted so that only console-origin URLs stay in the
 * WebView, custom-scheme links reload the console, and other links go to outside apps. The bridge
 * entry points hop to the UI thread and answer through emit, which calls window.__pmBridge with a
 * type and a JSON string. Permission prompts, file picks and screen-capture consent park their
 * callbacks in fields until the matching request code returns, and a pm_action=wipe extra bypasses
 * all of this to try a factory reset.
 */
package kr.cyterel.connector;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 메인 액티비티.
 *  - 풀스크린 WebView로 콘솔 표시.
 *  - 브리지 JS API 노출 (PMConnector).
 *  - 권한, 파일 업로드, WebRTC 카메라, 지오로케이션 처리.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SharedPreferences file that holds both the cached console origin and the remembered launch
     * session.
     */
    private static final String PREFS = "pm_connector";
    private static final String KEY_WEB_ORIGIN = "webOrigin";
    /**
     * Session origin saved beside the code. An empty string stands for no handover origin, and
     * restoreSession reads it back that way.
     */
    private static final String KEY_SESSION_WEB = "launch_web";
    private static final String KEY_CODE = "launch_code";
    /**
     * Wall-clock millis of the last rememberSession. Zero or missing means no session was ever
     * saved.
     */
    private static final String KEY_AT = "launch_at";
    // 저장된 접속 코드를 재사용하는 기간 (30분)
    private static final long SESSION_HOLD_MS = 30 * 60 * 1000L;

    /**
     * White full-screen container. The WebView and the error overlay are both its children, and
     * the insets listener is attached to it.
     */
    private FrameLayout root;
    private WebView webView;
    private PMBridge bridge;
    private LinearLayout errorView;
    /**
     * Access code for the console URL. It is cleared at the start of every parseIntent and may be
     * refilled from extras, a deep link or the saved session.
     */
    private String launchCode;
    /**
     * Origin last passed to navigateTo. handleUrl keeps only URLs under it inside the WebView.
     */
    private String currentWebOrigin;
    /**
     * Full URL of the last console load, such as origin + "/connector/app?code=AB12". The retry
     * button reloads exactly this URL.
     */
    private String lastStartUrl;
    /**
     * Latest system-bar, cutout and keyboard insets in pixels. installInsets writes them and
     * applyInsets turns them into WebView margins.
     */
    private int insetTop, insetBottom, insetLeft, insetRight;

    /**
     * WebRTC request waiting on the runtime permission dialog. onRequestPermissionsResult grants
     * or denies it once, then clears it.
     */
    private PermissionRequest pendingWebrtcRequest;
    /**
     * Geolocation prompt callback and its origin, kept until the location permission dialog
     * answers.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;

    // 파일 업로드(input, 사진 첨부)
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Content URI the camera app was told to write its photo to. onActivityResult uses it when the
     * result intent carries no data.
     */
    private Uri cameraOutputUri;
    /**
     * True when the page's file input allows several files. It is stored here because
     * launchChooser may run later, after a camera permission round-trip.
     */
    private boolean pendingChooserMultiple;
    /**
     * Activity-result request codes. They stay apart from the 1001–1004 permission codes even
     * though the two go through different callbacks.
     */
    private static final int REQ_FILE_CHOOSER = 2002;
    private static final int REQ_MEDIA_PROJECTION = 2001;
    private static final int REQ_PERM_FILE_CAMERA = 1004;
    private SharedPreferences prefs;
    /**
     * Console origin handed over by pm_web, a trusted https deep link or the saved session. When
     * set, it wins over the config-fetched origin.
     */
    private String sessionWebOrigin;
    // 인텐트 extra로 받은 배터리/기기 정보
    private DeviceInfo.UsbBattery usbBattery = new DeviceInfo.UsbBattery();
    // 볼륨 키 감시 여부 — 기본값은 false
    private boolean watchKeys = false;

    /**
     * Sets up the whole screen in a fixed order: the view tree, then WebView settings, then the
     * bridge, then insets, then intent parsing and session restore, and only then the asynchronous
     * origin lookup and first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pm_action=wipe 인텐트면 공장 초기화를 시도한다.
        if (wantsWipe(getIntent())) {
            // Either way, a wipe intent stops setup here, so prefs and webView stay null.
            // rememberSession and onNewIntent guard against exactly that state.
            if (!wipeNow()) showWipeDenied();
            return;
        }
        // Must be set before parseIntent, restoreSession and rememberSession, which all return
        // early on a null prefs.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // 화면 항상 켜두기
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        // Lets content draw behind the status and navigation bars. The insets listener then pushes
        // the WebView back inside them with margins.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // 흰 배경의 루트 위에 WebView를 전체 크기로 둔다.
        // 시스템 바는 투명하게 하고, WebView는 inset 마진만큼 안쪽에 그려진다.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Added to root before the error view, so the error overlay draws on top of it.
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(webView);

        // Needs root to exist, since it adds the overlay to root.
        buildErrorView();
        setContentView(root);
        configureWebView();

        // JS 브리지 등록
        bridge = new PMBridge(this);
        // Registered before the first loadUrl, so the console page sees window.PMConnector from
        // its first script.
        webView.addJavascriptInterface(bridge, "PMConnector");

        installInsets();

        // 흰 배경 위에서 시스템 바 아이콘을 어둡게 표시
        WindowInsetsControllerCompat iconCtrl =
            WindowCompat.getInsetsController(getWindow(), webView);
        if (iconCtrl != null) {
            iconCtrl.setAppearanceLightStatusBars(true);
            iconCtrl.setAppearanceLightNavigationBars(true);
        }

        // parseIntent clears launchCode first, so the restoreSession check on the next line sees
        // only what this intent supplied.
        parseIntent(getIntent());
        // 인텐트에 코드가 없으면 보관된 세션으로 복원한다.
        if (TextUtils.isEmpty(launchCode)) restoreSession();
        // Runs even after a restore, so a restored code gets a fresh timestamp. A session reopened
        // every 20 minutes therefore never reaches its 30-minute limit.
        rememberSession();
        // Only a pm_prepared=1 extra sets prepared.
        if (usbBattery.prepared) applyPreparedDisplay();
        // Runs the origin lookup on a worker thread, so the first page load happens after this
        // method returns.
        resolveAndLoad();
    }

    /**
     * The listener records the insets and reapplies them each time the system sends a new set,
     * such as on rotation or when the keyboard opens.
     */
    private void installInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            insetTop    = bars.top;
            // The keyboard inset replaces the bottom bar when it is taller. With a 48 px bar and
            // an 800 px keyboard, the bottom margin is 800, which shrinks the WebView above the
            // keyboard.
            insetBottom = Math.max(bars.bottom, ime.bottom);
            insetLeft   = bars.left;
            insetRight  = bars.right;
            // webView를 inset만큼 안쪽에 마진으로 두어 시스템 영역 밖(배경)에서 그려지게 한다
            applyInsets();
            // Consuming the insets stops root from passing them on to the WebView as well.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for a first inset pass right away instead of waiting for the next layout change.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Sets the WebView margins from the stored insets and runs a script on the current page. The
     * script rewrites viewport-fit=cover to auto, or appends viewport-fit=auto, so
     * "width=device-width" becomes "width=device-width, viewport-fit=auto". It also zeroes the
     * --pm-sat/sab/sal/sar CSS variables. The script does nothing to the viewport when the page
     * has no viewport meta tag.
     */
    private void applyInsets() {
        if (webView == null) return;
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            // Reassigns layout params only when a margin actually changed. Each page finish calls
            // this method, so this avoids a relayout on every load.
            if (mlp.topMargin != insetTop || mlp.bottomMargin != insetBottom
                    || mlp.leftMargin != insetLeft || mlp.rightMargin != insetRight) {
                mlp.topMargin = insetTop;
                mlp.bottomMargin = insetBottom;
                mlp.leftMargin = insetLeft;
                mlp.rightMargin = insetRight;
                webView.setLayoutParams(mlp);
            }
        }
        // 네이티브가 inset을 마진으로 처리하므로 페이지의 env() 안전 영역은 0으로 — 이중 패딩 방지
        webView.evaluateJavascript(
            "(function(){var m=document.querySelector('meta[name=viewport]');"
            + "if(m){var c=m.getAttribute('content')||'';"
            + "c=c.replace(/viewport-fit\\s*=\\s*cover/gi,'viewport-fit=auto');"
            + "if(c.indexOf('viewport-fit')<0)c+=(c?', ':'')+'viewport-fit=auto';"
            + "m.setAttribute('content',c);}"
            + "var s=document.documentElement.style;"
            + "s.setProperty('--pm-sat','0px');s.setProperty('--pm-sab','0px');"
            + "s.setProperty('--pm-sal','0px');s.setProperty('--pm-sar','0px');})();",
            null);
    }

    /**
     * Applies the WebView settings and installs both clients, which send navigation, errors, file
     * picks and permission prompts back into this activity.
     */
    private void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setGeolocationEnabled(true);
        s.setSupportMultipleWindows(false);
        // Blocks http subresources on https console pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // UA에 PMConnector 마커와 앱 버전을 덧붙인다.
        s.setUserAgentString(s.getUserAgentString() + " PMConnector/" + versionName());

        // Every navigation goes through handleUrl. Returning false lets the WebView load the URL
        // itself, and returning true means the activity dealt with it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return handleUrl(req.getUrl().toString());
            }
            // Older overload that takes only a URL string. It gets the same routing as the
            // request-based one above.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hides the offline overlay as soon as any new page starts, including a retry.
                hideError();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // 앱 셸(/connector/app) 로드 직후 기록을 초기화해 뒤로가기가 그 이전 페이지로 가지 않게 한다.
                applyInsets();
                // Besides clearing history, the insets script is re-run on every finished page,
                // because a new document loses the meta and CSS changes made on the previous one.
                if (url != null && url.contains("/connector/app")) {
                    view.clearHistory();
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures show the offline overlay. A failed image or script
                // leaves the page in view.
                if (req != null && req.isForMainFrame()) {
                    showError();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // 파일 업로드 (<input type="file">).
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // Always returns true, meaning the activity will answer cb, possibly with null.
                return MainActivity.this.openFileChooser(cb, params);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                handleWebrtcPermission(request);
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                            GeolocationPermissions.Callback cb) {
                handleGeoPermission(origin, cb);
            }
        });
    }

    private boolean handleUrl(String url) {
        // A null URL is left to the WebView's default handling.
        if (url == null) return false;
        // 콘솔과 같은 출처만 WebView에서 열고, 다른 사이트는 맨 아래에서 외부 앱(브라우저)으로 연다.
        if (currentWebOrigin != null && url.startsWith(currentWebOrigin + "/")) return false;
        if (url.startsWith("cyterel://")) {
            try {
                Uri u = Uri.parse(url);
                String code = u.getQueryParameter("code");
                // A link without a code gives null, and navigateTo then loads the bare console
                // URL.
                navigateTo(sessionWebOrigin != null ? sessionWebOrigin : currentWebOrigin, code);
            } catch (Throwable ignore) {}
            return true;
        }
        // Parses a page intent: URI into a real Intent before launching it.
        if (url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // 웹 링크가 여는 인텐트는 브라우저처럼 BROWSABLE 화면으로만: 컴포넌트·셀렉터 지정은 버린다.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector means the system picks the target from
                // action, data and category alone.
                intent.setComponent(null);
                intent.setSelector(null);
                Uri data = intent.getData();
                if (data != null && "cyterel".equals(data.getScheme())) {
                    String code = data.getQueryParameter("code");
                    navigateTo(sessionWebOrigin != null ? sessionWebOrigin : currentWebOrigin, code);
                    return true;
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app matches, browser_fallback_url is run back through handleUrl. It
                    // is loaded here only when handleUrl returns false, meaning the fallback is
                    // under the console origin.
                    String fb = intent.getStringExtra("browser_fallback_url");
                    // 대체 주소도 링크와 같은 규칙으로: 콘솔 출처만 WebView에 싣는다.
                    if (!TextUtils.isEmpty(fb) && !handleUrl(fb)) webView.loadUrl(fb);
                }
                // Consumed even when nothing could be opened, so the WebView never tries to load
                // the raw intent: URI.
                return true;
            } catch (Throwable ignore) {
                // A malformed intent: URI is dropped quietly.
                return true;
            }
        }
        // Phone links open the dialer with the number filled in and do not place a call.
        if (url.startsWith("tel:")) {
            try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url))); }
            catch (Throwable ignore) {}
            return true;
        }
        // Any other scheme or foreign origin goes to whatever app handles it. Failures are
        // ignored, and the WebView stays on its page.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Throwable ignore) {}
        return true;
    }

    /**
     * Builds the hidden full-screen offline overlay: a title, a message and a retry button,
     * stacked and centered on white.
     */
    private void buildErrorView() {
        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(Color.WHITE);
        // Starts hidden. showError and hideError only toggle visibility.
        errorView.setVisibility(View.GONE);
        errorView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT ,
                ViewGroup.LayoutParams.MATCH_PARENT));
        int pad = dp(24);
        errorView.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(R.string.offline_title);
        title.setTextSize(18);
        title.setTextColor(0xFF111111);
        title.setGravity(Gravity.CENTER);

        TextView msg = new TextView(this);
        msg.setText(R.string.offline_message);
        msg.setTextSize(14);
        msg.setTextColor(0xFF666666);
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp.topMargin = dp(8);
        msg.setLayoutParams(mlp);

        Button retry = new Button(this);
        retry.setText(R.string.offline_retry);
        // Retry reloads the last console URL built by navigateTo, so the code in it is kept. It
        // falls back to reload() only before any navigateTo has run.
        retry.setOnClickListener(v -> {
            hideError();
            if (lastStartUrl != null) webView.loadUrl(lastStartUrl);
            else webView.reload();
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(16);
        retry.setLayoutParams(blp);

        errorView.addView(title);
        errorView.addView(msg);
        errorView.addView(retry);
        // Added after the WebView, so it covers the WebView when visible.
        root.addView(errorView);
    }

    /**
     * Both toggles post to the UI thread, so WebView callbacks and other threads can call them.
     */
    private void showError() {
        runOnUiThread(() -> errorView.setVisibility(View.VISIBLE));
    }

    private void hideError() {
        runOnUiThread(() -> errorView.setVisibility(View.GONE));
    }

    /**
     * Picks the console origin off the main thread, then loads it on the UI thread. A handover
     * origin is used as is. Otherwise the cached config origin is used, replaced by a fresh fetch
     * when one succeeds.
     */
    private void resolveAndLoad() {
        new Thread(() -> {
            String base;
            // With a handover origin, the network fetch is skipped entirely.
            if (sessionWebOrigin != null) {
                base = sessionWebOrigin;
            } else {
                // Last cached webOrigin, or the built-in default on first run.
                base = prefs.getString(KEY_WEB_ORIGIN, "https://app.example");
                String fetched = fetchConfigWebOrigin();
                if (fetched != null && !fetched.isEmpty()) {
                    // Caches the fetched origin, so a later launch that cannot reach the config
                    // endpoint still uses it.
                    prefs.edit().putString(KEY_WEB_ORIGIN, fetched).apply();
                    base = fetched;
                }
            }
            final String target = base;
            // 설정 응답 전에 화면이 닫혔으면(회전, 종료) 싣지 않는다.
            runOnUiThread(() -> { if (webView != null) navigateTo(target, launchCode); });
        }).start();
    }

    /**
     * GETs the connector config and returns its webOrigin, or null. Null covers a non-2xx status,
     * an empty or missing field, bad JSON, a timeout and any other exception.
     */
    private String fetchConfigWebOrigin() {
        HttpURLConnection conn = null;
        try {
            URL u = new URL("https://server.app.example/api/connector/config");
            conn = (HttpURLConnection) u.openConnection();
            // Connect and read each cap at 2.5 s, so a dead network delays the first load by about
            // 5 s at most before falling back to the cached origin.
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Any status outside 200–299, such as 304 or 503, counts as no answer.
            if (code < 200 || code >= 300) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            JSONObject obj = new JSONObject(sb.toString());
            // optString gives "" for a missing key, which is then turned into null.
            String w = obj.optString("webOrigin", "");
            return w.isEmpty() ? null : w;
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Builds origin + "/connector/app" with an optional encoded code, records it as the current
     * origin and retry URL, and loads it.
     */
    private void navigateTo(String base, String code) {
        String origin = base;
        // An empty or null base falls back to the default origin, so currentWebOrigin is never
        // null after this.
        if (origin == null || origin.isEmpty()) origin = "https://app.example";
        // From here on, handleUrl keeps only URLs under this origin in the WebView.
        currentWebOrigin = origin;
        StringBuilder u = new StringBuilder(origin).append("/connector/app");
        // Uri.encode keeps the query intact for codes from deep links, which skip the pm_code
        // pattern check. For example, "A B" becomes "?code=A%20B".
        if (!TextUtils.isEmpty(code)) u.append("?code=").append(Uri.encode(code));
        lastStartUrl = u.toString();
        hideError();
        webView.loadUrl(lastStartUrl);
    }

    /**
     * Handles a launch arriving while the activity is alive. It repeats the intent handling from
     * onCreate but loads right away, reusing the current origin instead of fetching the config.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come before wantsWipe and wipeNow, because wipeNow reads referrer extras from
        // getIntent().
        setIntent(intent);
        // pm_action=wipe 인텐트면 공장 초기화를 시도하고, 아니면 새 인텐트로 콘솔을 다시 연다.
        if (wantsWipe(intent)) {
            if (!wipeNow()) showWipeDenied();
            return;
        }
        // A null webView means onCreate ended on the wipe path, so there is no console to reload.
        if (webView == null) return;
        // Drops the previous handover origin, so a new intent without pm_web or a trusted link
        // cannot inherit it. restoreSession may still bring one back from prefs.
        sessionWebOrigin = null;
        parseIntent(intent);
        if (TextUtils.isEmpty(launchCode)) restoreSession();
        rememberSession();
        if (usbBattery.prepared) applyPreparedDisplay();
        // Falls back to the origin already loaded when the new intent names none.
        navigateTo(sessionWebOrigin != null ? sessionWebOrigin : currentWebOrigin, launchCode);
    }

    /**
     * Saves the code, the session origin (or "") and the current time, but only when there is a
     * code. A codeless launch leaves any earlier session untouched.
     */
    private void rememberSession() {
        if (TextUtils.isEmpty(launchCode) || prefs == null) return;
        prefs.edit()
            .putString(KEY_CODE, launchCode)
            .putString(KEY_SESSION_WEB, sessionWebOrigin != null ? sessionWebOrigin : "")
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply();
    }

    /**
     * Restores the saved code, and its origin when one was stored, only if the save is at most 30
     * minutes old. Saved at T, it is restored at T+29 min and skipped at T+31 min.
     */
    private void restoreSession() {
        if (prefs == null) return;
        long at = prefs.getLong(KEY_AT, 0);
        // The timestamp check comes first, so an old code is never read back.
        if (at <= 0 || System.currentTimeMillis() - at > SESSION_HOLD_MS) return;
        String code = prefs.getString(KEY_CODE, "");
        if (TextUtils.isEmpty(code)) return;
        launchCode = code;
        String web = prefs.getString(KEY_SESSION_WEB, "");
        // An empty stored origin leaves sessionWebOrigin as it was, so the console falls back to
        // the fetched or current origin.
        if (!TextUtils.isEmpty(web)) sessionWebOrigin = web;
    }

    /** 보관된 세션(코드, 웹 주소, 시각)을 지운다. */
    void forgetSession() {
        // Package-private, so other classes in the package can call it too; here confirmExit calls
        // it before closing. With nothing saved, the next launch without a code opens the bare
        // console.
        if (prefs == null) return;
        prefs.edit().remove(KEY_CODE).remove(KEY_SESSION_WEB).remove(KEY_AT).apply();
    }

    /**
     * 시스템 설정 쓰기 권한이 있으면 화면 꺼짐 시간 10분, 수동 밝기 최대로 설정한다.
     */
    private void applyPreparedDisplay() {
        try {
            // Without the write-settings permission every change is skipped silently. The catch
            // also swallows a SecurityException from any single write, which leaves the earlier
            // writes applied.
            if (!Settings.System.canWrite(this)) return;
            Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 10 * 60 * 1000);
            // Switches to manual mode, so an automatic brightness setting does not override the
            // value written next.
            Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // 255 is the top of the 0–255 Settings.System brightness range. The timeout above is
            // 600,000 ms.
            Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
        } catch (Throwable ignore) {}
    }

    /**
     * A null intent or any other pm_action value is not a wipe request.
     */
    private boolean wantsWipe(Intent intent) {
        return intent != null && "wipe".equals(intent.getStringExtra("pm_action"));
    }

    /**
     * 키오스크(adb shell)가 보냈고 Device Owner일 때만 공장 초기화를 시작한다. 시작하지 못하면 false를 돌려준다.
     * 보낸 쪽은 시스템이 넣는 리퍼러로 본다: 셸, 또는 리퍼러를 주지 않는 옛 버전의 am start.
     * 리퍼러 extra는 어느 앱이든 넣을 수 있으므로 그런 인텐트는 거절한다.
     */
    private boolean wipeNow() {
        // Requires device-owner status first. Without it, neither wipe call is attempted.
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null || !dpm.isDeviceOwnerApp(getPackageName())) return false;
        Uri ref = getIntent().hasExtra(Intent.EXTRA_REFERRER)
                || getIntent().hasExtra(Intent.EXTRA_REFERRER_NAME) ? Uri.EMPTY : getReferrer();
        // Accepts only a null referrer or one whose host is the shell package. Any other app
        // package returns false.
        if (ref != null && !"com.android.shell".equals(ref.getHost())) return false;
        try {
            // API 34 and up uses wipeDevice. Earlier releases use wipeData, with no flags either
            // way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                dpm.wipeDevice(0);
            } else {
                dpm.wipeData(0);
            }
            return true;
        } catch (Throwable t) {
            // If the first call throws, wipeData is tried once more. Only a second failure yields
            // false and the denial screen.
            try {
                dpm.wipeData(0);
                return true;
            } catch (Throwable ignore) {
                return false;
            }
        }
    }

    /**
     * Replaces the whole window with a centered message. No WebView was built on this path, so
     * this text is all the user sees.
     */
    private void showWipeDenied() {
        TextView view = new TextView(this);
        view.setText("공장 초기화를 시작하지 못했어요.\n"
            + "계정을 로그아웃한 뒤 키오스크에서 다시 초기화해 주세요.");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF111111);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int pad = dp(24);
        view.setPadding(pad, pad, pad, pad);
        // Reached from onNewIntent as well, where it replaces the console view.
        setContentView(view);
    }

    /**
     * Gives the bridge the battery and device values read from the most recent intent.
     */
    DeviceInfo.UsbBattery usbBattery() { return usbBattery; }

    /** 권한 상태 JSON (phone, location, audio, media) */
    String permissionPayload() {
        // Builds a four-key status object, e.g.
        // {"phone":"granted","location":"denied","audio":"granted","media":"granted"}. location
        // counts as granted when either fine or coarse location is held, and media reflects the
        // camera permission only.
        JSONObject p = new JSONObject();
        try {
            p.put("phone", state(Manifest.permission.READ_PHONE_STATE));
            p.put("location", (granted(Manifest.permission.ACCESS_FINE_LOCATION)
                    || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) ? "granted" : "denied");
            p.put("audio", state(Manifest.permission.RECORD_AUDIO));
            p.put("media", state(Manifest.permission.CAMERA));
        } catch (Throwable ignore) {}
        return p.toString();
    }

    /**
     * Reads the pm_battery_*, pm_imei*, pm_serial and pm_prepared extras into a fresh UsbBattery.
     * Each numeric value is kept only inside its range, and anything out of range or absent is
     * left at the field's initial value.
     */
    private void readUsbBattery(Intent intent) {
        // Replaced on every parse, so values from an earlier intent never carry over.
        usbBattery = new DeviceInfo.UsbBattery();
        if (intent == null) return;
        if (intent.hasExtra("pm_battery_level")) {
            int v = intent.getIntExtra("pm_battery_level", -1);
            // Level is a percentage, 0 to 100 inclusive. 101 or −1 is ignored.
            if (v >= 0 && v <= 100) usbBattery.level = v;
        }
        if (intent.hasExtra("pm_battery_health")) {
            int v = intent.getIntExtra("pm_battery_health", -1);
            // Health is accepted only from 50 to 100, so a reported 45 is dropped.
            if (v >= 50 && v <= 100) usbBattery.health = v;
        }
        if (intent.hasExtra("pm_battery_temp_x10")) {
            int v = intent.getIntExtra("pm_battery_temp_x10", Integer.MIN_VALUE);
            // The extra is in tenths. 365 becomes 36.5, and the strict bounds admit −199 to 899,
            // i.e. −19.9 to 89.9.
            if (v > -200 && v < 900) usbBattery.temp = v / 10.0;
        }
        if (intent.hasExtra("pm_battery_voltage")) {
            int v = intent.getIntExtra("pm_battery_voltage", -1);
            // Voltage is an integer from 1000 to 6000 inclusive. A value such as 4200 passes and
            // 500 is dropped.
            if (v >= 1000 && v <= 6000) usbBattery.voltage = v;
        }
        if (intent.hasExtra("pm_battery_cycle")) {
            int v = intent.getIntExtra("pm_battery_cycle", -1);
            // Cycle counts from 0 to 20000 are kept.
            if (v >= 0 && v <= 20000) usbBattery.cycle = v;
        }
        String status = intent.getStringExtra("pm_battery_status");
        if (status != null && !status.isEmpty()) usbBattery.status = status;
        String charging = intent.getStringExtra("pm_charging");
        if (charging != null && !charging.isEmpty()) usbBattery.charging = charging;
        // IMEI — 형식이나 Luhn checksum이 틀리면 빈 문자열.
        usbBattery.imei = cleanImei(intent.getStringExtra("pm_imei"));
        // Each slot is checked on its own, so a valid first IMEI and a bad second one give imei
        // set and imei2 "".
        usbBattery.imei2 = cleanImei(intent.getStringExtra("pm_imei2"));
        // 시리얼 — 영숫자 6~20자, "unknown"은 무시.
        String serial = intent.getStringExtra("pm_serial");
        // "unknown" is excluded by name because its seven letters would otherwise pass the 6–20
        // alphanumeric pattern.
        if (serial != null && serial.matches("[A-Za-z0-9]{6,20}")
                && !"unknown".equalsIgnoreCase(serial)) usbBattery.serial = serial;
        // pm_prepared=1이면 화면 설정을 적용한다.
        usbBattery.prepared = "1".equals(intent.getStringExtra("pm_prepared"));
    }

    /** IMEI 표준 형식(15자리) + Luhn checksum. 틀리면 빈 문자열로 거절한다. */
    static String cleanImei(String raw) {
        // A null input becomes "", never null, so callers can test it with isEmpty.
        if (raw == null) return "";
        // Strips every non-digit first, so "49-015420-323751-8" is read as 490154203237518.
        String digits = raw.replaceAll("\\D", "");
        // Anything other than exactly 15 digits after stripping is rejected.
        if (digits.length() != 15) return "";
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int n = digits.charAt(i) - '0';
            if (n < 0 || n > 9) return "";
            // Doubles every second digit from the left (indices 1, 3, …, 13) and subtracts 9 from
            // results above 9. For 490154203237518 the doubled digits add to 30 and the rest to
            // 30.
            if (i % 2 == 1) {
                n *= 2;
                if (n > 9) n -= 9;
            }
            sum += n;
        }
        // In that example the total is 60, and 60 % 10 == 0, so the digits are returned. A total
        // of 61 would return "".
        return sum % 10 == 0 ? digits : "";
    }

    /**
     * Sets launchCode, and possibly sessionWebOrigin, from an intent. pm_code and pm_web take
     * priority over anything in the intent's data URI.
     */
    private void parseIntent(Intent intent) {
        // Cleared up front, so a new intent without a code does not keep the previous one.
        launchCode = null;
        // Called before the null check, so a null intent still resets usbBattery to a fresh
        // object.
        readUsbBattery(intent);
        if (intent == null) return;

        // 핸드오버 extra: pm_code(접속 코드, 영숫자 4~12자), pm_web(믿는 웹 주소, 끝 슬래시 제거).
        String pmCode = intent.getStringExtra("pm_code");
        // pm_code must be 4 to 12 ASCII letters or digits. "AB12" passes, while "AB-12" or a
        // 13-character code is ignored.
        if (!TextUtils.isEmpty(pmCode) && pmCode.matches("[A-Za-z0-9]{4,12}")) {
            launchCode = pmCode;
        }
        String pmWeb = intent.getStringExtra("pm_web");
        if (!TextUtils.isEmpty(pmWeb) && trustedWeb(Uri.parse(pmWeb))) {
            sessionWebOrigin = pmWeb.replaceAll("/+$", "");
        }

        // 딥링크: cyterel://...?code=, 또는 http(s) 주소의 /c/<code> 또는 ?code= (웹 주소는 믿는 주소일 때만)
        Uri data = intent.getData();
        if (data == null) return;

        String scheme = data.getScheme();
        // A cyterel: link supplies a code only when pm_code did not.
        if ("cyterel".equals(scheme)) {
            if (TextUtils.isEmpty(launchCode)) launchCode = data.getQueryParameter("code");
        } else if ("https".equals(scheme) || "http".equals(scheme)) {
            // path 방식: /c/<code>
            List<String> segs = data.getPathSegments();
            // pm_code wins over any code in an http(s) link.
            if (TextUtils.isEmpty(launchCode)) {
                if (segs != null && segs.size() >= 2 && "c".equals(segs.get(0))) {
                    launchCode = segs.get(1);
                } else {
                    launchCode = data.getQueryParameter("code");
                }
            }
            // The link's origin is taken only when no pm_web was accepted and the link passes
            // trustedWeb. Because that check requires https, plain http links never set the
            // origin.
            if (TextUtils.isEmpty(sessionWebOrigin) && trustedWeb(data)) {
                sessionWebOrigin = scheme + "://" + data.getHost()
                        + (data.getPort() > 0 ? ":" + data.getPort() : "");
            }
        }
    }

    /** 브리지를 열어 줄 웹 주소: https이고 호스트가 app.example 또는 그 하위 도메인. */
    private static boolean trustedWeb(Uri u) {
        // The leading dot in ".app.example" means "x.app.example" passes while "otherapp.example"
        // does not. Any scheme but https fails.
        String host = u.getHost();
        return "https".equals(u.getScheme()) && host != null
                && (host.equals("app.example") || host.endsWith(".app.example"));
    }

    /* ===== 권한 핸들러 ===== */

    private boolean granted(String perm) {
        // A thin wrapper over checkSelfPermission for this app.
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    // WebRTC 카메라/마이크 권한 처리 — 런타임 권한을 확인한 뒤 WebView 요청을 승인.
    private void handleWebrtcPermission(final PermissionRequest request) {
        // Grants the WebView request straight away when every camera or microphone resource it
        // asks for is already covered by a runtime permission. Otherwise it stores the request and
        // asks only for the missing permissions.
        runOnUiThread(() -> {
            String[] reqs = request.getResources();
            boolean cam = false, aud = false;
            for (String rs : reqs) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(rs)) cam = true;
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(rs)) aud = true;
            }
            // A resource that was not requested counts as satisfied. So a request for audio only,
            // with RECORD_AUDIO held, is granted even without CAMERA.
            boolean camOk = !cam || granted(Manifest.permission.CAMERA);
            boolean audOk = !aud || granted(Manifest.permission.RECORD_AUDIO);
            if (camOk && audOk) {
                // Grants the exact resource list the page asked for, including any types besides
                // camera and microphone.
                request.grant(reqs);
                return;
            }
            // The pending request is finished in onRequestPermissionsResult under REQ_PERM_WEBRTC.
            pendingWebrtcRequest = request;
            List<String> need = new ArrayList<>();
            if (cam && !granted(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA);
            if (aud && !granted(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
            requestPermissions(need.toArray(new String[0]), REQ_PERM_WEBRTC);
        });
    }

    /**
     * Allows geolocation for the page origin when fine or coarse location is already held.
     * Otherwise it parks the callback and asks for both permissions.
     */
    private void handleGeoPermission(String origin, GeolocationPermissions.Callback cb) {
        runOnUiThread(() -> {
            if (granted(Manifest.permission.ACCESS_FINE_LOCATION)
                    || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // The third argument, false, means the WebView does not remember the answer, so
                // the next prompt comes back here.
                cb.invoke(origin , true, false);
                return;
            }
            // Kept for the REQ_PERM_GEO branch, which answers with the same origin.
            pendingGeoCallback = cb;
            pendingGeoOrigin = origin;
            requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQ_PERM_GEO);
        });
    }

    // 브리지에서 호출 → 디바이스 런타임 권한 일괄 요청.
    private static final int REQ_PERM_BRIDGE = 1001;
    /**
     * Request codes that onRequestPermissionsResult switches on. Each must stay distinct from the
     * others and from REQ_PERM_FILE_CAMERA.
     */
    private static final int REQ_PERM_WEBRTC = 1002;
    private static final int REQ_PERM_GEO = 1003;
    /**
     * Emits the permissions payload at once when everything is held. Otherwise it shows a single
     * system prompt for the whole set, and the result handler emits the payload whatever the user
     * chose.
     */
    void bridgeRequestPermissions() {
        runOnUiThread(() -> {
            // Uses the same check as runtimePermissionsGranted, so this list and that method must
            // change together.
            if (runtimePermissionsGranted()) {
                emit("permissions", permissionPayload());
                return;
            }
            List<String> need = new ArrayList<>();
            need.add(Manifest.permission.READ_PHONE_STATE);
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            need.add(Manifest.permission.RECORD_AUDIO);
            need.add(Manifest.permission.CAMERA);
            // On Android 13+, image reading and notifications replace the old storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                need.add(Manifest.permission.READ_MEDIA_IMAGES);
                need.add(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                need.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            requestPermissions(need.toArray(new String[0]), REQ_PERM_BRIDGE);
        });
    }

    /**
     * Sends each permission result to its waiting flow by request code. Every branch re-reads the
     * current grants with checkSelfPermission rather than trusting the grantResults array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_PERM_BRIDGE:
                // Sent even when the user denied some permissions, so the page always gets one
                // reply per request.
                emit("permissions", permissionPayload());
                break;
            case REQ_PERM_WEBRTC: {
                if (pendingWebrtcRequest != null) {
                    PermissionRequest pr = pendingWebrtcRequest;
                    // Cleared before granting or denying, so the request is answered only once.
                    pendingWebrtcRequest = null;
                    boolean ok = true;
                    // Denies the whole request if any requested camera or microphone resource
                    // still lacks its permission.
                    for (String rs : pr.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(rs)
                                && !granted(Manifest.permission.CAMERA)) ok = false;
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(rs)
                                && !granted(Manifest.permission.RECORD_AUDIO)) ok = false;
                    }
                    if (ok) pr.grant(pr.getResources()); else pr.deny();
                }
                break;
            }
            case REQ_PERM_GEO: {
                if (pendingGeoCallback != null) {
                    boolean granted = granted(Manifest.permission.ACCESS_FINE_LOCATION)
                            || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
                    // Answers false when both location permissions are still denied. That tells
                    // the page the lookup was refused.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                }
                break;
            }
            case REQ_PERM_FILE_CAMERA: {
                // The chooser opens even after a denial, then without the camera option.
                launchChooser(granted(Manifest.permission.CAMERA));
                break;
            }
        }
    }

    /**
     * 브리지가 요청하는 런타임 권한이 모두 허용됐는지 검사한다.
     */
    private boolean runtimePermissionsGranted() {
        // Checks the same set that bridgeRequestPermissions asks for, with either location
        // permission enough.
        if (!granted(Manifest.permission.READ_PHONE_STATE)) return false;
        if (!(granted(Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(Manifest.permission.ACCESS_COARSE_LOCATION))) return false;
        if (!granted(Manifest.permission.RECORD_AUDIO)) return false;
        if (!granted(Manifest.permission.CAMERA)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return granted(Manifest.permission.READ_MEDIA_IMAGES)
                    && granted(Manifest.permission.POST_NOTIFICATIONS);
        }
        return granted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Gives the "granted"/"denied" strings used in permissionPayload.
     */
    private String state(String perm) { return granted(perm) ? "granted" : "denied"; }

    /* ===== 파일 업로드 (input type=file) ===== */

    /**
     * WebView <input type="file"> 클릭 처리.
     *  - 갤러리(PICK_IMAGES / GET_CONTENT) + 카메라 동시 표시
     *  - 카메라가 있고 권한이 없으면 먼저 권한을 요청
     */
    private boolean openFileChooser(ValueCallback<Uri[]> cb,
                                     WebChromeClient.FileChooserParams params) {
        // A callback left from an earlier chooser gets null before being replaced, so that earlier
        // input is closed out.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = cb;
        // Null params count as single-file mode.
        pendingChooserMultiple = params != null
                && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

        // Devices without any camera skip both the permission prompt and the camera option.
        boolean hadCameraFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        // 카메라 권한은 미리 받아두면 카메라 인텐트에서 즉시 촬영 가능
        boolean needCam = hadCameraFeature && !granted(Manifest.permission.CAMERA);
        if (needCam) {
            requestPermissions(new String[]{ Manifest.permission.CAMERA },
                    REQ_PERM_FILE_CAMERA);
            // The chooser is launched from onRequestPermissionsResult under REQ_PERM_FILE_CAMERA.
            return true;  // 권한 결과 후 launch
        }
        launchChooser(hadCameraFeature && granted(Manifest.permission.CAMERA));
        return true;
    }

    /**
     * Opens a chooser for images. The gallery is the main intent, and the camera capture intent is
     * offered next to it only when allowCamera is true and a capture URI could be made.
     */
    @SuppressWarnings("deprecation")
    private void launchChooser(boolean allowCamera) {
        Intent galleryIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ — 시스템 사진 피커(권한 불필요)
            galleryIntent = new Intent(android.provider.MediaStore.ACTION_PICK_IMAGES);
            if (pendingChooserMultiple) {
                // The system photo picker caps a multi-select at 10 images here.
                galleryIntent.putExtra(android.provider.MediaStore.EXTRA_PICK_IMAGES_MAX, 10);
            }
        } else {
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");   // 사진만
            if (pendingChooserMultiple) {
                galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }

        Intent cameraIntent = null;
        if (allowCamera) {
            try {
                // Overwrites any earlier capture URI. onActivityResult clears it after each
                // result.
                cameraOutputUri = createCaptureUri();
                if (cameraOutputUri != null) {
                    cameraIntent = new Intent(
                            android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                            cameraOutputUri);
                    // Lets the camera app write into the FileProvider URI that this app owns.
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } catch (Throwable ignore) {
                cameraIntent = null;
            }
        }

        // The chooser title comes from resources.
        Intent chooser = Intent.createChooser(galleryIntent,
                getString(R.string.chooser_title));
        if (cameraIntent != null) {
            // Listing the camera intent as an initial intent puts it in the chooser next to the
            // gallery apps.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cameraIntent });
        }
        try {
            startActivityForResult(chooser, REQ_FILE_CHOOSER);
        } catch (Throwable t) {
            // If the chooser cannot start, the page's file input is answered with null, so it does
            // not stay waiting.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    /**
     * Gives a FileProvider URI for cache/captures/cap_<millis>.jpg. The file itself is not created
     * here; the camera app writes it.
     */
    private Uri createCaptureUri() throws Exception {
        File dir = new File(getCacheDir(), "captures");
        // mkdirs failing is not checked here. A bad path makes getUriForFile throw, and
        // launchChooser's catch then drops the camera option.
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir,
                "cap_" + System.currentTimeMillis() + ".jpg");
        // The authority is the package name plus ".fileprovider".
        return FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", f);
    }

    /**
     * Finishes the two activity-result flows: the file chooser, and screen-capture consent for
     * IMEI reading.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FILE_CHOOSER) {
            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                // A camera capture usually returns no data and no ClipData, so the pre-made output
                // URI is used. A gallery cancel with RESULT_OK and no capture URI gives null.
                if (data == null || (data.getData() == null && data.getClipData() == null)) {
                    if (cameraOutputUri != null) result = new Uri[]{ cameraOutputUri };
                } else if (data.getClipData() != null) {
                    // A multi-select result comes back as ClipData. Three picked images give a
                    // three-element array.
                    int n = data.getClipData().getItemCount();
                    List<Uri> list = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        list.add(data.getClipData().getItemAt(i).getUri());
                    }
                    result = list.toArray(new Uri[0]);
                } else if (data.getData() != null) {
                    result = new Uri[]{ data.getData() };
                }
            }
            // Answered exactly once, with null on cancel, and then dropped.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
            // Cleared so a later gallery result with empty data cannot pick up a stale capture
            // URI.
            cameraOutputUri = null;
        } else if (requestCode == REQ_MEDIA_PROJECTION) {
            // Only an approved capture, with its data intent, starts the service. A refusal is
            // reported to the page as error "denied".
            if (resultCode == RESULT_OK && data != null) {
                startImeiCaptureService(resultCode, data);
            } else {
                emitImei(null, null, null, null, "denied");
            }
        }
    }

    /* ===== IMEI 읽기 (브리지) ===== */

    /** 기기 정보는 '인텐트 extra → API → 화면 캡처 OCR' 순으로 얻는다. */
    void startReadImei() {
        // Tries three sources for the device's IMEIs and serial, in order. Intent extras win
        // outright; the telephony API is used below Android 10 with the phone permission;
        // otherwise screen-capture consent leads to the capture service. Every path ends in one
        // emitImei call.
        runOnUiThread(() -> {
            // 1) 인텐트 extra로 받은 IMEI가 있으면 그대로 사용.
            DeviceInfo.UsbBattery ub = usbBattery;
            // Values from the intent extras are reported with source "API", the same label as a
            // telephony read.
            if (ub != null && !TextUtils.isEmpty(ub.imei)) {
                emitImei(ub.imei, ub.imei2, ub.serial, "API", null);
                return;
            }
            // 2) API: Android 10 미만이고 전화 상태 권한이 있을 때만.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && granted(Manifest.permission.READ_PHONE_STATE)) {
                try {
                    // Used only below API 29, and only with READ_PHONE_STATE held.
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String sim1 = null, sim2 = null, serial = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        sim1 = tm.getImei(0);
                        // The second slot is read separately, so a single-SIM device that throws
                        // on slot 1 still reports slot 0.
                        try { sim2 = tm.getImei(1); } catch (Throwable ig) {}
                        try { serial = Build.getSerial(); } catch (Throwable ig) {}
                    } else {
                        sim1 = tm.getDeviceId();
                        serial = Build.SERIAL;
                    }
                    // Raw telephony values are emitted without the cleanImei check.
                    emitImei(sim1, sim2, serial, "API", null);
                    return;
                } catch (Throwable t) {
                    emitImei(null, null, null, null, t.getMessage());
                    return;
                }
            }
            // 3) OCR: 화면 캡처 권한을 받아 캡처 서비스에서 읽는다.
            try {
                // The listener is set before the consent screen opens, so the service can report
                // back. Results hop to the UI thread, and the source is "OCR" only when no error
                // came back.
                ImeiCaptureService.setListener((sim1, sim2, serial, error) ->
                        runOnUiThread(() -> emitImei(sim1, sim2, serial,
                                error == null ? "OCR" : null, error)));
                MediaProjectionManager mpm = (MediaProjectionManager)
                        getSystemService(MEDIA_PROJECTION_SERVICE);
                // The consent screen's result comes back to onActivityResult as
                // REQ_MEDIA_PROJECTION.
                startActivityForResult(mpm.createScreenCaptureIntent(), REQ_MEDIA_PROJECTION);
            } catch (Throwable t) {
                emitImei(null, null, null, null, t.getMessage());
            }
        });
    }

    /**
     * Hands the consent result code and data intent to ImeiCaptureService as extras. It uses a
     * foreground start on Android 8+, and a failure to start becomes an error event.
     */
    private void startImeiCaptureService(int resultCode, Intent data) {
        try {
            Intent svc = new Intent(this, ImeiCaptureService.class)
                    .putExtra("resultCode", resultCode)
                    .putExtra("data", data);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
        } catch (Throwable t) {
            emitImei(null, null, null, null, t.getMessage());
        }
    }

    /**
     * Sends an "imei" event that holds only non-null fields. For example, emitImei(null, null,
     * null, null, "denied") sends {"error":"denied"}.
     */
    private void emitImei(String sim1, String sim2, String serial, String source, String error) {
        JSONObject p = new JSONObject();
        try {
            if (sim1 != null) p.put("imei", sim1);
            if (sim2 != null) p.put("imei2", sim2);
            if (serial != null) p.put("serialNo", serial);
            if (source != null) p.put("source", source);
            if (error != null) p.put("error", error);
        } catch (Throwable ignore) {}
        // The payload is passed as a JSON string, which the page must parse.
        emit("imei", p.toString());
    }

    /** 전화 앱의 다이얼 화면을 번호가 입력된 채로 연다. */
    void openDialer(String number) {
        // Treats a null number as empty, so the dialer opens blank.
        runOnUiThread(() -> {
            try {
                // Uri.encode keeps # from ending the tel: URI, so "*#06#" becomes "tel:*%2306%23".
                Intent i = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + Uri.encode(number == null ? "" : number)));
                // NEW_TASK starts the dialer as its own task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Throwable ignore) {}
        });
    }

    /** 요청한 시스템 설정 화면을 연다. 실패하면 기본 설정 화면. */
    void openSettings(String target) {
        // Maps a target keyword to a Settings action. An unknown or null keyword opens the main
        // settings screen, and so does a failed start.
        runOnUiThread(() -> {
            String action;
            Uri data = null;
            // A null target is read as "", which falls to the default case.
            switch (target == null ? "" : target) {
                case "app":
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                    // "app" opens this app's own details page, addressed by a package: URI.
                    data = Uri.fromParts("package", getPackageName(), null);
                    break;
                case "reset":
                    action = Settings.ACTION_PRIVACY_SETTINGS;
                    break;
                case "display":
                    action = Settings.ACTION_DISPLAY_SETTINGS;
                    break;
                case "wireless":
                    action = Settings.ACTION_WIRELESS_SETTINGS;
                    break;
                case "security":
                    action = Settings.ACTION_SECURITY_SETTINGS;
                    break;
                case "accounts":
                    action = Settings.ACTION_SYNC_SETTINGS;
                    break;
                default:
                    action = Settings.ACTION_SETTINGS;
            }
            Intent i = new Intent(action);
            if (data != null) i.setData(data);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (Throwable t) {
                // Falls back to the main settings screen if the specific screen cannot be started.
                // A second failure is ignored.
                try { startActivity(new Intent(Settings.ACTION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (Throwable ignore) {}
            }
        });
    }

    /** 시스템 바 숨김/표시 (몰입 모드). */
    void setImmersiveFromBridge(boolean hide) {
        // Posts to the UI thread before touching window insets.
        runOnUiThread(() -> applyImmersive(hide));
    }

    /**
     * Hides or shows the status and navigation bars together.
     */
    private void applyImmersive(boolean hide) {
        WindowInsetsControllerCompat ctrl =
            WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        if (ctrl == null) return;
        // While hidden, a swipe reveals the bars for a moment without leaving immersive mode.
        ctrl.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (hide) ctrl.hide(WindowInsetsCompat.Type.systemBars());
        else      ctrl.show(WindowInsetsCompat.Type.systemBars());
    }

    /** 볼륨 키 감시 start/stop */
    void setWatchKeys(boolean on) {
        // A plain field write read by dispatchKeyEvent. No thread hop is needed for it.
        watchKeys = on;
    }

    /** 키워치가 켜진 동안만, 볼륨 업/다운을 이벤트로 전송하고 소비한다 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While watching, volume-up and volume-down are taken away from the system entirely. Other
        // keys, and all keys when not watching, go through normally.
        if (watchKeys) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Only key-down sends an event, so one press gives one "key" event. Holding the
                // key sends one per auto-repeat, since repeats also arrive as ACTION_DOWN.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    emit("key", JSONObject.quote(
                        code == KeyEvent.KEYCODE_VOLUME_UP ? "VOLUME_UP" : "VOLUME_DOWN"));
                }
                return true;  // 시스템 볼륨 UI 막기
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 뒤로가기. 페이지의 window.__pmBack()이 true를 돌려주면 페이지가 처리한 것이고,
     * 아니면 종료 확인창을 띄운다.
     */
    @Override
    public void onBackPressed() {
        // Without a WebView, as on the wipe path, Back goes straight to the exit dialog.
        if (webView == null) { confirmExit(); return; }
        webView.evaluateJavascript(
            "(function(){try{return !!(window.__pmBack&&window.__pmBack())}catch(e){return false}})()",
            r -> {
                // The script result is the JSON text "true" only when __pmBack returned a truthy
                // value. A missing hook, a thrown error or false all open the exit dialog.
                if (!"true".equals(r)) confirmExit();
            });
    }

    /** 확인 후 세션을 비우고 앱을 완전히 종료 */
    private void confirmExit() {
        // Shows a confirm dialog. Cancel just closes it.
        new AlertDialog.Builder(this)
            .setTitle(R.string.exit_confirm_title)
            .setMessage(R.string.exit_confirm_message)
            .setPositiveButton(R.string.exit_confirm_ok, (d, w) -> {
                forgetSession();
                // Finishes the activity and removes its task from recents.
                finishAndRemoveTask();
            })
            .setNegativeButton(R.string.exit_confirm_cancel, null)
            .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the activity's resume and pause on to the WebView.
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Removes the bridge before destroying the WebView, then nulls it. Posted work in
            // resolveAndLoad and emit checks for null and skips the load.
            webView.removeJavascriptInterface("PMConnector");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * The suffix added to the user agent as PMConnector/<version>.
     */
    String versionName() {
        return BuildConfig.VERSION_NAME;
    }

    /* ===== 브리지 이벤트 디스패치 (네이티브 → JS) ===== */

    /** WebView 브리지로 이벤트 전달 (페이로드는 이미 직렬화된 JSON 문자열, detail). */
    void emit(String type, String jsonDetail) {
        // Quotes both arguments as JS string literals. emit("key", "\"VOLUME_UP\"") runs
        // window.__pmBridge && window.__pmBridge("key","\"VOLUME_UP\""), and nothing happens when
        // the page has not defined __pmBridge.
        final String script =
            "window.__pmBridge && window.__pmBridge("
            + JSONObject.quote(type) + ","
            + JSONObject.quote(jsonDetail) + ")";
        runOnUiThread(() -> {
            // Events sent after onDestroy are dropped.
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds: at density 2.75, dp(24) = 66 and dp(8) = 22.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
