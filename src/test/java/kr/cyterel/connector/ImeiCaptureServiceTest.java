package kr.cyterel.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Reading the IMEI from the kiosk extras, or through a screen capture and OCR. */
@RunWith(RobolectricTestRunner.class)
public class ImeiCaptureServiceTest {

    private static JSONObject imeiEvent(MainActivity a) throws Exception {
        JSONArray event = Launch.lastEvent(a);
        assertEquals("imei", event.getString(0));
        return new JSONObject(event.getString(1));
    }

    private static ShadowActivity.IntentForResult askCapture(MainActivity a) {
        PMBridgeTest.bridge(a).readImei();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        // The activity starts the capture grant with request code 2001.
        assertEquals(2001, capture.requestCode);
        return capture;
    }

    @Test
    public void kioskExtrasAnswerWithoutACapture() throws Exception {
        // Valid kiosk extras answer with source "API", with no capture request.
        MainActivity a = Launch.open(Launch.intent()
                .putExtra("pm_imei", "490154203237518").putExtra("pm_serial", "R58N12ABCDE"));
        PMBridgeTest.bridge(a).readImei();
        JSONObject imei = imeiEvent(a);
        assertEquals("490154203237518", imei.getString("imei"));
        assertEquals("R58N12ABCDE", imei.getString("serialNo"));
        assertEquals("API", imei.getString("source"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void aGrantedCaptureStartsTheServiceWhichAnswersWhenTheGrantHoldsNoProjection() throws Exception {
        MainActivity a = Launch.open(Launch.intent());
        ShadowActivity.IntentForResult capture = askCapture(a);
        // Under Robolectric this grant yields no projection, so the service takes its "no
        // projection" path.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(a).getNextStartedService();
        assertEquals(ImeiCaptureService.class.getName(), start.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("resultCode", 0));
        assertTrue(start.getParcelableExtra("data") instanceof Intent);

        ImeiCaptureService service = Robolectric.buildService(ImeiCaptureService.class, start)
                .create().startCommand(0, 1).get();
        // The service went to the foreground before answering, then stopped the foreground and
        // itself.
        assertEquals(2001, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        JSONObject imei = imeiEvent(a);
        assertTrue(imei.has("error"));
        assertFalse(imei.has("source"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRefusedCaptureAnswersDenied() throws Exception {
        MainActivity a = Launch.open(Launch.intent());
        shadowOf(a).receiveResult(askCapture(a).intent, Activity.RESULT_CANCELED, null);
        assertEquals("denied", imeiEvent(a).getString("error"));
        // A refused grant never starts the service.
        assertNull(shadowOf(a).getNextStartedService());
    }

    @Test
    public void recognisedTextGivesLuhnValidImeisAndTheSerial() {
        // "/01" leaves a 15-digit run that is still matched. The repeat is skipped. ...519 fails
        // the check digit. The 16-digit barcode does not match at all.
        assertArrayEquals(new String[]{ "490154203237518", "356938035643809", "R58N12ABCDE" },
                ImeiCaptureService.parseText("IMEI (슬롯1)\n490154203237518/01\n490154203237518\n"
                        + "IMEI (슬롯2) 490154203237519\n356938035643809\nS/N: R58N12ABCDE\n바코드 1234567890123456"));
        // The serial may be on the next line, because \s* also takes the newline.
        assertArrayEquals(new String[]{ null, null, "R58N12ABCDE" },
                ImeiCaptureService.parseText("Serial number\nR58N12ABCDE"));
    }
}
