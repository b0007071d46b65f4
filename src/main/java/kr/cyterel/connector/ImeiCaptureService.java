package kr.cyterel.connector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 화면 캡처 OCR로 IMEI를 읽는 포그라운드 서비스 (Android 10 이상은 API로 IMEI를 읽을 수 없다).
 *  - MainActivity가 화면 캡처 권한을 받아 resultCode, data extra로 시작한다.
 *  - 화면을 ImageReader로 미러링하고, 프레임을 하나씩 ML Kit 텍스트 인식으로 읽는다.
 *  - IMEI를 읽거나 캡처가 끝나면 리스너에 한 번 응답하고 스스로 종료한다.
 */
public class ImeiCaptureService extends Service {

    /** 결과 콜백 — error가 null이면 성공. */
    interface Listener {
        /**
         * Success always carries sim1; sim2 and serial may still be null. Every failure from this
         * service passes null for all three values.
         */
        void onResult(String sim1, String sim2, String serial, String error);
    }

    private static final String CHANNEL = "imei_capture";
    private static final int NOTIFICATION_ID = 2001;
    // 앞뒤가 숫자가 아닌 15자리 숫자
    private static final Pattern IMEI = Pattern.compile("(?<!\\d)\\d{15}(?!\\d)");
    // S/N, Serial (No./Number), 일련번호 라벨 뒤의 영숫자 6~20자
    private static final Pattern SERIAL = Pattern.compile(
        "(?i)(?:S/N|Serial(?:\\s*(?:No\\.?|Number))?|일련번호)\\s*[:.]?\\s*([A-Za-z0-9]{6,20})(?![A-Za-z0-9])");

    /**
     * This is static so the activity can set it before the service instance exists. finish()
     * clears it, so each setListener call gets at most one answer.
     */
    private static Listener listener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private TextRecognizer recognizer;
    /**
     * busy allows only one OCR pass at a time. Once done is set, readFrame and finish do nothing.
     * Both flags are touched only on the main thread, because the reader and the task listeners
     * run there.
     */
    private boolean busy;
    private boolean done;

    static void setListener(Listener l) {
        listener = l;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A media projection may only be obtained while this service is in the foreground, so this
        // must run before getMediaProjection.
        goForeground();
        try {
            MediaProjectionManager mpm = (MediaProjectionManager)
                    getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent data = intent.getParcelableExtra("data");
            // A missing "data" extra leaves the projection null, and the caller gets "no
            // projection" instead of an exception.
            projection = data == null ? null
                    : mpm.getMediaProjection(intent.getIntExtra("resultCode", 0), data);
            if (projection == null) {
                finish(null, null, null, "no projection");
            } else {
                startCapture();
            }
        } catch (Throwable t) {
            // Any failure still answers the listener and stops the service, so the caller is never
            // left waiting.
            finish(null, null, null, t.toString());
        }
        // A killed service is not restarted, since a restart would have no capture grant.
        return START_NOT_STICKY;
    }

    private void goForeground() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating the same channel id on every start only updates the existing channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "IMEI 읽기",
                    NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        Notification n = b.setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("IMEI를 읽고 있어요")
                .setContentText("IMEI 화면(*#06#)을 띄워 주세요.")
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The service type argument exists only from Q onward.
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }

    private void startCapture() {
        // Android 14부터 캡처 전에 콜백 등록이 필요하다.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                finish(null, null, null, "stopped");
            }
        }, handler);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // maxImages 2 lets acquireLatestImage drop a stale frame instead of handing back the
        // oldest one.
        reader = ImageReader.newInstance(dm.widthPixels, dm.heightPixels, PixelFormat.RGBA_8888, 2);
        // Frames are delivered on the main-looper handler, which keeps busy and done
        // single-threaded.
        reader.setOnImageAvailableListener(r -> readFrame(), handler);
        // This mirrors the real screen size into the reader, so a frame has the same pixels the
        // user sees.
        display = projection.createVirtualDisplay("imei-capture", dm.widthPixels, dm.heightPixels,
                dm.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, handler);
    }

    /** 최신 프레임 하나를 OCR한다. 인식 중에 온 프레임은 끝난 뒤 최신 것만 읽는다. */
    private void readFrame() {
        // reader is null after finish. Frames that arrive during recognition are picked up by the
        // readFrame call in the complete listener.
        if (busy || done || reader == null) return;
        Image image = reader.acquireLatestImage();
        // The latest image may already have been taken, so there may be nothing to read.
        if (image == null) return;
        busy = true;
        Bitmap bmp;
        try {
            // RGBA_8888 has a single plane. Example: width 1080, rowStride 4352, pixelStride 4
            // gives a 1088-pixel-wide bitmap, which is then cropped back to 1080.
            Image.Plane plane = image.getPlanes()[0];
            // 행 끝 패딩(rowStride)까지 담은 뒤 실제 크기로 자른다.
            bmp = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(plane.getBuffer());
            bmp = Bitmap.createBitmap(bmp, 0, 0, image.getWidth(), image.getHeight());
        } finally {
            // Closing returns the buffer to the reader. The bitmap holds its own pixels.
            image.close();
        }
        recognizer.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener(text -> {
                    String[] found = parseText(text.getText());
                    // Only a found IMEI ends the capture. A serial alone keeps frames coming.
                    if (found[0] != null) finish(found[0], found[1], found[2], null);
                })
                .addOnCompleteListener(task -> {
                    // This runs after success and after failure alike, so a failed recognition
                    // just moves on to the next frame.
                    busy = false;
                    readFrame();
                });
    }

    /**
     * 인식된 글자에서 {sim1, sim2, serial}을 찾는다. 없으면 null.
     * IMEI는 MainActivity.cleanImei와 같이 15자리 + Luhn checksum.
     */
    static String[] parseText(String text) {
        // This keeps the first two distinct IMEIs that cleanImei accepts. Repeats and any third
        // IMEI are ignored.
        String sim1 = null, sim2 = null, serial = null;
        Matcher m = IMEI.matcher(text);
        while (m.find()) {
            String imei = MainActivity.cleanImei(m.group());
            if (imei.isEmpty()) continue;
            if (sim1 == null) sim1 = imei;
            else if (sim2 == null && !imei.equals(sim1)) sim2 = imei;
        }
        Matcher s = SERIAL.matcher(text);
        // Only the first labelled serial is used.
        if (s.find()) serial = s.group(1);
        return new String[]{ sim1, sim2, serial };
    }

    /** 리스너에 한 번만 응답하고, 리더/가상 디스플레이/프로젝션을 놓고 종료한다. */
    @SuppressWarnings("deprecation")
    private void finish(String sim1, String sim2, String serial, String error) {
        if (done) return;
        done = true;
        // The listener is taken and cleared before it is called, so it cannot be answered twice.
        Listener l = listener;
        listener = null;
        if (l != null) l.onResult(sim1, sim2, serial, error);
        if (display != null) display.release();
        if (reader != null) reader.close();
        if (recognizer != null) recognizer.close();
        // stop()은 onStop 콜백을 부르지만 done이라 다시 응답하지 않는다.
        if (projection != null) projection.stop();
        display = null;
        reader = null;
        recognizer = null;
        projection = null;
        // This removes the notification as well.
        stopForeground(true);
        stopSelf();
    }
}
