/*
 * Exercises the dashboard graph, the live graph screen, the sensor info screen, the unit toggle
 * and the alarm flow, fed by a BleSensors.Ez sensor that the app discovers over Bluetooth. start
 * launches the app, starts the sensor and idles until the app has it. reading sets the sensor's
 * next temperature and idles so the app can pick it up, and model fetches the app's model for that
 * sensor by address. The last two tests use AlarmDataModel on its own to pin down its limit rules.
 * Helper.isCelsius is static, app-wide state that some tests switch off, so tearDown restores it
 * after every test.
 */
package com.draverio.iCelsius2;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.draverio.iCelsius2.dataModel.alarm.AlarmDataModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Helper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import host.BleSensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Graph, sensor info, unit switch and alarms, fed by a stand-in EZ sensor. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.draverio.iCelsius2")
public class GraphInfoAlarmTest {
    private MainActivity activity;
    /**
     * A fixed address, which the info screen test also expects to see on screen.
     */
    private final BleSensors.Ez ez = new BleSensors.Ez("C4:4F:33:00:07:01", BleSensors.EZ_SERVICE);

    @After
    public void tearDown() {
        // Being static, a Fahrenheit setting left here would make later tests in the same run read
        // converted values.
        Helper.isCelsius = true;
    }

    private void start() {
        activity = AppHost.launch();
        ez.start();
        // Gives the app time to discover the advertising sensor before tests look it up.
        AppHost.idle(3000);
    }

    private ICelsiusModel model() {
        // Returns null once the app has dropped the sensor, as the sweep test relies on.
        return activity.getDeviceInList(ez.device.getAddress(), ConnectionType.BLUETOOTH);
    }

    private void reading(float celsius) {
        ez.temperature = celsius;
        // The new value reaches the model and the charts only while the app runs, hence the idle.
        AppHost.idle(2000);
    }

    private static float last(LineChart chart) {
        // Takes the newest point of the first data set; the chart must already hold data with at
        // least one entry.
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        return set.getEntryForIndex(set.getEntryCount() - 1).getY();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.idle(1000);
    }

    @Test
    public void dashboardGraphDrawsReadingsAndATapOpensTheLiveGraphWithItsLimitLine() {
        start();
        LineChart dashboard = activity.findViewById(R.id.dashboard_graphView);
        reading(25f);
        // The dashboard chart's newest point is exactly the 25 ℃ reading.
        assertEquals(25f, last(dashboard), 0f);
        click(R.id.dashboard_graphView);
        LineChart graph = activity.findViewById(R.id.graph_lineChart);
        assertEquals("Graph", AppHost.title(activity).toString());
        // Both charts share a transition name, which links the dashboard chart to the live graph
        // for the screen change.
        assertEquals(dashboard.getTransitionName(), graph.getTransitionName());
        reading(30.5f);
        // The live graph shows the model's own data object, not a copy, so new readings appear on
        // it directly.
        assertSame(model().getGraphData(), graph.getData());
        assertEquals(30.5f, last(graph), 0f);
        // The left axis's first limit line is labelled with the latest reading and the unit.
        assertEquals("30.5 ℃", graph.getAxisLeft().getLimitLines().get(0).getLabel());
    }

    @Test
    public void infoIconShowsTheObservedSensorAndWithoutASensorTheScreenGoesBack() {
        start();
        click(R.id.dashboard_infoIcon);
        assertEquals("Sensor Info", AppHost.title(activity).toString());
        List<String> texts = AppHost.texts(activity);
        // Position 1 holds the product name, and the last text is probe 1's measuring range.
        assertEquals("Grillville EZ", texts.get(1));
        assertTrue(texts.contains("C4:4F:33:00:07:01"));
        assertEquals("Probe 1 (0.0 ℃ to 250.0 ℃)", texts.get(texts.size() - 1));
        activity.onBackPressed();
        ez.stop();
        // Fifteen seconds without advertisements lets the app drop the sensor, so no sensor is
        // observed any more.
        AppHost.idle(15000);
        // With no sensor to show, the info screen leaves and the title goes back to Dashboard.
        activity.showSensorInfoFragment();
        AppHost.idle(1000);
        assertEquals("Dashboard", AppHost.title(activity).toString());
    }

    @Test
    public void unitTapSwitchesToFahrenheitAppWideAndConvertsTheGraph() {
        start();
        reading(25f);
        click(R.id.dashboard_singleProbeUnit);
        AppHost.idle(2000);
        assertFalse(Helper.isCelsius);
        assertEquals(false, ICelsius.getInstance().settingsGet("measurementUnit", true));
        // 25 ℃ becomes 25 × 9 / 5 + 32 = 77.0 ℉ on the dashboard text.
        assertEquals("77.0", ((TextView) activity.findViewById(R.id.dashboard_singleProbeTemperature)).getText().toString());
        assertEquals(77f, last(activity.findViewById(R.id.dashboard_graphView)), 0f);
        // The first, older point of the model's graph data is converted too, not only new
        // readings.
        assertEquals(77f, model().getGraphData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void alarmLimitSetOnTheAlarmsScreenRingsWithADialogWhoseOkStopsIt() {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates, so players.get(0) is the one the alarm
        // plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.bottomNavigation_alarms);
        AppHost.idle(1000);
        click(R.id.alarm_probe1Switch);
        // The defaults are a 5 ℃ low limit and a 35 ℃ high limit, as the model test below shows.
        // One minus and one add change them by 1 each, to 34.0 and 6.0.
        click(R.id.alarm_probe1HighLimitActive);
        click(R.id.alarm_probe1HighLimitMinus);
        click(R.id.alarm_probe1lowLimitAdd);
        assertEquals(List.of("Probe 1", "Low limit", "6.0", "℃", "High limit", "34.0", "℃"), AppHost.texts(activity));
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.bottomNavigation_dashboard);
        AppHost.idle(2000);
        assertEquals("ic_alarm_active", AppHost.imageName(activity, R.id.dashboard_alarmIcon));
        assertEquals("34.0", ((TextView) activity.findViewById(R.id.dashboard_alarmHighLimit)).getText().toString());
        // A reading equal to the 34 ℃ high limit rings, because the limits are inclusive.
        reading(34f);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Alarm", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(players.get(0).isPlaying());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(2000);
        // OK releases the player completely, not just pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals("ic_alarm_inactive", AppHost.imageName(activity, R.id.dashboard_alarmIcon));
        // After OK the alarm icon is inactive and the high limit text is blank, since the ring
        // switched the limits off.
        assertEquals("", ((TextView) activity.findViewById(R.id.dashboard_alarmHighLimit)).getText().toString());
        // OK also reopened the one-alarm latch: the limit switched on again rings again.
        model().getAlarmDataModel().setProbe1Active(true);
        model().getAlarmDataModel().setProbe1HighLimitActive(true);
        AppHost.idle(2000);
        // A different dialog must be showing, which proves the earlier one did not block a second
        // ring.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void alarmOkAfterTheSweepRemovedTheSensorStillStopsTheSound() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        model().getAlarmDataModel().setProbe1Active(true);
        model().getAlarmDataModel().setProbe1HighLimitActive(true);
        // 36 ℃ is above the default 35 ℃ high limit, so the dialog opens before the sensor goes
        // away.
        reading(36f);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ez.stop();
        AppHost.idle(15000);
        // The sweep has removed the sensor's model while its alarm dialog is still open.
        assertNull(model());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);
        // Pressing OK with no model left must still end the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void limitsAreInclusiveRingOnceAndTakeFahrenheitEntries() {
        AlarmDataModel alarm = new AlarmDataModel(241, ConnectionType.BLUETOOTH);
        alarm.setProbe1Active(true);
        alarm.setProbe1LowLimitActive(true);
        alarm.setProbe1HighLimitActive(true);
        // The default low limit is 5 ℃. 5.01 stays above it, while exactly 5 rings because the
        // limit is inclusive.
        assertFalse(alarm.isProbe1LowAlarmRing(5.01f));
        assertTrue(alarm.isProbe1LowAlarmRing(5f));
        // The ring switched every limit off, keeping the values.
        assertFalse(alarm.isAlarmActive());
        // After one ring nothing rings again, even 100 ℃ against the high limit, until the limits
        // are switched on anew.
        assertFalse(alarm.isProbe1HighAlarmRing(100f));
        // The high limit value itself survives the ring.
        assertEquals(35f, alarm.getProbe1UpperLimitValue(), 0f);
        Helper.isCelsius = false;
        alarm.setProbe1Active(true);
        alarm.setProbe1HighLimitActive(true);
        // Entries are in Fahrenheit: 95 ℉ is (95 − 32) × 5 / 9 = 35 ℃. The displayed limit stays
        // 95.0, while readings given in Celsius ring from exactly 35.
        alarm.setProbe1UpperLimitValue(95f);
        assertEquals("95.0", alarm.getProbe1AlarmHigh());
        assertFalse(alarm.isProbe1HighAlarmRing(34.9f));
        assertTrue(alarm.isProbe1HighAlarmRing(35f));
        // Probe 1 on with no limit does not hide probe 2's limit.
        alarm.setProbe1Active(true);
        alarm.setProbe2Active(true);
        alarm.setProbe2HighLimitActive(true);
        assertTrue(alarm.isAlarmActive());
    }

    @Test
    public void percentProbesKeepTheirLimitsInFahrenheitWhileTemperatureRangesConvert() {
        Helper.isCelsius = false;
        // Probe 1 of this model keeps an upper limit of 100 in Fahrenheit mode. Probe 2's range of
        // 0 to 100 ℃ shows as 32 to 212 ℉.
        AlarmDataModel wetness = new AlarmDataModel(113, ConnectionType.WIFI);
        assertEquals(100f, wetness.getProbe1UpperLimit(), 0f);
        assertEquals(32f, wetness.getProbe2LowerLimit(), 0.01f);
        assertEquals(212f, wetness.getProbe2UpperLimit(), 0.01f);
        AlarmDataModel humidity = new AlarmDataModel(204, ConnectionType.BLUETOOTH);
        // The 35 default stays unconverted in Fahrenheit mode.
        assertEquals(35f, humidity.getProbe2UpperLimitValue(), 0f);
        humidity.setProbe2Active(true);
        humidity.setProbe2HighLimitActive(true);
        // A limit of 60 is used as entered: 45 does not ring and 60 does. If it had been converted
        // as Fahrenheit, to about 15.6, then 45 would also ring.
        humidity.setProbe2UpperLimitValue(60f);
        assertFalse(humidity.isProbe2HighAlarmRing(45f));
        assertTrue(humidity.isProbe2HighAlarmRing(60f));
    }
}
