package ru.talmelia.MirageInformer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MirageServer;

/**
 * Plays Android's part under Robolectric and no more: it creates MirageService and hands its
 * binder to bindService, delivers startService to onStartCommand, holds the sticky battery
 * broadcast, has the device play the app's sounds, launches the activities that the app starts
 * (with their back stack and results) and runs the main looper. Tab activities get their real
 * parent, as Android gives it.
 */
public class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final MirageService service;
    final List<Entry> stack = new ArrayList<>();
    int starts = 0;
    long lastPump = System.currentTimeMillis();

    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode;
        boolean resumed = true;
    }

    public Host() {
        this(BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    public Host(int batteryStatus) {
        // State that outlives one run of the app in this JVM.
        MainMapActivity.SelectedStatus = 0;
        MirageService.debugList.clear();

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, batteryStatus));
        playSounds();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                Activity parent = ReflectionHelpers.getField(activity, "mParent");
                if (parent != null) ((ShadowActivity) shadowOf(activity)).setParent(parent);
            }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });

        service = Robolectric.buildService(MirageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MirageService.class), service.onBind(null));
    }

    /**
     * The device plays the built-in sound and any file that exists, as a phone does: a sound
     * lasts a day, so a looping one plays on until the app stops it.
     */
    void playSounds() {
        String builtIn = "android.resource://" + app.getPackageName() + "/" + R.raw.emergency;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Uri uri = Uri.parse(ReflectionHelpers.getField(source, "dataSource"));
            boolean exists = uri.toString().equals(builtIn) || "file".equals(uri.getScheme()) && new File(uri.getPath()).isFile();
            return exists ? new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0) : null;
        });
    }

    /** Launches the manifest's launcher activity. */
    public Activity start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launcher, -1, null);
        pump();
        return front();
    }

    /** Types the server and user into the login screen and presses Connect. */
    public void login(String address, int port, String user, String password) {
        type(front(), address, String.valueOf(port), user, password);
        click(front(), R.id.ConnectBtn);
    }

    /** Types the server and user into the login screen's fields. */
    public static void type(Activity main, String address, String port, String user, String password) {
        ((EditText) main.findViewById(R.id.ServerAddressEdt)).setText(address);
        ((EditText) main.findViewById(R.id.ServerPortEdt)).setText(port);
        ((EditText) main.findViewById(R.id.ServerUserEdt)).setText(user);
        ((EditText) main.findViewById(R.id.ServerPasswordEdt)).setText(password);
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The activity that the front tab shows, or the front activity. */
    public Activity frontContent() {
        Activity front = front();
        if (front instanceof ActivityGroup)
            return ((ActivityGroup) front).getLocalActivityManager().getCurrentActivity();
        return front;
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent, int requestCode, Activity caller) {
        // An intent for the system (the permission request) is left unanswered, as by a user who
        // has not answered yet.
        if (intent.getComponent() == null) return;
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == cls) {
                    while (stack.size() > i + 1) remove(stack.size() - 1);
                    resumeTop();
                    return;
                }
            }
        }
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean stopTop = top != null && top.resumed;
        if (stopTop) {
            top.controller.pause();
            top.resumed = false;
        }
        Entry e = new Entry();
        e.controller = Robolectric.buildActivity(cls, intent);
        e.caller = caller;
        e.requestCode = requestCode;
        stack.add(e);
        e.controller.setup();
        if (stopTop) top.controller.stop();
    }

    /** The user goes to another app: the front activity pauses and stops, and the app's task stays. */
    public void home() {
        Entry top = stack.get(stack.size() - 1);
        top.controller.pause().stop();
        top.resumed = false;
        pump();
    }

    /** The activity that comes back to the front is restarted and resumed. */
    void resumeTop() {
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && !top.resumed) {
            top.controller.restart().resume();
            top.resumed = true;
        }
    }

    void remove(int index) {
        Entry e = stack.remove(index);
        if (e.resumed) e.controller.pause();
        e.controller.stop().destroy();
    }

    /**
     * Runs the main looper, its clock following the real time, and does what Android does with
     * what the app asked for.
     */
    public void pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
        startServices();

        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            remove(i);
            if (e.caller != null && e.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(a);
                shadowOf(e.caller).callOnActivityResult(e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop) resumeTop();
        }

        ShadowActivity.IntentForResult next;
        while (front() != null && (next = shadowOf(front()).getNextStartedActivityForResult()) != null)
            launch(next.intent, next.requestCode, frontContent());
        shadowOf(Looper.getMainLooper()).idle();
        startServices();

        // The app's own task with its top activity, and its process, in front only while an
        // activity of the app is resumed: what ActivityManager reports from API 21 on.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (front() != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = front().getComponentName();
            shadowOf(am).setTasks(Collections.singletonList(task));
        }
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = front() != null && stack.get(stack.size() - 1).resumed
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    void startServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            service.onStartCommand(started, 0, ++starts);
    }

    /** Pumps until the condition holds; fails after timeoutMs. */
    public void until(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Pumps for ms milliseconds. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("no view " + id + " in " + a, v != null);
        v.performClick();
        pump();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses a button of the dialog that shows last. */
    public void answerDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", d != null && d.isShowing());
        ((AlertDialog) d).getButton(which).performClick();
        pump();
    }

    public void answerDialogYes() {
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The texts that the front screen shows. */
    public List<String> visibleTexts() {
        List<String> out = new ArrayList<>();
        collect(front().getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    public void screenshot(File png) throws IOException {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Closes the app's screens and stops the service, as ending the app's process would. */
    public void close() {
        while (!stack.isEmpty()) remove(stack.size() - 1);
        // What the app asked to start and Android has not started yet ends with it.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        service.onDestroy();
    }

    /**
     * The server stand-in on a free port of 127.0.0.1, with a copy of its data file in which each
     * pair of strings given replaces the first by the second.
     */
    public static MirageServer server(String... replacements) throws IOException {
        String data = Files.readString(Paths.get("stubs/server-data.txt"));
        for (int i = 0; i < replacements.length; i += 2) data = data.replace(replacements[i], replacements[i + 1]);
        Path dir = Files.createTempDirectory("server");
        for (File f : new File("stubs").listFiles()) Files.copy(f.toPath(), dir.resolve(f.getName()));
        Files.writeString(dir.resolve("server-data.txt"), data);
        return new MirageServer(dir.resolve("server-data.txt")).start(0);
    }

    public static boolean logged(MirageServer server, String line) {
        for (String l : server.log()) if (l.contains(line)) return true;
        return false;
    }
}
