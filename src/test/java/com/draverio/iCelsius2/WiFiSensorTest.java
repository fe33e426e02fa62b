/*
 * Robolectric tests of the app with WiFi sensors played by host.WifiSensor, which broadcasts live
 * packets and keeps stored readings in its flash. The live tests cover dashboard texts and icons,
 * one handling per packet after a pause and resume, and no listening after destroy. The
 * stored-data tests launch the app and wait for its "Report generated" toast. They take the PDF
 * path from that toast and read the report back with iText, checking the probe id, the rows and an
 * image. The last test blocks the report folder and expects a failure toast, and each sensor is
 * closed by try-with-resources.
 */
package com.draverio.iCelsius2;

import android.app.Instrumentation;
import android.os.Environment;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draverio.iCelsius2.dataModel.ICelsiusWirelessModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Helper;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import host.AppHost;
import host.WifiSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WiFiSensorTest {
    @Test
    public void liveReadingsReachTheDashboard() throws Exception {
        try (WifiSensor sensor = new WifiSensor(1234567L, WifiSensor.HUMIDITY)) {
            sensor.value1 = 21.3;
            sensor.value2 = 55.5;
            sensor.batteryMillivolts = 3450;
            MainActivity activity = AppHost.launch();
            // The battery icon being set marks the first packet as handled, and the extra second
            // lets the remaining texts fill in.
            assertTrue(AppHost.until(() -> AppHost.imageName(activity, R.id.dashboard_batteryIcon) != null));
            AppHost.idle(1000);
            assertEquals("[ICelsius WiFi 1234567, 21.3, ℃, 55.5, %, Start Recording]", AppHost.texts(activity).toString());
            // 3450 mV is expected to show as the half battery icon.
            assertEquals("ic_battery_half", AppHost.imageName(activity, R.id.dashboard_batteryIcon));
            assertEquals("ic_wifi", AppHost.imageName(activity, R.id.dashboard_connectionIcon));
            assertEquals(100f, activity.getDeviceInList(sensor.mac, ConnectionType.WIFI).getAlarmDataModel().getProbe2UpperLimit(), 0f);
        }
    }

    @Test
    public void aResumedActivityHandlesEachPacketOnce() throws Exception {
        try (WifiSensor sensor = new WifiSensor(1234567L, WifiSensor.SINGLE)) {
            sensor.settings.put("ChangeSampling", "3600");
            MainActivity activity = AppHost.launch();
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(activity);
            // If a listener from before the pause and a new one both handled packets, each
            // broadcast would be stored twice and the final count would be 2.
            instrumentation.callActivityOnResume(activity);
            AppHost.idle(1500);
            // Looper time and then real time let listening resume before the first broadcast.
            Thread.sleep(500);
            sensor.broadcast();
            assertTrue(AppHost.until(() -> activity.getDeviceInList(sensor.mac, ConnectionType.WIFI) != null));
            activity.getDeviceInList(sensor.mac, ConnectionType.WIFI).startRecording();
            // The recording just started is the first in the database, and each handled packet
            // adds one row to it.
            int recording = Helper.db.getAllRecordings().get(0).getRecordingId();
            sensor.broadcast();
            assertTrue(AppHost.until(() -> Helper.db.getAllRecordingData(recording).size() > 0));
            // Half a second more lets a duplicate handling land before exactly one row is
            // required.
            Thread.sleep(500);
            AppHost.idle(100);
            assertEquals(1, Helper.db.getAllRecordingData(recording).size());
        }
    }

    @Test
    public void aDestroyedActivityStopsListening() throws Exception {
        try (WifiSensor sensor = new WifiSensor(1234567L, WifiSensor.SINGLE)) {
            MainActivity activity = AppHost.launch();
            assertTrue(AppHost.until(() -> activity.getDeviceInList(sensor.mac, ConnectionType.WIFI) != null));
            // The model is kept from before destruction, so its reading can still be checked
            // afterwards.
            ICelsiusWirelessModel model = (ICelsiusWirelessModel) activity.getDeviceInList(sensor.mac, ConnectionType.WIFI);
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            sensor.value1 = 30.5;
            for (int i = 0; i < 3; i++) {
                Thread.sleep(1000);
                AppHost.idle(1000);
            }
            // 24.5 is the reading the sensor sent before destruction, since value1 was not set
            // earlier in this test.
            assertEquals(24.5f, model.getTemperature1(), 0f);
        }
    }

    @Test
    public void storedReadingsAreDownloadedIntoThePdfReport() throws Exception {
        // 3000123456 is above the int maximum of 2147483647, so the report must print the full id.
        try (WifiSensor sensor = new WifiSensor(3000123456L, WifiSensor.DUAL)) {
            // The time is rounded down to a whole minute and then moved an hour back, for example
            // 7290 → 7260 → 3660.
            long time = WifiSensor.clock() / 60 * 60 - 3600;
            sensor.store(time, 21.5, 30.2);
            sensor.store(time + 600, -5.5, 99.9);
            PdfReader reader = report(sensor);
            String text = PdfTextExtractor.getTextFromPage(reader, 1);
            assertTrue(text, text.contains("Probe ID 3000123456"));
            // For this dual sensor each row holds the two values followed by two dashes.
            assertRow(text, time, "21.5 30.2 - -");
            assertRow(text, time + 600, "-5.5 99.9 - -");
            PdfDictionary images = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            // The first XObject on page 1 must be an image.
            assertEquals(PdfName.IMAGE, images.getAsStream(images.getKeys().iterator().next()).getAsName(PdfName.SUBTYPE));
        }
    }

    @Test
    public void recordsDecodeAcrossPacketsWithTheirFourthBytes() throws Exception {
        // 0xFE000102 is 4261413122; its top byte is set, so it is negative as an int.
        try (WifiSensor sensor = new WifiSensor(0xFE000102L, WifiSensor.HUMIDITY)) {
            long time = WifiSensor.clock() / 60 * 60 - 7200;
            // 70 readings a minute apart, starting two hours back, run from 20.0 to 26.9 and from
            // 40.0 to 46.9 in steps of 0.1.
            for (int i = 0; i < 70; i++) sensor.store(time + 60 * i, 20 + i / 10.0, 40 + i / 10.0);
            PdfReader reader = report(sensor);
            // 70 rows spill onto page 2, so the text of both pages is joined.
            String text = PdfTextExtractor.getTextFromPage(reader, 1) + PdfTextExtractor.getTextFromPage(reader, 2);
            // Splitting on a newline followed by a date counts the rows: 70 rows give 71 pieces.
            assertEquals(70, text.split("\n\\d{4}-\\d\\d-\\d\\d ").length - 1);
            assertTrue(text, text.contains("Probe ID " + 0xFE000102L));
            assertRow(text, time, "20.0 - 40.0 -");
            // Last reading, i = 69: 20 + 6.9 = 26.9 and 40 + 6.9 = 46.9.
            assertRow(text, time + 60 * 69, "26.9 - 46.9 -");
        }
    }

    @Test
    public void reportThatCannotBeWrittenIsNotClaimed() throws Exception {
        // Storage where the reports folder cannot be made: a file holds its place.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "iCelsius").mkdirs() && new File(Environment.getExternalStorageDirectory(), "iCelsius/StoreForward").createNewFile());
        try (WifiSensor sensor = new WifiSensor(3000123456L, WifiSensor.DUAL)) {
            // Two readings, 20 and 10 minutes old, so there is stored data to report.
            for (int i = 2; i > 0; i--) sensor.store(WifiSensor.clock() - 600 * i, 21.5, 30.2);
            AppHost.launch();
            // Any toast starting with "Report" ends the wait, including a success toast; the exact
            // text is then checked, so that case fails rather than times out.
            assertTrue(AppHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Report")));
            assertEquals("Report for Stored data could not be generated", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Launches the app and reads back the report it writes from the sensor's flash. */
    private static PdfReader report(WifiSensor sensor) throws Exception {
        AppHost.launch();
        assertTrue(AppHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Report generated")));
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast ends with the absolute path, which begins at its first slash.
        File pdf = new File(toast.substring(toast.indexOf('/')));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "iCelsius/StoreForward/Reports"), pdf.getParentFile());
        // The sensor's flash must be empty once the report is out.
        assertEquals(0, sensor.inFlash());
        return new PdfReader(pdf.getPath());
    }

    /** A row of the reading taken at that time (the app dates it from the live packet: seconds late). */
    private static void assertRow(String text, long time, String values) {
        // Formatted with the default locale and time zone to give the reading's minute; the
        // seconds are matched as any two digits.
        String minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time * 1000));
        assertTrue(text, Pattern.compile(Pattern.quote(minute) + ":\\d\\d " + Pattern.quote(values)).matcher(text).find());
    }
}
