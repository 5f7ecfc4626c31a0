/*
 * Drives the login screen end to end under Robolectric: each test calls startApp with a server, or
 * null for none, then uses host to type the fields, click, and poll with host.until and a timeout
 * in milliseconds for results that do not arrive at once. The server and host fields come from
 * AppTest, and some tests replace them part way through to restart the app or the server, so later
 * calls act on the new instances. Outcomes are checked in three places: which activity is in
 * front, the state text on screen, and the lines the server logs.
 */
package ru.talmelia.MirageInformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import stubs.MirageServer;

/** Logging in and editing the IMEI, from the login screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * Assigns the server before starting a fresh Host; passing null leaves no server at all.
     */
    void startApp(MirageServer s) throws Exception {
        server = s;
        host = new Host();
        host.start();
    }

    @Test
    public void knownUserLogsInAndTheMapOpens() throws Exception {
        startApp(Host.server());
        host.login("127.0.0.1", server.port(), "gbr1", "1111");
        host.until("map screen", 10000, () -> host.front() instanceof MainMapActivity);
        assertEquals("Подключен", Host.text(host.front(), R.id.ConnectionStateTxt));
        // A login is known to succeed once the map replaces the login screen, and with no IMEI
        // typed the server logs an empty imei= field.
        assertTrue(Host.logged(server, "connect gbr1 imei= ok"));
    }

    @Test
    public void refusalShowsTheReasonAndTheFailureFrame() throws Exception {
        startApp(Host.server());
        Activity main = host.front();
        // The frame is looked up once and reused for both refusals, so both waits watch the same
        // view.
        View frame = main.findViewById(R.id.ConnectFaledFrm);
        host.login("127.0.0.1", server.port(), "gbr1", "wrong");
        host.until("refusal", 10000, () -> frame.getVisibility() == View.VISIBLE);
        assertEquals("Неверное имя пользователя или пароль", Host.text(main, R.id.ConnectionStateTxt));
        // While the failure frame shows, the user field is disabled until the frame is dismissed.
        assertFalse(main.findViewById(R.id.ServerUserEdt).isEnabled());

        // The frame's own Connect hides it and gives the form back.
        frame.findViewById(R.id.ConnectBtn).performClick();
        assertEquals(View.GONE, frame.getVisibility());
        assertTrue(main.findViewById(R.id.ServerUserEdt).isEnabled());

        // Its Exit closes the login screen.
        host.login("127.0.0.1", server.port(), "gbr1", "wrong");
        host.until("second refusal", 10000, () -> frame.getVisibility() == View.VISIBLE);
        frame.findViewById(R.id.ExitBtn).performClick();
        // Exit finishes the login activity instead of moving to another screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void nothingListeningGivesConnectionError() throws Exception {
        // Binds an ephemeral port and closes the socket at once, so the login goes to a port with
        // nothing listening and must fail to connect.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        startApp(null);
        host.login("127.0.0.1", port, "gbr1", "1111");
        host.until("connection error", 15000, () -> Host.text(host.front(), R.id.ConnectionStateTxt).equals("Ошибка подключения"));
        // After the error the app stays on the login screen.
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void serverOlderThan525IsRefused() throws Exception {
        // With 5.2.4 as the second argument the login is refused as outdated, while 5.2.5 further
        // down is accepted, so 5.2.5 is the lowest version let in.
        startApp(Host.server("version|5.4.1", "version|5.2.4"));
        host.login("127.0.0.1", server.port(), "gbr1", "1111");
        host.until("outdated server", 10000, () -> Host.text(host.front(), R.id.ConnectionStateTxt).equals("Версия сервера устарела"));
        assertTrue(host.front() instanceof MainActivity);
        // Waits for the server to log the disconnect before stopping it, so the next login starts
        // on a closed link.
        host.until("link closed", 5000, () -> Host.logged(server, "disconnected gbr1"));
        server.stop();

        // A new server on the same running app: no restart is needed after an outdated refusal.
        server = Host.server("version|5.4.1", "version|5.2.5");
        host.login("127.0.0.1", server.port(), "gbr1", "1111");
        host.until("map screen", 10000, () -> host.front() instanceof MainMapActivity);
        assertEquals("Подключен", Host.text(host.front(), R.id.ConnectionStateTxt));
    }

    @Test
    public void fieldsComeBackOnTheNextStartThePasswordOnlyWithTheBox() throws Exception {
        // No server: the test checks only what the fields keep from one start to the next.
        startApp(null);
        Host.type(host.front(), "10.0.0.5", "7010", "gbr2", "2222");
        host.click(host.front(), R.id.NextBtn);
        host.close();

        // A new Host is a fresh start of the app, and the fields below are what it restores.
        host = new Host();
        Activity main = host.start();
        assertEquals("10.0.0.5", Host.text(main, R.id.ServerAddressEdt));
        assertEquals("7010", Host.text(main, R.id.ServerPortEdt));
        assertEquals("gbr2", Host.text(main, R.id.ServerUserEdt));
        // With the save-password box left unchecked, the password comes back empty.
        assertEquals("", Host.text(main, R.id.ServerPasswordEdt));

        ((CheckBox) main.findViewById(R.id.SavePasswordChk)).setChecked(true);
        Host.type(main, "10.0.0.5", "7010", "gbr2", "2222");
        host.click(main, R.id.NextBtn);
        host.close();

        host = new Host();
        main = host.start();
        assertEquals("2222", Host.text(main, R.id.ServerPasswordEdt));
        assertTrue(((CheckBox) main.findViewById(R.id.SavePasswordChk)).isChecked());
    }

    @Test
    public void connectWhileConnectedSendsByeAndDisconnects() throws Exception {
        startApp(Host.server());
        host.login("127.0.0.1", server.port(), "gbr1", "1111");
        host.until("map screen", 10000, () -> host.front() instanceof MainMapActivity);

        // Back from the map returns to the login screen.
        host.front().onBackPressed();
        host.pump();
        Activity main = host.front();
        assertTrue(main instanceof MainActivity);
        // While connected, the same button offers to disconnect, so the click below disconnects.
        assertEquals("Отключиться", Host.text(main, R.id.ConnectBtn));

        host.click(main, R.id.ConnectBtn);
        host.until("disconnected", 10000, () -> Host.text(main, R.id.ConnectionStateTxt).equals("Не подключен"));
        host.until("bye", 5000, () -> Host.logged(server, "bye gbr1"));
    }

    @Test
    public void typedImeiIsSavedAndSentAtTheNextLogin() throws Exception {
        startApp(Host.server());
        // IMEIBtn opens the IMEI editor, and its OK returns to the login screen.
        host.click(host.front(), R.id.IMEIBtn);
        Activity imei = host.front();
        assertTrue(imei instanceof IMEIEdtActivity);
        ((EditText) imei.findViewById(R.id.IMEIEdt)).setText("356938035643809");
        host.click(imei, R.id.OKBtn);
        assertTrue(host.front() instanceof MainActivity);

        host.login("127.0.0.1", server.port(), "gbr1", "1111");
        host.until("map screen", 10000, () -> host.front() instanceof MainMapActivity);
        assertTrue(Host.logged(server, "connect gbr1 imei=356938035643809 ok"));
        host.close();

        // Saved: a new start sends it too.
        host = new Host();
        host.start();
        host.login("127.0.0.1", server.port(), "gbr1", "1111");
        host.until("map screen", 10000, () -> host.front() instanceof MainMapActivity);
        // Both logins reach the same server, so two matching lines prove the second start also
        // sent the IMEI.
        assertEquals(2, server.log().stream().filter(l -> l.contains("imei=356938035643809 ok")).count());
    }
}
