/*
 * Drives a MirageClient on a thread of its own, without the app. Its listener records callbacks in
 * calls and packets in data. Both are copy-on-write lists because the session thread writes to
 * them while the test thread polls them through waitFor. One test logs in, receives a pushed event
 * and stops; the others check BitConverter with a request's trailing time bytes, and a failed
 * connection.
 */
package ru.talmelia.MirageInformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.MirageServer;

/** MirageClient, a standalone client session, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<MiragePacket> data = new CopyOnWriteArrayList<>();

    MirageClient client(int port) {
        MirageClient client = new MirageClient();
        client.ServerAddress = "127.0.0.1";
        client.ServerPort = port;
        client.SetListener(new MirageClient.OnClientListener() {
            public void onData(MiragePacket pack) { data.add(pack); }
            public void onConnected() { calls.add("connected"); }
            public void onDisconnected() { calls.add("disconnected"); }
            public void onError(String msg) { calls.add("error " + msg); }
            public void onTest() { calls.add("test"); }
        });
        return client;
    }

    /**
     * Polls every 10 ms for up to 10 seconds. Unlike Host.until it runs no looper, because the
     * client works on its own thread.
     */
    static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Host.sleep(10);
        }
    }

    @Test
    public void sessionConnectsAnswersReceivesEventsAndStops() throws Exception {
        MirageServer server = Host.server();
        try {
            MirageClient client = client(server.port());
            // Start runs the session until Stop, so it gets its own thread here.
            Thread session = new Thread(client::Start);
            session.start();
            waitFor("onConnected", () -> calls.contains("connected"));

            // The test writes the connect request itself; ReadAnswer then waits up to 5000 ms for
            // the reply.
            client.SocketSend(MiragePacket.MakeConnectRequest("gbr2", "2222", "356938035643809").Data);
            MiragePacket.ConnectAnswerPacket answer = (MiragePacket.ConnectAnswerPacket) client.ReadAnswer(5000);
            assertEquals(0, answer.Result);
            assertEquals(2, answer.Groups.length);
            assertEquals(5, answer.ServerVersion[0]);

            // The server pushes an alarm for object 201. The client acknowledges it, and the
            // server logs that acknowledgement as event 1.
            server.command("alarm 201 1");
            waitFor("onData", () -> data.size() == 1);
            MirageEvent event = ((MiragePacket.EventPacket) data.get(0)).Event;
            assertEquals(201, event.Object_ID);
            assertEquals(29, event.EventSubType);
            assertEquals("Дверь офиса", event.SensorName);
            waitFor("acknowledgement", () -> Host.logged(server, "ack gbr2 event=1"));

            client.SocketSend(MiragePacket.MakeTestRequest().Data);
            waitFor("onTest", () -> calls.contains("test"));

            client.Stop();
            session.join(5000);
            // Once Stop has ended the session, disconnected is the last callback.
            assertEquals("disconnected", calls.get(calls.size() - 1));
            waitFor("the connection closed", () -> Host.logged(server, "disconnected gbr2"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void intsAndEventTimesReadBackAsWritten() {
        byte[] b = new byte[4];
        // Bytes with their top bit set, and a negative value, show whether any byte is
        // sign-extended on the way back.
        for (int value : new int[]{0x1280A0FF, -2}) {
            BitConverter.PutInt(b, 0, value);
            assertEquals(value, BitConverter.GetInt(b, 0));
        }

        // The timed request ends with the event's own time: s, m, h, day, month, year, 0.
        long time = new GregorianCalendar(2024, Calendar.MARCH, 5, 6, 7, 8).getTimeInMillis();
        byte[] data = MiragePacket.MakeSendEventRequest(101, (byte) 30, "", time).Data;
        // The year 2024 is written as two bytes, 0x07 then 0xE8. The month byte is 3, one more
        // than Calendar.MARCH, which counts months from 0.
        assertArrayEquals(new byte[]{8, 7, 6, 5, 3, 0x07, (byte) 0xE8, 0}, Arrays.copyOfRange(data, data.length - 8, data.length));
    }

    @Test
    public void nothingListeningReportsTheError() throws Exception {
        int port;
        // The port was free, and it is closed again before the client starts, so the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        client(port).Start();
        // Start returns by itself after the failure, reporting disconnected before the error.
        assertEquals(List.of("disconnected", "error Не удалось подключиться"), calls);
    }
}
