/*
 * Logs in to a test server with the default data, goes back from the main map to the login screen
 * and opens the debug screen from there. Its RecyclerView is polled until rows are laid out, then
 * each row's text is read. The first row must be the service's creation entry, and one row the
 * connection entry.
 */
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

/** The debug log, opened from the login screen, lists what the service logged. */
@RunWith(RobolectricTestRunner.class)
public class DebugTest extends AppTest {

    @Test
    public void debugScreenListsTheServiceLog() throws Exception {
        logIn(Host.server(), new Host());
        host.until("map screen", 10000, () -> host.front() instanceof MainMapActivity);
        // Back from the map leads to the login screen, which holds DebugBtn.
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
    }
}
