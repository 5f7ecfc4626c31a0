/*
 * Checks MirageService's own work against a local MirageServer: the foreground notification, power
 * changes held for 180 s before they are reported, the crew state given at login, GPS reports,
 * cleaning by time, and reconnecting after a dropped link. Most tests assert on the lines that the
 * server prints for each request it gets, in the form "event gbr1 object=0 code=N". logIn is
 * overridden to also wait for STATE_CONNECTED, so each test starts with a live link.
 */
package ru.talmelia.MirageInformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import stubs.MirageServer;

/** Staying connected, GPS reports and power events: MirageService's own work. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppTest {

    @Override
    void logIn(MirageServer s, Host h) {
        super.logIn(s, h);
        // Without this wait, a test could act before the link is up and see no request logged.
        host.until("connected", 10000, () -> host.service.State == MirageService.STATE_CONNECTED);
    }

    @Test
    public void theServiceRunsInTheForeground() {
        // No login here: the foreground notification has to be there from start alone.
        host = new Host();
        host.start();
        Notification n = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Уведомления доставляются в режиме онлайн", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void powerChangeLasting180sSendsItsEvent() throws Exception {
        logIn(Host.server(), new Host());
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // 170 s is under the 180 s the change must last, so no event may be logged yet. The next
        // wait allows up to 190 s in all.
        host.run(170000);
        assertFalse(Host.logged(server, "code=47"));
        host.until("event 47", 20000, () -> Host.logged(server, "event gbr1 object=0 code=47"));
        assertTrue(host.service.isPowerConnected);
    }

    @Test
    public void powerToggledBackWithinASecondLeavesNoCount() throws Exception {
        logIn(Host.server(), new Host());
        // Two full connect and disconnect cycles, ending disconnected, all before any count can
        // finish.
        for (String action : new String[]{Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED})
            host.app.sendBroadcast(new Intent(action));
        host.pump();
        // The counter's one thread is free once the first count sees its stop: none is left to run.
        host.service.powerReceiver.executorService.submit(() -> {}).get(3, TimeUnit.SECONDS);
        assertFalse(host.service.isPowerConnected);
    }

    @Test
    public void crewStateNotDefinedSendsFree() throws Exception {
        logIn(Host.server(), new Host());
        host.until("event 27", 5000, () -> Host.logged(server, "event gbr1 object=0 code=27"));
        // The server maps event 27 to state 1, and the map's selected status must follow.
        assertEquals(1, MainMapActivity.SelectedStatus);
    }

    @Test
    public void crewStateOnAlarmReopensTheObjectCard() throws Exception {
        // The second user line carries state 4 and object 101, so the login answer puts the crew
        // on that object. The service then opens its card instead of sending 27.
        logIn(Host.server("user|gbr1|1111|1\n", "user|gbr1|1111|1|4|101\n"), new Host());
        host.until("object card", 10000, () -> host.front() instanceof ObjectTabCardActivity);
        Activity card = host.front();
        assertEquals("Магазин \"Продукты\"", Host.text(card, R.id.ObjNameTxt));
        assertEquals("ул. Садовая, 5", card.getIntent().getStringExtra("ObjectAddress"));
        assertArrayEquals(new String[]{"Входная дверь", "Окно склада", "Тревожная кнопка"},
                card.getIntent().getStringArrayExtra("ObjectSensorsNames"));
        assertEquals(4, MainMapActivity.SelectedStatus);
        assertFalse(Host.logged(server, "code=27"));
    }

    @Test
    public void powerStateZeroSendsTheBatteryState() throws Exception {
        // A charging battery at login gives code 47, the same event that the power-connected test
        // waits for, and never 48.
        logIn(Host.server(), new Host(BatteryManager.BATTERY_STATUS_CHARGING));
        host.until("event 47", 5000, () -> Host.logged(server, "event gbr1 object=0 code=47"));
        assertFalse(Host.logged(server, "code=48"));
    }

    @Test
    public void locationIsSentEveryGpsPeriod() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Settings and the GPS permission must be in place before login, because the service reads
        // them when it starts; GPSPeriod 2 means a report every 2 s.
        app.getSharedPreferences("ru.talmelia.MirageInformer", Context.MODE_PRIVATE).edit()
                .putBoolean("UseSound", true).putBoolean("UseGPS", true).putLong("GPSPeriod", 2).commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        logIn(Host.server(), new Host());
        host.until("first location", 10000, () -> locations() == 1);
        // Every 2 s (the work loop ticks each second): 2 or 3 more in 6 s, not 6.
        host.run(6000);
        // The upper bound allows for timing slack; 6 would mean a report on every tick of the
        // loop.
        assertTrue(locations() >= 2 && locations() <= 5);
        assertEquals(55.75, host.service.LastLat, 1e-9);

        // Destroyed, the service ends its link and its location updates.
        Host closed = host;
        host = null;
        closed.close();
        ClientTest.waitFor("the link closed", () -> Host.logged(server, "disconnected gbr1"));
        // No location listener may remain registered after the service is destroyed.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void cleaningByTimeRemovesTheEventsOfTheLastMinutes() throws Exception {
        logIn(Host.server(), new Host());
        server.command("event 3 1 101");
        server.command("event 3 1 102");
        host.until("events", 10000, () -> host.service.GetEvents().size() == 2);
        // One event is handled and one is not, so the cleaning below must also drop an unhandled
        // one and reset the counter.
        host.service.SetHandled(0);

        // A window of 0 minutes removes nothing; 10 minutes covers both events, which were just
        // received.
        host.service.CleanEventsByTime(0);
        assertEquals(2, host.service.GetEvents().size());
        host.service.CleanEventsByTime(10);
        assertEquals(0, host.service.GetEvents().size());
        assertEquals(0, host.service.UnhandledCount);
    }

    long locations() {
        // The coordinates must come through as the strings 55.75 and 37.61 for a line to count.
        return server.log().stream().filter(l -> l.startsWith("location gbr1 lat=55.75 lon=37.61")).count();
    }

    @Test
    public void droppedLinkIsNotifiedAndReconnectsAndQueuedEventsAreResent() throws Exception {
        logIn(Host.server(), new Host());
        host.until("map screen", 5000, () -> host.front() instanceof MainMapActivity);
        // The port is kept so the new server can listen at the address the service keeps retrying.
        int port = server.port();
        server.stop();
        host.until("drop", 5000, () -> host.service.State == MirageService.STATE_DISCONNECTED);

        // Free while offline: queued.
        host.click(host.front(), R.id.StatusFreeBtn);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        host.until("lost-connection notification", 20000, () -> {
            Notification n = shadowOf(nm).getNotification(1);
            return n != null && "Ошибка подключения Stemax ГБР".equals(n.extras.getString(Notification.EXTRA_TEXT));
        });

        // A new MirageServer starts with an empty log, so the counts below see only what was sent
        // over the new link.
        server = new MirageServer(Paths.get("stubs/server-data.txt")).start(port);
        host.until("reconnect", 25000, () -> host.service.State == MirageService.STATE_CONNECTED);
        host.until("queued event resent", 10000, () -> Host.logged(server, "event gbr1 object=0 code=27"));
        assertEquals("Подключен", Host.text(host.front(), R.id.ConnectionStateTxt));
        // Each is sent once: the queued one, then the battery state.
        host.run(3000);
        // Code 27 is the status queued while offline; it must be sent once, not once per reconnect
        // attempt.
        assertEquals(1, server.log().stream().filter(l -> l.startsWith("event gbr1 object=0 code=27")).count());
        assertEquals(1, server.log().stream().filter(l -> l.startsWith("event gbr1 object=0 code=48")).count());
    }
}
