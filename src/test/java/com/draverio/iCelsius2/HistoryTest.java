/*
 * Covers recording and the History screens. record launches the app, feeds EZ advertisements
 * straight into the app's BLE scan callbacks and toggles the dashboard's recording control, so
 * exactly the readings between its two clicks land in Helper.db. The tests then open History from
 * the bottom bar and the detail screen, and check what the database, files, dialogs, toasts and
 * navigation destinations show after each action. Photos are taken by answering the camera intent
 * by hand, and background work such as the report is waited on with await, which sleeps and runs
 * the main looper. The activity field is replaced when a test recreates the screen.
 */
package com.draverio.iCelsius2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.iCelsius2.dataModel.history.HistoryDataModel;
import com.draverio.iCelsius2.dataModel.history.HistoryRecordingModel;
import com.draverio.iCelsius2.datamodel.RecordingImageModel;
import com.draverio.iCelsius2.fragments.HistoryFragmentDirections;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test records a fresh sensor session before using the History screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Reassigned by takePhoto(true) to the activity that exists after recreation.
     */
    private MainActivity a;

    /** An EZ sensor's advertisement, as EZModel parses it, delivered to the app's scan callback. */
    private void advertise(float celsius) {
        // The temperature travels as hundredths of a degree in a signed 16-bit value, for example
        // 21.5 → 2150.
        short t = (short) Math.round(celsius * 100);
        // 29 bytes hold the 18-byte UUID structure (length 17, type 0x07 for a complete list of
        // 128-bit service UUIDs, 16 UUID bytes), the 10-byte manufacturer-specific structure
        // (length 9, type 0xFF) and one trailing zero. Little-endian order puts the UUID's least
        // significant half first, as BLE advertisements carry it.
        ByteBuffer b = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 17).put((byte) 0x07).putLong(Constants.EZ_SERVICE.getLeastSignificantBits()).putLong(Constants.EZ_SERVICE.getMostSignificantBits());
        // Single-byte puts ignore the buffer's byte order, so the temperature goes in high byte
        // first. For 2150 that is 0x08 then 0x66.
        b.put(new byte[]{9, (byte) 0xFF, 0, 0, 90, 0, 0x10, (byte) (t >> 8), (byte) t, 0});
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The fixed device address is what the History row shows as its name; -60 is the signal
        // strength and 0 the timestamp.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), ScanRecord.parseFromBytes(b.array()), -60, 0);
        // Calls every registered scan callback directly, as if the scanner had reported this
        // device.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) callback.onScanResult(1, result);
        AppHost.idle(200);
    }

    /** Launches the app and records two readings of a sensor through the dashboard's control. */
    private HistoryRecordingModel record() {
        a = AppHost.launch();
        // This reading arrives before recording starts, and the one at 24 ℃ arrives after it
        // stops, so only 22 and 23 may be stored.
        advertise(21.5f);
        TextView control = a.findViewById(R.id.dashboard_startRecording);
        control.performClick();
        advertise(22f);
        advertise(23f);
        control.performClick();
        // Once stopped, the control reads "Start Recording" again.
        assertEquals("Start Recording", control.getText().toString());
        advertise(24f);
        // The test's database starts with no recordings, so the first one is the session just
        // made.
        return Helper.db.getAllRecordings().get(0);
    }

    /** Opens History from the bottom bar and gives its first row. */
    private View historyRow() {
        ((BottomNavigationView) a.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.bottomNavigation_history);
        AppHost.idle(500);
        // The first laid-out row, or null if the list is empty.
        return ((RecyclerView) a.findViewById(R.id.history_recycler)).getChildAt(0);
    }

    private void openDetail() {
        historyRow().performClick();
        AppHost.idle(500);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms sleep plus a main looper run, roughly five seconds. The final
        // assertion fails if the condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void type(View root, int id, String text) {
        EditText field = root.findViewById(id);
        field.setText(text);
        // The Done action is what saves the field, as the title and notes test checks; setText
        // alone is not relied on.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void takePhoto() throws Exception {
        takePhoto(false);
    }

    /** Answers the camera intent with a photo, as the user's camera app would; the screen may be recreated meanwhile. */
    private void takePhoto(boolean recreate) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers an app for the capture action so the camera intent resolves.
        installApp("com.example.camera/.Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // FileProvider keeps its roots in a static cache that outlives each test's own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        a.findViewById(R.id.historyDetail_takePhoto).performClick();
        // The capture intent the app just started, used later to deliver the result to it.
        Intent capture = shadowOf(a).getNextStartedActivity();
        // The camera writes the photo into the file the app handed it (the only one in its Pictures folder).
        ImageIO.write(new BufferedImage(500, 640, BufferedImage.TYPE_INT_RGB), "jpg", a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0]);
        if (recreate) {
            // The shadow's private controller holds the recreated activity; the old reference
            // would point at a destroyed instance.
            Field controller = ShadowActivity.class.getDeclaredField("controller");
            controller.setAccessible(true);
            a.recreate();
            AppHost.idle(500);
            a = (MainActivity) ((ActivityController<?>) controller.get(shadowOf(a))).get();
        }
        // The result goes to the current activity, so after recreation the app must still know
        // which file it handed out.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        LinearLayout images = a.findViewById(R.id.historyDetail_imageHolderLayout);
        int count = images.getChildCount();
        // The count is taken before the result, so the wait means exactly one new thumbnail.
        await(() -> images.getChildCount() == count + 1);
    }

    private void installApp(String activity, IntentFilter filter) {
        ComponentName app = ComponentName.unflattenFromString(activity);
        // Implicit activity intents only match filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private int destination() {
        return Navigation.findNavController(a, R.id.navHostFragment).getCurrentDestination().getId();
    }

    @Test
    public void recordsTheSensorsReadingsUntilStopped() {
        HistoryRecordingModel recording = record();
        List<HistoryDataModel> samples = Helper.db.getAllRecordingData(recording.getRecordingId());
        assertEquals(2, samples.size());
        // The 0.001 tolerance covers the hundredths encoding of the advertisement.
        assertEquals(22f, samples.get(0).getTemperature1(), 0.001);
        assertEquals(23f, samples.get(1).getTemperature1(), 0.001);
        assertEquals("Grillville EZ", recording.getProductName());
        // The recording ends no earlier than its last sample.
        assertTrue(recording.getEndTime() >= samples.get(1).getTime());
    }

    @Test
    public void recordingIsListedAndOpensWithItsChart() {
        HistoryRecordingModel recording = record();
        List<HistoryDataModel> samples = Helper.db.getAllRecordingData(recording.getRecordingId());
        View row = historyRow();
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) row.findViewById(R.id.historyItem_name)).getText().toString());
        // The row shows the first stored sample, 22.0.
        assertEquals("22.0", ((TextView) row.findViewById(R.id.historyItem_temperature)).getText().toString());
        assertEquals(new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.ENGLISH).format(new Date(recording.getStartTime())),
                ((TextView) row.findViewById(R.id.historyItem_date)).getText().toString());
        row.performClick();
        AppHost.idle(500);
        assertEquals(R.id.historyDetailFragment, destination());
        LineChart chart = a.findViewById(R.id.historyDetail_lineChart);
        // Both samples become chart entries.
        assertEquals(2, chart.getData().getEntryCount());
        // Sample times are ms: the axis label is the first sample's own clock time.
        assertEquals(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(samples.get(0).getTime())),
                chart.getXAxis().getValueFormatter().getFormattedValue(0, chart.getXAxis()));
    }

    @Test
    public void titleAndNotesAreSavedOnDone() {
        int id = record().getRecordingId();
        openDetail();
        type(a.getWindow().getDecorView(), R.id.historyDetail_title, "Brisket");
        type(a.getWindow().getDecorView(), R.id.historyDetail_notes, "Low and slow");
        assertEquals("Brisket", Helper.db.getRecordingModel(id).getRecordingName());
        assertEquals("Low and slow", Helper.db.getRecordingModel(id).getNotes());
    }

    @Test
    public void photoIsKeptWithItsNotes() throws Exception {
        int id = record().getRecordingId();
        openDetail();
        takePhoto();
        takePhoto();
        List<RecordingImageModel> images = Helper.db.getAllImageRecords(id);
        // File names are the recording id plus a running index from 0, so the second photo ends in
        // 1.
        assertEquals(id + "_snapshotFile1.png", images.get(1).getFileName());
        // Photos are stored in the app's private SnapShotRecords folder.
        assertTrue(new File(a.getDir("SnapShotRecords", 0), images.get(0).getFileName()).exists());
        ((LinearLayout) a.findViewById(R.id.historyDetail_imageHolderLayout)).getChildAt(0).performClick();
        type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialogHistory_notes, "Bark formed");
        assertEquals("Bark formed", Helper.db.getAllImageRecords(id).get(0).getNotes());
        ShadowDialog.getLatestDialog().dismiss();
        a.onBackPressed();
        openDetail();
        // After going back and reopening, the holder is rebuilt with three children, so the saved
        // photos come back from the database.
        assertEquals(3, ((LinearLayout) a.findViewById(R.id.historyDetail_imageHolderLayout)).getChildCount());
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        int id = record().getRecordingId();
        openDetail();
        takePhoto(true);
        // Recreation does not skip the index: the first photo is still number 0.
        assertEquals(id + "_snapshotFile0.png", Helper.db.getAllImageRecords(id).get(0).getFileName());
    }

    @Test
    public void deleteRemovesRecordingSamplesAndPhotosAndReturnsToList() throws Exception {
        int id = record().getRecordingId();
        openDetail();
        takePhoto();
        // The path is built before deleting, so the check afterwards can tell the file is gone.
        File photo = new File(a.getDir("SnapShotRecords", 0), id + "_snapshotFile0.png");
        a.findViewById(R.id.historyDetail_deleteBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the delete dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        assertEquals(R.id.bottomNavigation_history, destination());
        assertTrue(Helper.db.getAllRecordings().isEmpty());
        assertTrue(Helper.db.getAllRecordingData(id).isEmpty());
        assertTrue(Helper.db.getAllImageRecords(id).isEmpty());
        // Deleting also removes the photo file itself, not only its database row.
        assertFalse(photo.exists());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.history_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void reportIsWrittenAsPdfWithTheRecordingsTimes() throws Exception {
        HistoryRecordingModel recording = record();
        openDetail();
        // The button id really has a doubled h.
        a.findViewById(R.id.hhistoryDetail_reportBtn).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "iCelsius/Reports/Records");
        // A toast marks the end of report generation, so the folder is read only after it appears.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        File[] reports = folder.listFiles();
        assertEquals(1, reports.length);
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(reports[0].getPath()), 1);
        assertTrue(text, text.contains("Started : " + new SimpleDateFormat("HH:mm:ss MM-dd-yyyy", Locale.getDefault()).format(new Date(recording.getStartTime()))));
        // Recording and reporting take only seconds, so the duration's last field begins with a 0.
        assertTrue(text, text.contains("Duration : 00:00:0"));
    }

    @Test
    public void reportThatCannotBeWrittenIsNotClaimed() throws Exception {
        record();
        openDetail();
        // Storage where the reports folder cannot be made: a file holds its place.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "iCelsius").mkdirs() && new File(Environment.getExternalStorageDirectory(), "iCelsius/Reports").createNewFile());
        a.findViewById(R.id.hhistoryDetail_reportBtn).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Report could not be generated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheReportIsBuiltReturnsToTheList() throws Exception {
        record();
        openDetail();
        a.findViewById(R.id.hhistoryDetail_reportBtn).performClick();
        // Back is pressed while the report is still being built.
        a.onBackPressed();
        // Waits until the AsyncTask pool has no running task, so the report's completion is
        // handled after the screen was left.
        await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        AppHost.idle(500);
        assertEquals(R.id.bottomNavigation_history, destination());
    }

    @Test
    public void emailShareHasTheScreenshotWrittenWhenTheChooserOpens() {
        record();
        openDetail();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.historyDetail_shareBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareDialog_sendByEmail).performClick();
        // The screenshot already has content at the moment the email option is tapped.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "iCelsius/iCelsius_Screenshot.jpeg").length() > 0);
    }

    @Test
    public void shareSavesInLibraryAndOffersEmailAndFacebookThroughTheChooser() throws Exception {
        record();
        openDetail();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        // The mail app registered with this filter only matches sends of JPEG images.
        send.addDataType("image/jpeg");
        installApp("com.google.android.gm/.ComposeActivityGmail", send);
        // Without Facebook installed, the user is asked to install it.
        share(R.id.shareDialog_facebook);
        assertEquals("Please install the Facebook App in order to use this feature.", ShadowToast.getTextOfLatestToast());
        share(R.id.shareDialog_sendByEmail);
        // The chooser's wrapped intent is aimed at the mail app's package.
        assertEquals("com.google.android.gm", chosen().getPackage());
        installApp("com.facebook.katana/.ShareActivity", send);
        share(R.id.shareDialog_facebook);
        Intent facebook = chosen();
        assertEquals("com.facebook.katana", facebook.getPackage());
        // The shared stream is a file URI of the same screenshot in the iCelsius folder.
        assertEquals(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/iCelsius/iCelsius_Screenshot.jpeg"),
                facebook.getParcelableExtra(Intent.EXTRA_STREAM));
        share(R.id.shareDialog_saveInLibrary);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image saved in"));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "iCelsius").listFiles((dir, name) -> name.endsWith(".png"));
        // Saving in the library leaves exactly one PNG in the iCelsius folder.
        assertEquals(1, saved.length);
    }

    private void share(int option) {
        a.findViewById(R.id.historyDetail_shareBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        // A short idle lets the chosen option's work reach the toast or the started activity.
        AppHost.idle(200);
    }

    private Intent chosen() {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the real target intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void detailActionWithoutARecordingIdComparesHashesAndPrints() {
        // The action built with no argument keeps its default recordingId.
        HistoryFragmentDirections.ActionBottomNavigationHistoryToHistoryDetailFragment action = HistoryFragmentDirections.actionBottomNavigationHistoryToHistoryDetailFragment();
        assertEquals(HistoryFragmentDirections.actionBottomNavigationHistoryToHistoryDetailFragment(), action);
        assertEquals(HistoryFragmentDirections.actionBottomNavigationHistoryToHistoryDetailFragment().hashCode(), action.hashCode());
        // The default recordingId is -1, as the action's string form shows.
        assertTrue(action.toString(), action.toString().endsWith("{recordingId=-1}"));
    }

    @Test
    public void liveButtonReturnsToTheDashboard() {
        record();
        openDetail();
        a.findViewById(R.id.historyDetail_liveBtn).performClick();
        AppHost.idle(500);
        // The live button navigates to the dashboard destination.
        assertEquals(R.id.bottomNavigation_dashboard, destination());
    }
}
