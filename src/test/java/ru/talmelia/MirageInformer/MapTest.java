/*
 * Exercises the map screen after the login that openTheMap performs before each test. Server
 * commands such as alarms, events and operator cancels go out through server.command and are
 * awaited with host.until, while buttons are pressed with host.click or performClick. Assertions
 * read three places: the views, the public fields of host.service, and the lines the server logs
 * for events the app sends back. The helpers alarm, report, position and press bundle repeated
 * steps: raising the alarm for object 101, answering the comment dialog, finding a FileChooser row
 * by name, and making a short touch on a button.
 */
package ru.talmelia.MirageInformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The map screen, its alarm frames, status pane, settings pages and FileChooser. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {

    /**
     * The map activity reached by the login, used by every test and helper.
     */
    MainMapActivity map;

    @Before
    public void openTheMap() throws Exception {
        map = logInToTheMap();
    }

    View fragment(int id) {
        return map.findViewById(id);
    }

    /**
     * Raises an alarm for object 101 and returns only once the frame is visible and already shows
     * the address, so callers act on a filled frame.
     */
    void alarm() {
        server.command("alarm 101 2");
        View frame = fragment(R.id.NewAlarmEventFrm);
        host.until("alarm frame", 10000, () -> frame.getVisibility() == View.VISIBLE
                && Host.text(frame, R.id.textView3).equals("Адрес: ул. Садовая, 5"));
    }

    /**
     * The comment dialog must be the most recently shown one; it is filled in and then confirmed
     * with the positive button.
     */
    void report(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.reportText)).setText(text);
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void alarmOpensTheFrameWithTheObjectFromTheServer() {
        alarm();
        assertEquals("Объект: Магазин \"Продукты\"", Host.text(fragment(R.id.NewAlarmEventFrm), R.id.textView2));
        // For this alarm the frame keeps textView4 hidden.
        assertEquals(View.GONE, fragment(R.id.NewAlarmEventFrm).findViewById(R.id.textView4).getVisibility());

        // The app runs on for seconds while the alarm sound plays on, looping.
        MediaPlayer player = host.service.player;
        // After each virtual second the position must be past 900 ms times the elapsed seconds,
        // for example above 2700 ms after the third, which leaves slack below a full 1000 ms per
        // second.
        for (int second = 1; second <= 3; second++) {
            host.run(1000);
            assertTrue(player.isLooping() && player.isPlaying() && player.getCurrentPosition() > second * 900);
        }
        assertEquals(View.VISIBLE, fragment(R.id.NewAlarmEventFrm).getVisibility());
    }

    @Test
    public void confirmSends30AndOpensTheObjectCard() {
        alarm();
        // Another object's event while the frame waits: the frame keeps its alarm.
        server.command("event 3 1 102");
        // Waits until the service holds both events, then pumps so the frame has handled the
        // second one before Confirm is pressed.
        host.until("second event", 10000, () -> host.service.GetEvents().size() == 2);
        host.pump();
        fragment(R.id.NewAlarmEventFrm).findViewById(R.id.ConfirmBtn).performClick();
        host.until("object card", 10000, () -> host.front() instanceof ObjectTabCardActivity);
        Activity card = host.front();
        assertEquals("Магазин \"Продукты\"", Host.text(card, R.id.ObjNameTxt));
        // The card receives the object's sensor states as a long array, three entries for this
        // object.
        assertEquals(3, card.getIntent().getLongArrayExtra("ObjectSensorsStates").length);
        // Confirming sets the static MainMapActivity.SelectedStatus to 4.
        assertEquals(4, MainMapActivity.SelectedStatus);
        host.until("event 30", 5000, () -> Host.logged(server, "event gbr1 object=101 code=30"));
    }

    @Test
    public void anAlarmWhileAnotherAppIsInFrontBringsUpTheMap() {
        // home puts another app in front; the alarm must then open a new MainMapActivity, which is
        // why the check requires one that is not map.
        host.home();
        server.command("alarm 101 2");
        host.until("map brought up", 10000, () -> host.front() != map && host.front() instanceof MainMapActivity);
    }

    @Test
    public void cancelSendsTheReasonWithEvent31() {
        alarm();
        // Cancel opens the reason dialog; the pump lets it show before report fills it in.
        fragment(R.id.NewAlarmEventFrm).findViewById(R.id.CancelBtn).performClick();
        host.pump();
        report("Нет связи с экипажем");
        host.until("event 31", 5000, () -> Host.logged(server, "event gbr1 object=101 code=31 comment=Нет связи с экипажем"));
        assertEquals(View.GONE, fragment(R.id.NewAlarmEventFrm).getVisibility());
        assertEquals("Отказ реагирования", Host.text(map, R.id.StatusTextBottom));
        // Refusing an alarm leaves status 5, the same text that the defect button gives below.
        assertEquals(5, MainMapActivity.SelectedStatus);
    }

    @Test
    public void operatorCancelWhileTheAlarmShowsOpensTheDismissedFrame() {
        alarm();
        server.command("cancel 101 Ложная сработка");
        View dismissed = fragment(R.id.DismissedGbrCall);
        host.until("dismissed frame", 10000, () -> dismissed.getVisibility() == View.VISIBLE);
        assertEquals("Ложная сработка", Host.text(dismissed, R.id.textView2));
        assertEquals(View.GONE, fragment(R.id.NewAlarmEventFrm).getVisibility());
        // The app answers the operator's cancel with event 27 for object 0 and a fixed comment of
        // its own.
        host.until("event 27", 5000, () -> Host.logged(server, "event gbr1 object=0 code=27 comment=Вызов отменен оператором"));

        dismissed.findViewById(R.id.OkBtn).performClick();
        assertEquals(View.GONE, dismissed.getVisibility());
    }

    @Test
    public void statusButtonsSendTheirEventsAndStayOnResume() {
        // The pane opens first; each status button then changes the status text and sends its own
        // event code.
        host.click(map, R.id.StatusBtn);
        assertEquals(View.VISIBLE, map.findViewById(R.id.StatusPane).getVisibility());
        host.click(map, R.id.StatusFreeBtn);
        assertEquals("Свободен", Host.text(map, R.id.StatusText));
        host.until("event 27", 5000, () -> Host.logged(server, "event gbr1 object=0 code=27"));

        host.click(map, R.id.StatusMealBtn);
        assertEquals("На обеде", Host.text(map, R.id.StatusTextBottom));
        host.until("event 32", 5000, () -> Host.logged(server, "event gbr1 object=0 code=32"));

        // The defect button asks for a comment first and sends code 31 with it.
        host.click(map, R.id.StatusDefectBtn);
        report("Пробито колесо");
        host.until("event 31", 5000, () -> Host.logged(server, "event gbr1 object=0 code=31 comment=Пробито колесо"));
        assertEquals("Отказ реагирования", Host.text(map, R.id.StatusText));

        // Away to the events list and back: the status and its buttons are kept.
        host.click(map, R.id.GetAlarmsBtn);
        assertTrue(host.front() instanceof MessagesActivity);
        host.front().finish();
        host.pump();
        assertSame(map, host.front());
        assertEquals("Отказ реагирования", Host.text(map, R.id.StatusTextBottom));
        // After resuming, the button of the current status is not clickable and the others are.
        assertFalse(map.findViewById(R.id.StatusDefectBtn).isClickable());
        assertTrue(map.findViewById(R.id.StatusFreeBtn).isClickable());
    }

    @Test
    public void settingsPagesSaveToThePreferencesAndTheService() {
        // Reads the app's own preference file, checking that each page persists its value as well
        // as setting the service field.
        SharedPreferences prefs = map.getSharedPreferences("ru.talmelia.MirageInformer", Context.MODE_PRIVATE);

        host.click(map, R.id.SettBtn);
        View alarmPage = fragment(R.id.SoundSettingsFrm);
        assertEquals(View.VISIBLE, alarmPage.getVisibility());
        // The alarm count field shows 5 when nothing has been saved yet.
        assertEquals("5", Host.text(alarmPage, R.id.AlarmCountEdt));
        ((CheckBox) alarmPage.findViewById(R.id.UseSoundChk)).setChecked(false);
        ((EditText) alarmPage.findViewById(R.id.AlarmCountEdt)).setText("30");
        alarmPage.findViewById(R.id.OkBtn).performClick();
        assertFalse(host.service.UseSound);
        assertEquals(30, prefs.getInt("AlarmCount", 0));
        // A page's OK closes the whole settings layout.
        assertEquals(View.GONE, map.findViewById(R.id.SettingsLayout).getVisibility());

        host.click(map, R.id.SettBtn);
        host.click(map, R.id.ConnectParamsBtn);
        View connectionPage = fragment(R.id.cSoundSettingsFrm);
        assertEquals(View.VISIBLE, connectionPage.getVisibility());
        ((CheckBox) connectionPage.findViewById(R.id.RepeatSoundChk)).setChecked(true);
        connectionPage.findViewById(R.id.OkBtn).performClick();
        assertTrue(host.service.cRepeatSound);
        assertTrue(prefs.getBoolean("cRepeatSound", false));

        host.click(map, R.id.SettBtn);
        host.click(map, R.id.MapParamsBtn);
        View mapPage = fragment(R.id.MapSettingsFrm);
        ((CheckBox) mapPage.findViewById(R.id.NightModeIsOn)).setChecked(true);
        mapPage.findViewById(R.id.OKBtn).performClick();
        assertEquals(1, host.service.MapNightMode);
        assertEquals(1, prefs.getInt("MapNightMode", 0));
        // The MapView is the first child of MapLayout; its overlay manager holds the tiles
        // overlay.
        TilesOverlay tiles = ((MapView) ((android.view.ViewGroup) map.findViewById(R.id.MapLayout)).getChildAt(0)).getOverlayManager().getTilesOverlay();
        // Night mode is checked by reading the overlay's color filter through reflection and
        // comparing it with osmdroid's invert filter.
        host.until("inverted tiles", 5000, () -> ReflectionHelpers.getField(tiles, "currentColorFilter") == TilesOverlay.INVERT_COLORS);

        host.click(map, R.id.SettBtn);
        host.click(map, R.id.GPSParamsBtn);
        View gpsPage = fragment(R.id.GPSSettingsFrm);
        ((EditText) gpsPage.findViewById(R.id.PeriodEdt)).setText("30");
        gpsPage.findViewById(R.id.OkBtn).performClick();
        assertEquals(30, host.service.GPSPeriod);
        // The period is stored as a long preference.
        assertEquals(30, prefs.getLong("GPSPeriod", 0));

        // Cancel closes a page and keeps what the service has.
        host.click(map, R.id.SettBtn);
        host.click(map, R.id.GPSParamsBtn);
        ((EditText) gpsPage.findViewById(R.id.PeriodEdt)).setText("99");
        gpsPage.findViewById(R.id.CancelBtn).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.SettingsLayout).getVisibility());
        assertEquals(30, host.service.GPSPeriod);
    }

    @Test
    public void soundFileChosenThroughFileChooserLandsInTheSoundPageAndPlaysAtTheNextAlarm() throws Exception {
        // Copies the packaged wav into the external Music folder so FileChooser has a real file to
        // list.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        Files.copy(Paths.get("src/main/res/raw/emergency.wav"), music.toPath().resolve("siren.wav"));

        host.click(map, R.id.SettBtn);
        View alarmPage = fragment(R.id.SoundSettingsFrm);
        alarmPage.findViewById(R.id.BrowseFileBtn).performClick();
        host.pump();
        ListActivity chooser = (ListActivity) host.front();
        assertTrue(chooser instanceof FileChooser);
        // Rows are clicked by the index that position finds, with no view passed.
        chooser.getListView().performItemClick(null, position(chooser, "Music"), 0);
        // Inside a folder, the parent entry .. is the first row.
        assertEquals(0, position(chooser, ".."));
        chooser.getListView().performItemClick(null, position(chooser, "siren.wav"), 0);
        // Picking a file closes the chooser and hands the name back to the sound page on the map.
        host.pump();

        assertSame(map, host.front());
        assertEquals("siren.wav", Host.text(alarmPage, R.id.SoubdFileEdt));
        alarmPage.findViewById(R.id.OkBtn).performClick();
        assertEquals("siren.wav", host.service.SoundFile);
        // The service keeps the folder path apart from the file name.
        assertEquals(music.getAbsolutePath(), host.service.SoundFilePath);

        // The next alarm plays that file.
        alarm();
        assertTrue(host.service.player.isPlaying());
        // The data source is read from the shadow player to see which file is playing.
        String playing = ReflectionHelpers.getField(shadowOf(host.service.player).getDataSource(), "dataSource");
        assertTrue(playing, playing.endsWith(music.getAbsolutePath() + "/siren.wav"));

        // With the file gone, the next event is still notified.
        Files.delete(music.toPath().resolve("siren.wav"));
        NotificationManager nm = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications so the wait below can only see the one raised by the new event.
        nm.cancelAll();
        server.command("event 3 1 102");
        host.until("notification", 10000, () -> shadowOf(nm).getNotification(1) != null);
    }

    /**
     * Linear search over the adapter's Item rows by name; a missing name throws an AssertionError
     * that names it and fails the test.
     */
    static int position(ListActivity chooser, String name) {
        for (int i = 0; i < chooser.getListAdapter().getCount(); i++)
            if (((Item) chooser.getListAdapter().getItem(i)).getName().equals(name)) return i;
        throw new AssertionError("no " + name);
    }

    @Test
    public void exitDisconnectsAndChangeUserReturnsToTheLogin() {
        host.click(map, R.id.SettBtn);
        host.click(map, R.id.ExitParamsBtn);
        // Exit asks for confirmation; yes sends bye and disconnects, but the map stays open.
        host.answerDialogYes();
        host.until("bye", 5000, () -> Host.logged(server, "bye gbr1"));
        host.until("disconnected", 5000, () -> host.service.State == MirageService.STATE_DISCONNECTED);
        assertFalse(map.isFinishing());

        host.click(map, R.id.SettBtn);
        host.click(map, R.id.ChangeUserBtn);
        host.answerDialogYes();
        // Change user, once confirmed, destroys the map and returns to the login screen.
        assertTrue(map.isDestroyed());
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void zoomFollowMeAndTheEventsButton() {
        MapView mapView = (MapView) ((android.view.ViewGroup) map.findViewById(R.id.MapLayout)).getChildAt(0);
        double zoom = mapView.getZoomLevelDouble();
        press(map.findViewById(R.id.PlusBtn));
        // 1500 ms of virtual time passes before the level is read, and each short press moves the
        // zoom by exactly one level.
        host.run(1500);
        assertEquals(zoom + 1, mapView.getZoomLevelDouble(), 0.01);
        press(map.findViewById(R.id.MinusBtn));
        host.run(1500);
        assertEquals(zoom, mapView.getZoomLevelDouble(), 0.01);

        // Sets the last position directly on the service; FocusBtn centres the map on it and
        // switches its icon to focus_on_me_2.
        host.service.LastLat = 55.76;
        host.service.LastLon = 37.62;
        host.click(map, R.id.FocusBtn);
        assertEquals(55.76, mapView.getMapCenter().getLatitude(), 0.001);
        assertEquals(37.62, mapView.getMapCenter().getLongitude(), 0.001);
        assertEquals(R.drawable.focus_on_me_2, shadowOf(((ImageView) map.findViewById(R.id.FocusBtn)).getDrawable()).getCreatedFromResId());

        host.click(map, R.id.GetAlarmsBtn);
        assertTrue(host.front() instanceof MessagesActivity);
    }

    /** A short press: down, then up before the 400 ms repeat. */
    void press(View button) {
        // Both events share t as the down time, and the up comes at t + 100, so the touch counts
        // as a short press.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.pump();
        // The button must still have its image while it is held down.
        assertNotNull(((ImageView) button).getDrawable());
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        host.pump();
    }
}
