package ru.talmelia.MirageInformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.MirageServer;

/** Job 18: the debug log, opened from the login screen, lists what the service logged. */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void debugScreenListsTheServiceLog() throws Exception {
        MirageServer server = Host.server();
        Host host = new Host();
        try {
            host.start();
            host.login("127.0.0.1", server.port(), "gbr1", "1111");
            host.until("map screen", 10000, () -> host.front() instanceof MainMapActivity);
            host.front().onBackPressed();
            host.pump();

            host.click(host.front(), R.id.DebugBtn);
            Activity debug = host.front();
            assertTrue(debug instanceof ActivityDebug);
            RecyclerView rows = debug.findViewById(R.id.debugList);
            host.until("rows", 5000, () -> rows.getChildCount() > 0);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++) shown.add(Host.text(rows.getChildAt(i), R.id.debugText));
            assertEquals("Сервис onCreate()", shown.get(0));
            assertTrue(shown.contains("Подключен к серверу"));
        } finally {
            host.close();
            server.stop();
        }
    }
}
