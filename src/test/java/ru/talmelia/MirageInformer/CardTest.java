/*
 * Runs the app under Host against a test server whose data file is edited per test, so that gbr1
 * is already on object 101. The tab helper clicks a tab header, pumps, and returns the activity
 * that tab shows. report and alarmAndConfirm drive the report dialog and a server-sent alarm, so
 * one test can go through several alarms in a row. Assertions read the screens, the files saved to
 * storage, the server's log and the static MainMapActivity.SelectedStatus.
 */
package ru.talmelia.MirageInformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The object card, its tabs, the Map tab's reports and the plans. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest extends AppTest {

    /**
     * Set by waitForTheCard, and set again after every new login, because a reopened card is a new
     * activity.
     */
    TabActivity card;

    /** The crew is on an alarm at object 101, so the login reopens its card. */
    @Before
    public void openTheCard() throws Exception {
        logIn(Host.server("user|gbr1|1111|1\n", "user|gbr1|1111|1|4|101\n"), new Host());
        waitForTheCard();
    }

    void waitForTheCard() {
        // Pumps for up to 10 seconds for the login to reach the card.
        host.until("object card", 10000, () -> host.front() instanceof ObjectTabCardActivity);
        card = (TabActivity) host.front();
    }

    Activity tab(int index) {
        // Clicking the tab header's view switches tabs as a tap would. pump then lets the tab
        // activity start before frontContent reads it.
        card.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
        host.pump();
        return host.frontContent();
    }

    @Test
    public void theCardShowsTheObjectAndEachTabItsContent() {
        assertEquals("Магазин \"Продукты\"", Host.text(card, R.id.ObjNameTxt));
        // The state arrives through the service binding, so it is polled instead of read once.
        host.until("state on the card", 5000, () -> Host.text(card, R.id.ConnectionStateTxt).equals("Подключен"));

        Activity map = host.frontContent();
        assertTrue(map instanceof MapActivity);
        MapView mapView = map.findViewById(R.id.ObjectMapView);
        // The map centre must lie within 0.001 degree of the object's coordinates in the server
        // data.
        assertEquals(55.7558, mapView.getMapCenter().getLatitude(), 0.001);
        assertEquals(37.6173, mapView.getMapCenter().getLongitude(), 0.001);
        // The marker is overlay 0 because MapActivity adds it first.
        assertEquals("Магазин \"Продукты\"", ((Marker) mapView.getOverlays().get(0)).getTitle());

        Activity info = tab(1);
        assertTrue(info instanceof InfoActivity);
        assertEquals("1001", Host.text(info, R.id.ObjectNumberTxt));
        assertEquals("+7 900 100-10-01", Host.text(info, R.id.ObjectPhoneTxt));
        assertEquals("ул. Садовая, 5", Host.text(info, R.id.ObjectAddressTxt));
        assertEquals("Торговый зал и склад, вход со двора", Host.text(info, R.id.ObjectDescriptionTxt));

        Activity cables = tab(2);
        ListView sensors = cables.findViewById(R.id.SensosListView);
        String[] states = {"Норма", "Тревога", "Тревога, тревожная кнопка"};
        // Rows 1 and 2 share the red background; only their state texts tell them apart.
        int[] colours = {0xFFFFFFFF, 0xFFD90000, 0xFFD90000};
        for (int i = 0; i < 3; i++) {
            // getView is called directly, so each row is checked without scrolling the list.
            View row = sensors.getAdapter().getView(i, null, sensors);
            assertEquals(states[i], Host.text(row, R.id.eliThree));
            assertEquals(colours[i], ((ColorDrawable) row.getBackground()).getColor());
        }

        assertTrue(tab(3) instanceof SchemeActivity);
    }

    @Test
    public void plansLoadFromTheServerAndAFileAndComeBack() throws Exception {
        SchemeActivity scheme = (SchemeActivity) tab(3);
        host.click(scheme, R.id.LoadFromMCBtn);
        host.answerDialogYes();
        // The dialog is captured once, so the wait ends when this dialog hides.
        ProgressDialog progress = scheme.pd;
        host.until("plans loaded", 15000, () -> !progress.isShowing());

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File[] saved = pictures.listFiles();
        // Two plans are saved in the public pictures folder. Sorting by name pairs each one with
        // its source file.
        assertEquals(2, saved.length);
        Arrays.sort(saved);
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/plan-101-1.png")), Files.readAllBytes(saved[0].toPath())));
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/plan-101-2.png")), Files.readAllBytes(saved[1].toPath())));
        assertTrue(Host.logged(server, "image gbr1 index=1 object=101"));
        // After loading, the second of the two plans is shown (ImageNumber 1), so the right arrow
        // is hidden.
        assertEquals(1, scheme.ImageNumber);
        ImageView image = scheme.findViewById(R.id.imageView1);
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, scheme.findViewById(R.id.RightImage).getVisibility());

        host.click(scheme, R.id.LeftButton);
        assertEquals(0, scheme.ImageNumber);
        // At plan 0 the left arrow hides.
        assertEquals(View.GONE, scheme.findViewById(R.id.LeftImage).getVisibility());

        // A file that is no picture, picked here, leaves the plans as they were.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        // The server's text data file is copied as notes.txt, a file that is not a picture.
        Files.copy(Paths.get("stubs/server-data.txt"), new File(download, "notes.txt").toPath());
        host.click(scheme, R.id.LoadBtn);
        ListActivity chooser = (ListActivity) host.front();
        // MapTest.position finds a row by its name. The first click opens Download, and the second
        // picks the file and returns to the card.
        chooser.getListView().performItemClick(null, MapTest.position(chooser, "Download"), 0);
        chooser.getListView().performItemClick(null, MapTest.position(chooser, "notes.txt"), 0);
        host.pump();
        // The rejected file leaves the count at 2 and the position at 0.
        assertEquals(2, scheme.ImageCount);
        assertEquals(0, scheme.ImageNumber);

        host.click(scheme, R.id.RightButton);
        assertEquals(1, scheme.ImageNumber);
        assertNotNull(image.getDrawable());

        // Removing plan 1 of 2 leaves one plan, shown at index 0.
        host.click(scheme, R.id.RemoveBtn);
        host.answerDialogYes();
        assertEquals(1, scheme.ImageCount);
        assertEquals(0, scheme.ImageNumber);

        // One more from a file.
        Files.copy(Paths.get("stubs/plan-201-1.png"), new File(download, "plan.png").toPath());
        host.click(scheme, R.id.LoadBtn);
        chooser = (ListActivity) host.front();
        chooser.getListView().performItemClick(null, MapTest.position(chooser, "Download"), 0);
        chooser.getListView().performItemClick(null, MapTest.position(chooser, "plan.png"), 0);
        host.pump();
        // Picking a picture returns to the card, with the new plan counted and shown last, at
        // index 1.
        assertSame(card, host.front());
        assertEquals(2, scheme.ImageCount);
        assertEquals(1, scheme.ImageNumber);

        // Kept for the object: the card opened again shows them.
        card.finish();
        host.pump();
        Activity main = host.front();
        host.click(main, R.id.ConnectBtn);
        // Connect pressed on a connected session disconnects it; the test waits for the service to
        // report this before logging in again.
        host.until("disconnected", 10000, () -> host.service.State == MirageService.STATE_DISCONNECTED);
        host.login("127.0.0.1", server.port(), "gbr1", "1111");
        waitForTheCard();
        SchemeActivity again = (SchemeActivity) tab(3);
        assertEquals(2, again.ImageCount);
        assertEquals(1, again.ImageNumber);
        // The left arrow shows because the plan at index 1 has one before it.
        assertEquals(View.VISIBLE, again.findViewById(R.id.LeftImage).getVisibility());
    }

    @Test
    public void aPlanMissingOnTheServerIsReported() throws Exception {
        // The app and server from openTheCard are closed first, because logIn replaces them. The
        // new data file renames plan-101-2.png to missing.png, so one of the two plans cannot be
        // served.
        host.close();
        server.stop();
        logIn(Host.server("user|gbr1|1111|1\n", "user|gbr1|1111|1|4|101\n", "plan-101-2.png", "missing.png"), new Host());
        waitForTheCard();
        SchemeActivity scheme = (SchemeActivity) tab(3);
        host.click(scheme, R.id.LoadFromMCBtn);
        host.answerDialogYes();
        ProgressDialog progress = scheme.pd;
        host.until("plans loaded", 15000, () -> !progress.isShowing());

        assertEquals("Не удалось получить изображение объекта", ShadowToast.getTextOfLatestToast());
        // The service's private receivingImage flag, read by reflection, must be cleared after the
        // failure.
        assertFalse(ReflectionHelpers.getField(host.service, "receivingImage"));
        // Only the plan that was received is kept.
        assertEquals(1, scheme.ImageCount);
    }

    /** The report dialog's choice, then the way back to the main map. */
    void report(int item, String freeText) {
        host.click(host.frontContent(), R.id.ReportBtn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no text, a ready-made reply is picked by its list position. Otherwise the text is
        // typed and the positive button sends it.
        if (freeText == null) {
            dialog.getListView().performItemClick(null, item, 0);
            host.pump();
        } else {
            ((EditText) dialog.findViewById(R.id.reportText)).setText(freeText);
            host.answerDialogYes();
        }
        host.until("main map", 5000, () -> host.front() instanceof MainMapActivity);
    }

    void alarmAndConfirm() {
        Activity map = host.front();
        // The server's alarm command for 101 shows the new-alarm frame on the main map. The wait
        // also requires the frame's address text, not only its visibility.
        server.command("alarm 101");
        View frame = map.findViewById(R.id.NewAlarmEventFrm);
        host.until("alarm frame", 10000, () -> frame.getVisibility() == View.VISIBLE
                && Host.text(frame, R.id.textView3).startsWith("Адрес"));
        // Confirming opens the object's card again, ready for the next report.
        frame.findViewById(R.id.ConfirmBtn).performClick();
        host.until("object card", 10000, () -> host.front() instanceof ObjectTabCardActivity);
    }

    @Test
    public void eachReportSends27SetsFreeAndBringsBackTheMainMap() {
        report(0, null);
        host.until("confirmed", 5000, () -> Host.logged(server, "event gbr1 object=101 code=27 comment=Событие подтверждено"));
        // The static status is checked directly, and then the main map's bottom text with it.
        assertEquals(1, MainMapActivity.SelectedStatus);
        assertTrue(card.isFinishing() || card.isDestroyed());
        Activity map = host.front();
        assertEquals("Свободен", Host.text(map, R.id.StatusTextBottom));

        alarmAndConfirm();
        report(1, null);
        host.until("false call", 5000, () -> Host.logged(server, "event gbr1 object=101 code=27 comment=Ложный вызов"));
        // Later rounds come back to the same main map activity, not to a new one.
        assertSame(map, host.front());

        alarmAndConfirm();
        report(0, "Окно закрыто, всё в порядке");
        host.until("free text", 5000, () -> Host.logged(server, "event gbr1 object=101 code=27 comment=Окно закрыто, всё в порядке"));
        assertSame(map, host.front());
        assertEquals(1, MainMapActivity.SelectedStatus);

        // The card's result marked the object's events handled.
        for (MirageEvent e : host.service.GetEvents())
            assertTrue(e.Handled);
    }

    @Test
    public void rejectionOnAlarmSends31() {
        // The reason is typed into the rejection dialog's text field, and the positive button
        // sends it.
        host.click(host.frontContent(), R.id.RejectBtn);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.reportText)).setText("Авария машины");
        host.answerDialogYes();
        host.until("main map", 5000, () -> host.front() instanceof MainMapActivity);
        host.until("event 31", 5000, () -> Host.logged(server, "event gbr1 object=101 code=31 comment=Авария машины"));
        assertEquals(5, MainMapActivity.SelectedStatus);
        assertEquals("Отказ реагирования", Host.text(host.front(), R.id.StatusTextBottom));
    }

    @Test
    public void operatorCancelWhileOnAlarmSends27AndBringsBackTheMainMap() {
        Activity info = tab(1);
        // Back is ignored while on the alarm.
        info.onBackPressed();
        // The pump lets any finish take effect before the card is checked.
        host.pump();
        assertFalse(card.isFinishing());

        // The server's cancel command for 101 reaches the card's tab while the crew is on the
        // alarm. The tab sends code 27 and brings back the main map.
        server.command("cancel 101 Отбой");
        host.until("main map", 10000, () -> host.front() instanceof MainMapActivity);
        host.until("event 27", 5000, () -> Host.logged(server, "event gbr1 object=101 code=27 comment=Вызов отменен оператором"));
        assertEquals(1, MainMapActivity.SelectedStatus);
        // The first event in the service's list must be marked handled.
        assertTrue(host.service.GetEvents().get(0).Handled);
    }
}
