/*
 * Drives the events list screen (MessagesActivity) against a local MirageServer and checks what it
 * shows against what the service caches. Each test starts logged in on the map. openList opens the
 * list from the map's GetAlarmsBtn, and push sends a console command to the server and waits for
 * the list's counter to catch up. row and header then read the cells back as text. openList has to
 * run before push, row or header, since all three read the list field it sets.
 */
package ru.talmelia.MirageInformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Receiving events and the events list. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTest {

    /**
     * Null until openList runs; push, row and header all read it.
     */
    MessagesActivity list;

    @Before
    public void openTheMap() throws Exception {
        logInToTheMap();
    }

    void openList() {
        // The list is opened from the map screen's button, so it must be the front activity at the
        // time; the cast fails if another screen is in front.
        host.click(host.front(), R.id.GetAlarmsBtn);
        list = (MessagesActivity) host.front();
    }

    void push(String command, int expectedCount) {
        server.command(command);
        // expectedCount is the running total shown in EventCountTxt after this push, not the
        // number of new events: the third push in a test passes 3.
        host.until("event in the list", 10000, () -> Host.text(list, R.id.EventCountTxt).equals(String.valueOf(expectedCount)));
    }

    /** The cells of a row as the list shows them. */
    List<String> row(int position) {
        ListView lv = list.findViewById(R.id.EventListView);
        // A null convertView makes the adapter build a fresh row; its first child holds one cell
        // per column, in display order.
        ViewGroup cells = (ViewGroup) ((ViewGroup) lv.getAdapter().getView(position, null, lv)).getChildAt(0);
        List<String> out = new ArrayList<>();
        // Unlike header, no visibility filter here: every child of the row is read by its own id.
        for (int i = 0; i < cells.getChildCount(); i++) out.add(Host.text(cells.getChildAt(i), cells.getChildAt(i).getId()));
        return out;
    }

    List<String> header() {
        ViewGroup cells = (ViewGroup) ((ViewGroup) list.findViewById(R.id.header)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++)
            if (cells.getChildAt(i).getVisibility() == View.VISIBLE) out.add(Host.text(cells.getChildAt(i), cells.getChildAt(i).getId()));
        return out;
    }

    @Test
    public void pushedEventsAreCachedAcknowledgedNotifiedAndListedDecoded() {
        // An alarm on the map, refused there, then the list.
        server.command("alarm 101 2");
        // The alarm pushed by the server shows first on the map screen, not in the list; refusing
        // it asks for a report text and a confirmation.
        View frame = host.front().findViewById(R.id.NewAlarmEventFrm);
        host.until("alarm frame", 10000, () -> frame.getVisibility() == View.VISIBLE);
        frame.findViewById(R.id.CancelBtn).performClick();
        host.pump();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.reportText)).setText("Занят");
        host.answerDialogYes();
        openList();
        assertEquals("1", Host.text(list, R.id.EventCountTxt));

        // Pushes to object 102 with no sensor, so the server sends an empty sensor name and the
        // fifth cell of row 0 is empty.
        push("event 3 1 102", 2);
        // Locale.US keeps the digits ASCII so the regex matches; only the date part is fixed, and
        // the time is checked as HH:mm:ss.
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
        List<String> newest = row(0);
        assertTrue(newest.get(0).matches(today + " \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(List.of("Норма", "1002", "Аптека", ""), newest.subList(1, 5));
        // The refused alarm is now the older row. Its sensor 2 gives both a sensor name and the
        // number 2, so this row has one cell more to check than row 0.
        assertEquals(List.of("Запрос реагирования", "1001", "Магазин \"Продукты\"", "Окно склада", "2"), row(1).subList(1, 6));

        // Cached by the service, the unhandled one first, and acknowledged to the server.
        List<MirageEvent> cache = host.service.GetEvents();
        // The service orders unhandled events first, so the later event for 102 comes before the
        // alarm that the refusal marked handled.
        assertEquals(102, cache.get(0).Object_ID);
        assertFalse(cache.get(0).Handled);
        assertTrue(cache.get(1).Handled);
        assertEquals(1, host.service.UnhandledCount);
        // The server numbers events from 1, so the alarm is event 1 and the pushed event is 2;
        // each must be acknowledged by id.
        host.until("acks", 5000, () -> Host.logged(server, "ack gbr1 event=1") && Host.logged(server, "ack gbr1 event=2"));

        NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Получено новое сообщение Stemax ГБР", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(host.service.player.isPlaying());
    }

    @Test
    public void handleMarksEveryEventOfTheObjectHandledInOrder() {
        // Events 1 and 3 belong to object 101 and event 2 to 102; row 0 is the newest, event 3.
        openList();
        push("event 3 2 101", 1);
        push("event 3 1 102", 2);
        push("event 3 1 101", 3);

        // Called directly with null parent and view; only the position selects the row.
        list.onItemClick(null, null, 0, 0);
        host.click(list, R.id.HandleBtn);
        host.answerDialogYes();

        // Unhandled first, then the handled ones by id, newest first.
        List<MirageEvent> cache = host.service.GetEvents();
        assertEquals(List.of(2L, 3L, 1L), List.of(cache.get(0).Id, cache.get(1).Id, cache.get(2).Id));
        assertEquals(List.of(false, true, true), List.of(cache.get(0).Handled, cache.get(1).Handled, cache.get(2).Handled));
        assertEquals(1, host.service.UnhandledCount);
        // Only event 2 is left unhandled, so object 102's row moves to the top.
        assertEquals("Аптека", row(0).get(3));
        assertEquals(View.GONE, list.findViewById(R.id.HandleFrm).getVisibility());
    }

    @Test
    public void deleteRemovesOneAndClearRemovesAll() {
        openList();
        push("event 3 2 101", 1);
        push("event 3 1 102", 2);

        // Rows are newest first, so position 1 is event 1 of object 101, and deleting it leaves
        // only 102.
        list.onItemClick(null, null, 1, 0);
        host.click(list, R.id.DeleteBtn);
        host.answerDialogYes();
        assertEquals("1", Host.text(list, R.id.EventCountTxt));
        assertEquals(1, host.service.GetEvents().size());
        assertEquals(102, host.service.GetEvents().get(0).Object_ID);

        host.click(list, R.id.ClearBtn);
        host.answerDialogYes();
        assertEquals("0", Host.text(list, R.id.EventCountTxt));
        assertEquals(0, host.service.GetEvents().size());
        assertEquals(0, host.service.UnhandledCount);
    }

    @Test
    public void getAlarmsLoadsTheLastMinutesFromTheServer() {
        openList();
        push("event 3 2 101", 1);
        push("event 3 1 102", 2);
        host.click(list, R.id.ClearBtn);
        host.answerDialogYes();

        // After clearing, the list is empty; confirming asks the server to resend its history of
        // the last 5 minutes, which holds both pushed events, hence sent=2.
        host.click(list, R.id.GetAlarmsBtn);
        Dialog d = ShadowDialog.getLatestDialog();
        host.answerDialogYes();
        host.until("events again", 10000, () -> host.service.GetEvents().size() == 2);
        assertTrue(Host.logged(server, "alarms gbr1 minutes=5 sent=2"));
        host.until("list again", 5000, () -> Host.text(list, R.id.EventCountTxt).equals("2"));
        // The button is clickable again once the reload is over.
        assertTrue(list.findViewById(R.id.GetAlarmsBtn).isClickable());
    }

    @Test
    public void cardAndLongClickOpenTheObjectCardAndItsReturnMarksTheObjectHandled() {
        openList();
        // Pushed 102 first, so row 0 is the event of 101.
        push("event 3 1 102", 1);
        push("event 3 2 101", 2);

        // The card's object on the row above another object's unhandled event.
        list.onItemClick(null, null, 0, 0);
        host.click(list, R.id.CardBtn);
        host.until("card of 101", 10000, () -> host.front() instanceof ObjectTabCardActivity);
        assertEquals("Магазин \"Продукты\"", Host.text(host.front(), R.id.ObjNameTxt));
        // Object 101 has three sensors, passed to the card as names in the intent.
        assertEquals(3, host.front().getIntent().getStringArrayExtra("ObjectSensorsNames").length);
        // Returning, the card's ObjectID marks that object's events handled.
        host.front().finish();
        host.pump();
        assertTrue(host.front() == list);
        for (MirageEvent e : host.service.GetEvents())
            assertEquals(e.Object_ID == 101, e.Handled);
        // The unhandled row moves up as in the service.
        assertEquals("Аптека", row(0).get(3));

        // A long click opens the card of the row pressed.
        ListView lv = list.findViewById(R.id.EventListView);
        // The listener is invoked directly on row 0, which by now is the unhandled event of 102.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        host.until("card of 102", 10000, () -> host.front() instanceof ObjectTabCardActivity);
        assertEquals("Аптека", Host.text(host.front(), R.id.ObjNameTxt));
        host.front().finish();
        host.pump();

        for (MirageEvent e : host.service.GetEvents())
            assertTrue(e.Handled);
    }

    void dropOn(View source, View target) {
        // DragEvent has no public constructor, so it is built and filled by reflection.
        DragEvent drop = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(drop, "mAction", DragEvent.ACTION_DROP);
        // mLocalState is what the listener gets from getLocalState, so it tells the target which
        // item was dragged onto it.
        ReflectionHelpers.setField(drop, "mLocalState", source);
        // What Android does with a drop on the item: its drag listener gets it.
        ReflectionHelpers.callInstanceMethod(target, "callDragEventHandler", ReflectionHelpers.ClassParameter.from(DragEvent.class, drop));
    }

    @Test
    public void columnSettingsAreSavedAndRebuildTheList() throws Exception {
        openList();
        push("event 3 1 102", 1);
        // The six columns shown before any settings are saved.
        assertEquals(List.of("Время", "Событие", "№ Объекта", "Объект", "Шлейф", "№ Шлейфа"), header());

        host.click(list, R.id.MenuBtn);
        View page = list.findViewById(R.id.EventSettingsFrm);
        assertEquals(View.VISIBLE, page.getVisibility());
        ((CheckBox) page.findViewById(R.id.checkBox2)).setChecked(false);
        // Unchecking box 2 hides Событие; dropping Item1 on Item4 moves Время to the fourth slot:
        // Событие, № Объекта, Объект, Время, Шлейф, № Шлейфа. Without Событие this is the
        // five-column header asserted below.
        dropOn(page.findViewById(R.id.Item1), page.findViewById(R.id.Item4));
        assertEquals("Время", Host.text(page, R.id.textView4));
        page.findViewById(R.id.OKBtn).performClick();

        assertEquals(List.of("№ Объекта", "Объект", "Время", "Шлейф", "№ Шлейфа"), header());
        assertEquals(List.of("1002", "Аптека"), row(0).subList(0, 2));
        // With one column hidden, a row has five cells and starts with the object's number and
        // name.
        assertEquals(5, row(0).size());

        // Applied again after a restart.
        host.close();
        // A new Host must read the saved order back, not keep it in memory.
        host = new Host();
        host.start();
        host.click(host.front(), R.id.NextBtn);
        openList();
        assertEquals(List.of("№ Объекта", "Объект", "Время", "Шлейф", "№ Шлейфа"), header());

        // Toggle all, then the defaults.
        host.click(list, R.id.MenuBtn);
        page = list.findViewById(R.id.EventSettingsFrm);
        // The button toggles: the first press checks every box and the second clears them.
        page.findViewById(R.id.ResetColumnsBtn).performClick();
        assertTrue(((CheckBox) page.findViewById(R.id.checkBox1)).isChecked());
        page.findViewById(R.id.ResetColumnsBtn).performClick();
        assertFalse(((CheckBox) page.findViewById(R.id.checkBox6)).isChecked());
        page.findViewById(R.id.SetDefaultBtn).performClick();
        page.findViewById(R.id.OKBtn).performClick();
        // The default order differs from the one shown before any settings were saved: Объект
        // comes before Событие.
        assertEquals(List.of("Время", "Объект", "№ Объекта", "Событие", "Шлейф", "№ Шлейфа"), header());

        // Closed with Back, the menu gives the alarms button back.
        host.click(list, R.id.MenuBtn);
        // While the settings page is open, the alarms button is not clickable; Back must close the
        // page and restore it.
        assertFalse(list.findViewById(R.id.GetAlarmsBtn).isClickable());
        list.onBackPressed();
        assertTrue(list.findViewById(R.id.GetAlarmsBtn).isClickable());
    }
}
