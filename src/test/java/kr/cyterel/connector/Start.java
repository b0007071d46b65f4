package kr.cyterel.connector;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric is the host in place of a phone: launches the real
 * MainActivity the way the kiosk's `adb shell am start` does and prints the URL its WebView opened.
 * Not a test (surefire runs it only when named): mvn -q test -Dtest=Start -Des.pm_code=ABCD1234
 * System properties: es.NAME=value is a string extra, ei.NAME=value an int extra, data=URI the data.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Each es.* or ei.* property becomes an extra named by the text after the prefix. A
     * non-numeric ei.* value throws NumberFormatException and stops the run.
     */
    @Test
    public void start() {
        Intent intent = Launch.intent();
        for (String name : System.getProperties().stringPropertyNames()) {
            String value = System.getProperty(name);
            if (name.startsWith("es.")) intent.putExtra(name.substring(3), value);
            if (name.startsWith("ei.")) intent.putExtra(name.substring(3), Integer.parseInt(value));
        }
        String data = System.getProperty("data");
        if (data != null) intent.setData(Uri.parse(data));
        // Waits until the WebView has a URL, then prints it.
        System.out.println(Launch.awaitUrl(Launch.controller(intent).get()));
    }
}
