/*
 * Watches external power for MirageService and reports a change only if it lasts for a full
 * countdown. The constructor records the current charging state in service.isPowerConnected. On
 * each connect or disconnect broadcast, onReceive cancels any running count and, when the new
 * state differs from the recorded one, queues a count on a single-thread executor. After 180
 * one-second ticks the count sends the power event through SendEventAsync and updates
 * isPowerConnected. Example: power is unplugged and then plugged back in 60 s later; the second
 * broadcast cancels the count and, since isPowerConnected is still true, starts none, so nothing
 * is sent.
 */
package ru.talmelia.MirageInformer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PowerConnectionBroadcastReceiver extends BroadcastReceiver {

    static final byte OBJECT_EVENT_GBR_POWERON = (byte)0x2F;           // Программное включение внешнего питания
    static final byte OBJECT_EVENT_GBR_POWEROFF = (byte)0x30;          // Программное выключение внешнего питания

    /**
     * This is the number of ticks; with one-second sleeps it gives roughly a three-minute wait
     * before the event is sent.
     */
    private final int STOP_COUNTER_VALUE = 180;
    private volatile boolean isWorking = false;
    /**
     * Numbers the counts. stopCount moves it on, so a count that was queued before a stop never
     * runs, even though it sets isWorking itself.
     */
    private volatile int countNumber = 0;
    MirageService service;

    ExecutorService executorService;

    public PowerConnectionBroadcastReceiver(MirageService service){
        this.service = service;
        // With one thread, counts run one after another. A cancelled count leaves its loop after
        // its current sleep, and then the next queued count starts.
        executorService = Executors.newFixedThreadPool(1);
        getPowerState();
    }

    public void getPowerState(){
        // Registering a null receiver for the sticky battery intent only returns the last battery
        // broadcast without subscribing. A missing status reads as -1 and counts as not connected.
        Intent batteryStatus = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Both charging and full count as external power being connected.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        service.isPowerConnected = isCharging;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_POWER_CONNECTED)){
                // Any pending count is cancelled first, so a quick flip back to the recorded state
                // leaves no count running.
                stopCount();
                if (!service.isPowerConnected){
                    startCount(OBJECT_EVENT_GBR_POWERON);
                }
            }
            else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)){
                stopCount();
                if (service.isPowerConnected){
                    startCount(OBJECT_EVENT_GBR_POWEROFF);
                }
            }
    }

    private void startCount(final byte powerCommand) {

        //Проверяем, запущен ли таймер
        if (isWorking){
            stopCount();
            //Добавить условие, что пришло задание отключения или таймер не запущен (таймер запущен 180)
        }

        // Each count captures its own number and keeps running only while it is still the latest.
        final int number = ++countNumber;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                isWorking = true;
                int counter = 0;
                // Example: count 3 is running and the power flips. stopCount raises countNumber to
                // 4 and startCount raises it to 5, so count 3 exits at its next check and count 5
                // takes over.
                while (isWorking && number == countNumber){
                    Log.d("tag", "Таймер тик: " + ++counter);

                    // When the counter reaches 180 the event is sent once. Clearing isWorking then
                    // ends the loop after one more sleep.
                    if (counter >= STOP_COUNTER_VALUE){
                    switch (powerCommand){
                        case OBJECT_EVENT_GBR_POWERON:
                            // The event goes out with 0 and an empty string as its other
                            // arguments, and the recorded state is switched to match.
                            service.SendEventAsync(0, OBJECT_EVENT_GBR_POWERON, "");
                            service.isPowerConnected = true;
                            Log.d("tag", "Внешнее питание подключено");
                            break;
                        case OBJECT_EVENT_GBR_POWEROFF:
                            service.SendEventAsync(0, OBJECT_EVENT_GBR_POWEROFF, "");
                            service.isPowerConnected = false;
                            Log.d("tag", "Внешнее питание отключено");
                            break;
                    }

                        isWorking = false;
                    }

                    try {

                        // The one-second sleep paces the ticks. An interruption is only logged,
                        // and the loop carries on.
                        Thread.sleep(1000);

                    } catch (Exception ex){
                        Log.d("tag", "Can't sleep!");
                    }
                }
            }
        });
    }

    /**
     * Clearing the flag stops the current loop at its next check. Bumping the number also stops
     * any count that was queued but has not started yet.
     */
    private void stopCount(){
        isWorking = false;
        ++countNumber;
    }

}
