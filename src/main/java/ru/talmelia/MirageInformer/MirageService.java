/*
 * Runs as a foreground Android service that keeps one TCP link to a monitoring server, receives
 * event packets from it, and sends requests, position reports and status events to it. Connect
 * opens the socket on a new thread, and onConnected then starts the SocketListening reader thread
 * and logs in. The reader hands answers to SendPacketGetAnswer through packetIn and lock, puts
 * image parts in Answers, and passes events through onData into EventCache, sound and
 * notifications. A work loop started in onCreate sends test requests and position reports while
 * connected. onDisconnected closes the socket and, in reconnect mode, waits and calls Connect
 * again, while offlineEventsQueue carries unanswered events over to the next login.
 */
package ru.talmelia.MirageInformer;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves both as a bound service, whose clients reach it through ListenerBinder and get callbacks
 * through the single Listener, and as a started one, which onStartCommand moves to the foreground.
 * The LocationListener methods are empty; the work loop reads positions from GpsReceiver.
 */
public class MirageService extends Service implements LocationListener {
    
    /**
     * Debug log shared by all instances; logIt appends under this list's own monitor, so any
     * reader should hold the same monitor while iterating.
     */
    public static List<String> debugList = new ArrayList<>();
        
    NotificationManager nm;
    /**
     * Created and registered for power connected and disconnected broadcasts in onCreate, and
     * unregistered in onDestroy; it receives this service in its constructor.
     */
    PowerConnectionBroadcastReceiver powerReceiver;
    /**
     * Turns drops and recoveries into delayed notifications; it is fed only when cUseSound is set.
     */
    PendingStatusTimer pendingStatusTimer;

    /**
     * Read by onConnected to choose which power event to report; volatile, so a write from another
     * thread is seen by the connect thread that reads it.
     */
    public volatile boolean isPowerConnected;

    /**
     * Connection states kept in State and passed to Listener.onStateChanged; STATE_CONNECTING
     * covers both opening the socket and the login exchange.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    public final static int STATE_UNKNOWN = 3;    
    
    /**
     * Milliseconds that onDisconnected sleeps on its calling thread before it tries to reconnect.
     */
    final long SLEEP_TIME = 10000;
    /**
     * Milliseconds for each wait in SendPacketGetAnswer and for each image part in GetObjectImage.
     */
    final int ANSWER_TIME = 4500;
    /**
     * Milliseconds between test requests in the work loop; since the loop sleeps 1 s per pass and
     * diff must exceed this, a ping goes out 18 to 19 s after the previous attempt.
     */
    final int PING_INTERVAL = 18000;
    
    /**
     * Lowest packed server version whose event requests carry a timestamp; compared with
     * pcnVersion, which uses the same three-byte packing.
     */
    private final static int pcnVersionRequires = 328705;
    
    
    /**
     * Packed server version, set by each accepted login; it stays 0 before the first one, so
     * events sent earlier use the request form without a timestamp.
     */
    private int pcnVersion;

    public String ServerUser;
    String ServerPassword;    

    public GpsReceiver gpsReceiver;
    LocationManager lm;
    String best;
    /**
     * Seconds between position reports in the work loop; 0 turns reporting off. Loaded from and
     * saved to preferences.
     */
    long GPSPeriod = 10;    
    /**
     * Events waiting for a server answer, oldest first. SendEventAsync adds every event, each
     * non-null answer to an event request removes the head, and onConnected resends whatever is
     * left. addEventToQueue caps it at 100 entries.
     */
    final Queue<EventData> offlineEventsQueue = new LinkedList<>();
    /**
     * Time in ms of the last accepted login.
     */
    long StartTime = 0;

    /**
     * Consecutive work-loop test requests that got no answer; any answer and every accepted login
     * reset it to 0.
     */
    int lostPings = 0;

    /**
     * Alarm sound settings used by startSound and startSoundOnce. While SoundFile still holds its
     * initial text, the bundled emergency resource plays; any other value is joined with
     * SoundFilePath into a file URI.
     */
    boolean UseSound = true;
    boolean RepeatSound = true;
    String SoundFile = "Звук по умолчанию";
    String SoundFilePath = "";

    int AlarmCount = 5;
    
    /**
     * Connection-loss sound settings, used by cstartSound and showLostConnectionNotification;
     * cUseSound also decides whether pendingStatusTimer is fed at all.
     */
    boolean cUseSound = true;
    boolean cRepeatSound = false;
    String cSoundFile = "Звук по умолчанию";
    String cSoundFilePath = "";

    /**
     * Map settings that this class only loads from and saves to preferences; the initial values
     * are written the first time the preferences are empty.
     */
    int MapSourceType = 1;
    int MapNightMode = 0;
    int MapNightModeStartTime = 22;
    int MapNightModeEndTime = 8;

    private final String CLASS_TAG = "MirageService";

    /**
     * Every bind returns this same binder.
     */
    ListenerBinder binder = new ListenerBinder();
            
    /**
     * Keeps the SocketListening loop running. The connect thread sets it after the socket opens.
     * Connect, Disconnect, a failed login, two lost pings and a failed test in SendPacketGetAnswer
     * clear it, after which the loop ends and calls onDisconnected.
     */
    private boolean isRun;
    /**
     * Created once in onCreate and reused for every link; Connect sets its address and port before
     * each Open.
     */
    private TcpConnection tcpConnection;
    /**
     * Latest non-image answer, written by the reader thread and taken and cleared by
     * SendPacketGetAnswer.
     */
    private MiragePacket packetIn;
    
    /**
     * Guards the packetIn handoff between the reader thread and SendPacketGetAnswer.
     */
    private final Object lock = new Object();
    
    /**
     * Image-part answers in arrival order. The reader thread fills it, ReadImageAnswer drains it,
     * and GetObjectImage clears it before each request; each access holds its monitor.
     */
    ArrayList<MiragePacket> Answers = new ArrayList<>();

    /**
     * Values of the login answer's MobState that the switch in onConnected handles;
     * GBR_STATUS_CANCELED_BY_PCN is also passed to onGbrStatusChanged.
     */
    public final int GBR_STATUS_NOT_DEFINE = 0;
    public final int GBR_STATUS_FREE = 1;
    public final int GBR_STATUS_ON_ALARM = 4;
    public final int GBR_STATUS_ON_OBJECT = 7;
    public final int GBR_STATUS_CANCELED_BY_PCN = 8;  
    
    /**
     * Reason for the last null result from SendPacketGetAnswer; it is empty after a call that
     * returned an answer.
     */
    public String SendPacketError = "";
    /**
     * Written by the connect and reader threads and read by all others, including the work loop
     * and AsyncRequest tasks.
     */
    public int State = STATE_DISCONNECTED;
    /**
     * Text passed to the listener with State; given an empty message, onDisconnected keeps it
     * unless it still holds the connected text.
     */
    public String StateText = "Не подключен";
    
    /**
     * While set, the work loop sends no test requests.
     */
    private boolean receivingImage;
    
    /**
     * Monitor held by the sound methods for every change to player.
     */
    final Object playerCS = new Object();
    MediaPlayer player;
    
    /**
     * Ordered as described at SetHandled. UnhandledCount must equal the number of unhandled
     * entries. Both are changed on the reader thread and the UI thread, so each use holds the
     * EventCache lock.
     */
    ArrayList<MirageEvent> EventCache  = new ArrayList<>(0);
    int UnhandledCount = 0;
        
    /**
     * Called with no null check from Connect, onConnected, onDisconnected and onData, so
     * SetListener must run before Connect.
     */
    OnMirageServiceListener Listener = null;

    public interface OnMirageServiceListener {
        void onStateChanged(int state, String mess);
        void onEvent(MirageEvent ev);
        void onGbrStatusChanged(int status);
    }    
    
    /**
     * Reader loop on its own thread, started by onConnected. It appends socket bytes to buf and
     * splits off one parsed packet per pass. Answers go to the waiting request or to the image
     * list; events become onData calls plus an acknowledgement. The loop ends when isRun is
     * cleared or a read fails while connected, and calls onDisconnected in both cases.
     */
    class SocketListening implements Runnable {
        public void run() {
            // bytesUse counts the bytes in buf not yet consumed; each read fills the free space
            // after them, up to 65535 bytes in all.
            int bytesUse = 0;
            int bytesReaded = 0;
            int t = 65535;     
            byte[] buf = new byte[t];
            
            while (isRun) {
                // The -1 stays if Read throws, so an exception while connected counts as a broken
                // link below.
                bytesReaded = -1;

                try {
                    bytesReaded = tcpConnection.Read(buf, bytesUse, t - bytesUse, 100);

                    // A read of zero bytes adds nothing, but the buffer is still parsed, so a
                    // second packet that is already buffered is handled without a new read.
                    if (bytesReaded > 0) {
                        bytesUse += bytesReaded;
                    }
                }
                catch (Exception e) {
                    Log.d(CLASS_TAG, "Ошибка чтения сокета из сервиса. " + e.getMessage());
                    logIt("Ошибка чтения сокета из сервиса. " + e.getMessage());
                }

                // Only a failure while connected ends the loop here; onDisconnected has already
                // run, so the return skips the call after the loop.
                if (bytesReaded < 0 && State == STATE_CONNECTED) {
                    onDisconnected("Нет соединения");
                    logIt("СВЯЗЬ. Разрыв при чтении по сокету ");
                    Log.d(CLASS_TAG, "24.10: Запуск прерывания по ошибке внутри цикла");
                    return;
                }
                
                if (bytesUse != 0) {
                    MiragePacket mp = null;

                    try {
                        // ParseAnswer reads from the start of buf; when it gives null or throws,
                        // nothing is consumed and the bytes wait for the next read.
                        mp = MiragePacket.ParseAnswer(buf, bytesUse);                        
                    } 
                    catch (Exception e) {
                        Log.d(CLASS_TAG, "Ошибка разбора полученного пакета. " + e.getMessage());
                        logIt("Ошибка разбора полученного пакета. " + e.getMessage());
                    }
                    
                    if (mp != null) {
                        if (mp.IsAnswer == 1) {
                            // Части картинок складываются в отдельный список ответов
                            if (mp.QueryCode == MiragePacket.QUERY_OBJECTIMAGE) {
                                // One image request brings many answers, so image parts are
                                // queued for ReadImageAnswer. Every other answer overwrites
                                // the single packetIn slot read by SendPacketGetAnswer.
                                synchronized (Answers) {
                                    Answers.add(mp);
                                }
                            }
                            else {
                                packetIn = mp;
                            }

                            Log.d(CLASS_TAG, "Получен ответный пакет с типом " + (int) mp.QueryCode);

                            // notify wakes the thread in lock.wait inside SendPacketGetAnswer; it
                            // runs after packetIn is written, so the woken thread finds the
                            // packet.
                            synchronized (lock) {                                
                                lock.notify();
                                Log.d(CLASS_TAG, "Разблокировал ожидающий поток ");
                            }
                        }
                        else {
                            // Событие
                            try {                    
                                Log.d(CLASS_TAG, "Получено событие");                                

                                // Every non-answer packet is taken as an EventPacket; a packet of
                                // another type throws here, the catch logs it, and its bytes are
                                // still removed below.
                                MirageEvent ev = ((MiragePacket.EventPacket)mp).Event;

                                // События с номером объекта -1 не отображаются, но подтверждаются
                                if (ev.ObjectNumber != -1) {
                                    onData(mp);
                                }

                                // The acknowledgement carries the event Id and goes out for hidden
                                // events too; it is dropped if State is no longer connected.
                                MiragePacket answerPack = MiragePacket.MakeEventReceivedAnswer(((MiragePacket.EventPacket) mp).Event.Id);
                                Log.d(CLASS_TAG, "Отправка подтверждения получения события (" + ((MiragePacket.EventPacket) mp).Event.Id + ")");
                                SendPacketWithoutAnswer(answerPack.Data);
                                Log.d(CLASS_TAG, "Подтверждение получения события отправлено");
                            }
                            catch (Exception e) {
                                Log.d(CLASS_TAG, "Ошибка обработки полученного события. " + e.getMessage());
                                logIt("Ошибка обработки полученного события. " + e.getMessage());                                
                            }
                        }                                                
                        
                        try {
                            // Moves the unparsed tail to the front. With 120 bytes buffered and an
                            // 80-byte packet, 40 bytes move from offset 80 to 0 and bytesUse
                            // becomes 40. If mp.Length exceeds bytesUse, the copy throws and the
                            // whole buffer is discarded.
                            System.arraycopy(buf, mp.Length, buf, 0, bytesUse - mp.Length);                            
                        }
                        catch (Exception e) {
                            Log.d(CLASS_TAG, "Ошибка. " + e.getMessage());
                            logIt("Ошибка. " + e.getMessage());
                            bytesUse = 0;
                        }

                        if (bytesUse != 0) {
                            bytesUse -= mp.Length;
                        }
                    }
                }
            }

            // Reached when isRun was cleared elsewhere; the empty message keeps the current
            // StateText unless it is the connected text.
            onDisconnected("");
            logIt("СВЯЗЬ. Корректный разрыв соединения. Степень необходимости этого дисконнекта?");
            Log.d(CLASS_TAG, "Запуск естественного дисконнекта после цикла");
        }
    }
    
    /**
     * Runs one send on an AsyncTask background thread; execute uses the default serial executor,
     * so tasks run one after another in order. The WeakReference lets the service be collected
     * while tasks wait. When an answer is needed, a non-null answer removes the head of
     * offlineEventsQueue.
     */
    private static class AsyncRequest extends AsyncTask<Void,Void,Void> {
        byte[] data;
        boolean isAnswerNeeded;
        private WeakReference<MirageService> listenerRef;

        AsyncRequest(MirageService listener, byte[] data, boolean isAnswerNeeded) {
            super();
            this.data = data;
            this.listenerRef = new WeakReference<>(listener);
            this.isAnswerNeeded = isAnswerNeeded;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MirageService service = listenerRef.get();

            if (service != null) {
                if (isAnswerNeeded) {
                    if (service.SendPacketGetAnswer(data) != null) {
                        service.removeEventFromQueue();
                    }
                }
                else {
                    service.SendPacketWithoutAnswer(data);
                }
            }

            return null;
        }
    }
    
    /**
     * getService gives bound clients this service instance.
     */
    class ListenerBinder extends Binder {
        MirageService getService() { return MirageService.this; }
    }

    Intent notificationIntent;
    
    /**
     * Last position the work loop sent, reused while GpsReceiver has no fix.
     */
    public double LastLat = 0, LastLon = 0, LastBearing = 0;
    
    /**
     * Repeats the location setup that onCreate does only when fine location permission is already
     * granted. getBestProvider with false may pick a disabled provider, and updates are asked for
     * with no minimum time and a 1 m minimum distance. A SecurityException is only logged, and
     * gpsReceiver keeps its earlier value.
     */
    public void requestLocationManagerUpdatesByPermission() {
        try {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            
            best = lm.getBestProvider(criteria, false);
            lm.requestLocationUpdates(best, 0, 1, this);
            gpsReceiver = new GpsReceiver(this);
        }
        catch (SecurityException ex) {
            Log.e(CLASS_TAG, "Ошибка запроса сервиса местоположения: " + ex.getMessage());
        }
    }
    
    /**
     * Left empty; the work loop reads positions from GpsReceiver instead.
     */
    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Set from outside the class; the work loop reads it before each ping.
     */
    public void setReceivingImageFlag(boolean receivingImage) {
        this.receivingImage = receivingImage;
    }

    /**
     * Returns a shallow copy taken under the lock, so the caller can iterate while the cache
     * changes; the MirageEvent objects themselves are shared.
     */
    public ArrayList<MirageEvent> GetEvents() {
        synchronized (EventCache) {
            return (ArrayList<MirageEvent>)EventCache.clone();
        }
    }    
    
    /**
     * Empties the cache and resets the count together, so stopSound then finds no unhandled event
     * and stops the player.
     */
    public void CleanEvents() {
        synchronized (EventCache) {
            EventCache.clear();

            UnhandledCount = 0;
        }
        
        stopSound();
    }
    
    /**
     * Removes every event whose age, now minus its recorded time, is at most the given number of
     * minutes. Fields are read from me.Time at offsets 0, 2, 4, 6 and 8 with argument 1, and the
     * year at offset 10 with argument 2. The time is built in the device's local zone. With
     * minutes = 5 the limit is 300000 ms: an event 2 minutes old is removed, one 10 minutes old
     * stays, and one stamped in the future gives a negative age and is removed.
     */
    public void CleanEventsByTime(int minutes) {
        Date today = new Date();
        Date eventTime;
        long ms = today.getTime();

        int i,s,m,h,d,mo,y;
        
        synchronized (EventCache) {
            for (i = 0; i < EventCache.size(); ++i) {            
                MirageEvent me = EventCache.get(i);

                s = BitConverter.IntFromHex(me.Time, 0, 1);
                m = BitConverter.IntFromHex(me.Time, 2, 1);
                h = BitConverter.IntFromHex(me.Time, 4, 1);
                d = BitConverter.IntFromHex(me.Time, 6, 1);
                mo = BitConverter.IntFromHex(me.Time, 8, 1);
                y = BitConverter.IntFromHex(me.Time, 10, 2);
            
                // Date counts years from 1900 and months from 0.
                eventTime = new Date(y - 1900, mo - 1, d, h, m, s);
            
            
                if ( (ms - eventTime.getTime()) <= minutes * 60 * 1000 ) {
                    Log.d("---", "diff: " + (ms - eventTime.getTime()) + " - remove");
                    // Keeps UnhandledCount equal to the number of unhandled entries when one is
                    // dropped.
                    if (me.Handled == false) --UnhandledCount;
                    EventCache.remove(i);
                    // Steps back so the element shifted into slot i is checked next.
                    --i;
                }
            }
        }
    }
    
    public MirageService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    /**
     * Static, so any class can log without a service reference; messages go only to debugList.
     */
    public static void logIt(String message) {
        synchronized (debugList) {
            debugList.add(message);
        }
    }

    /**
     * Replaces any earlier listener, so only one receives callbacks.
     */
    public void SetListener(OnMirageServiceListener listener) {
        Listener = listener;
    }
    
    /**
     * Debounces the connection status: a new status must stay unchanged for PENDING_TIME, 15 s,
     * before its notification shows. If a drop is reported at 0 s and recovery at 8 s, the second
     * setStatus matches curStatus, Stop cancels the timer and nothing is shown. With no recovery,
     * the timer calls Stop at 15 s, curStatus becomes disconnected and the lost-connection
     * notification appears.
     */
    private class PendingStatusTimer {
        
        private static final int PENDING_TIME = 15000;
        
        /**
         * Both start as connected, so the first drop counts as a change.
         */
        private int curStatus = STATE_CONNECTED;
        private int newStatus = STATE_CONNECTED;
        
        private Timer timer;
        
        private void Start(){
            // A new change restarts the full 15 s.
            if (timer != null) Stop();
            timer = new Timer();
            timer.schedule(new StatusTimerTask(),PENDING_TIME);
        }
        
        /**
         * Cancels a pending timer and, if the status really changed, commits it and shows the
         * matching notification; with no running timer it returns at once, so a repeated call
         * cannot notify twice.
         */
        private void Stop(){
            if(timer == null) return;
            timer.cancel();
            timer = null;
            
            if (curStatus == newStatus) return;
            curStatus = newStatus;            
            switch (curStatus){
                case STATE_DISCONNECTED:
                    showLostConnectionNotification();
                    break;
                case STATE_CONNECTED:
                    showFoundConnectionNotification();
                break;
            }         
       }

       /**
        * Called from onConnected and onDisconnected on their own threads.
        */
       public void setStatus(int newStatus){
           this.newStatus = newStatus;
           if (curStatus == newStatus) Stop(); else Start();
       }
       
       private class StatusTimerTask extends TimerTask{

            /**
             * Runs on the Timer's own thread, so the notification methods run there too.
             */
            @Override
            public void run() {
                Stop();
            }

       }
       
    }
    
    /**
     * Plays the alarm sound, looping when RepeatSound is set. Any player already running is
     * stopped and released first, so only one sound plays at a time.
     */
    public void startSound() {
        synchronized (playerCS) {
            Uri path = null;

            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }

            if (!SoundFile.equals("Звук по умолчанию")) {
                path = Uri.parse("file://mnt" + SoundFilePath + "/" + SoundFile);
            }

            if (path == null) {
                path = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.emergency);
            }

            if (path != null) {
                player = MediaPlayer.create(this, path);
            }

            // create gives null for a missing or unreadable file.
            if (player != null) {
                // A looping sound keeps playing until stopSound finds no unhandled event.
                player.setLooping(RepeatSound);

                player.start();
            }
        }
    }
    
    /**
     * Same steps as startSound, using the connection-loss settings cSoundFile, cSoundFilePath and
     * cRepeatSound.
     */
    public void cstartSound() {
        synchronized (playerCS) {
            Uri path = null;

            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }

            if (!cSoundFile.equals("Звук по умолчанию")) {
                path = Uri.parse("file://mnt" + cSoundFilePath + "/" + cSoundFile);
            }

            if (path == null) {
                path = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.emergency);
            }

            if (path != null) {
                player = MediaPlayer.create(this, path);
            }

            // create gives null for a missing or unreadable file.
            if (player != null) {
                player.setLooping(cRepeatSound);

                player.start();
            }
        }
    }
    
    /**
     * Plays the alarm file once, never looping, whatever RepeatSound says.
     */
    public void startSoundOnce() {
        synchronized (playerCS) {
            Uri path = null;

            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }

            if (!SoundFile.equals("Звук по умолчанию")) {
                path = Uri.parse("file://mnt" + SoundFilePath + "/" + SoundFile);
            }

            if (path == null) {
                path = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.emergency);
            }

            if (path != null) {
                player = MediaPlayer.create(this, path);
            }

            // create gives null for a missing or unreadable file.
            if (player != null) {
                player.setLooping(false);

                player.start();
            }
        }
    }            
    
    /**
     * Stops and releases the player only when the cache holds no unhandled event; with an empty
     * cache it always stops.
     */
    public void stopSound() {
        boolean stop = true;
        int i;
        
        synchronized (EventCache) {
            for (i = 0; i < EventCache.size(); ++i) {
                if (EventCache.get(i).Handled == false) {
                    stop = false;
                    break;
                }
            }
        }
        
        synchronized (playerCS) {
            if (player != null && stop == true) {
                player.stop();
                player.release();
                player = null;
            }
        }
    }
    
    /**
     * Marks one unhandled event as handled and moves it into the handled part of EventCache. The
     * cache keeps unhandled events first, the most recently received at index 0, followed by
     * handled events in falling Id order. It returns the new index, or -1 when the index is past
     * the end or the event was already handled. Example: [U9, U7, H8, H5] with UnhandledCount 2;
     * SetHandled(1) removes U7, giving [U9, H8, H5] and a count of 1, scans from index 1, stops at
     * H5 because 5 < 7, inserts there and returns 2 with [U9, H8, H7, H5].
     */
    public int SetHandled(int index) {
        int i;

        synchronized (EventCache) {
            if (index >= EventCache.size()) {
                stopSound();
                return -1;
            }

            MirageEvent ev = EventCache.get(index);

            if (ev.Handled == true) return -1;

            EventCache.remove(index);
            ev.Handled = true;
            --UnhandledCount;

            // The scan starts at UnhandledCount, the first handled slot after the removal, and
            // stops at the first smaller Id; if none is smaller, i ends at the size and the event
            // goes last.
            for (i = UnhandledCount; i < EventCache.size(); ++i) {
                if (EventCache.get(i).Id < ev.Id) break;
            }

            EventCache.add(i, ev);
        }
        
        stopSound();
        
        return i;
    }
    
    /**
     * Deletes an event from either part of the cache, keeping UnhandledCount in step, then lets
     * stopSound silence the alarm if nothing unhandled remains. An index past the end only calls
     * stopSound.
     */
    public void RemoveEvent(int index) {
        synchronized (EventCache) {
            if (index >= EventCache.size()) {
                stopSound();
                return;
            }

            MirageEvent ev = EventCache.get(index);

            if (ev.Handled == false) --UnhandledCount;

            EventCache.remove(index);
        }

        stopSound();        
    }
    
    /**
     * There is no range check; an index outside the cache throws IndexOutOfBoundsException.
     */
    public boolean IsHandled(int index) {
        synchronized (EventCache) {
            return EventCache.get(index).Handled;
        }
    }
    
    /**
     * Sets up everything the service needs once: the status timer, power receiver, TCP object,
     * main-thread handler, settings, location updates and the work loop. tcpConnection and
     * intentHandler must exist before Connect and onConnected use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        logIt("Сервис onCreate()");

        pendingStatusTimer = new PendingStatusTimer();
                    
        nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        powerReceiver = new PowerConnectionBroadcastReceiver(this);
        IntentFilter ifltr = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        ifltr.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // A single receiver gets both the power connected and power disconnected broadcasts.
        registerReceiver(powerReceiver, new IntentFilter(ifltr));
        
        tcpConnection = new TcpConnection();
        
        // Created on the main thread during onCreate, so its messages run there; onConnected,
        // which runs on the connect thread, uses it to start the object card activity.
        intentHandler = new Handler() {
            public void handleMessage(Message msg) {
                Intent i = null;

                try {
                    i = (Intent) msg.obj;
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(i);
                } catch (Exception e) {
                    Log.d(CLASS_TAG, "Ошибка работы с объектом Intent goToObjectIntent. " + e.getMessage());
                }
            }
        };
          
        notificationIntent = new Intent(this, MainMapActivity.class);
        // Opens the map screen; both connection notifications reuse it.
        pIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

         SharedPreferences sPref = getSharedPreferences("ru.talmelia.MirageInformer", MODE_PRIVATE);

        // The UseSound key marks that settings were saved before; if it is missing, the current
        // field values are written as defaults and nothing is read.
        if (sPref.contains("UseSound")) {
            try {
                UseSound = sPref.getBoolean("UseSound", false);
                SoundFile = sPref.getString("SoundFile", "Звук по умолчанию");
                SoundFilePath = sPref.getString("SoundFilePath", "");

                UseGPS = sPref.getBoolean("UseGPS", false);
                GPSPeriod = sPref.getLong("GPSPeriod", 10);

                RepeatSound = sPref.getBoolean("RepeatSound", false);
                AlarmCount = sPref.getInt("AlarmCount", 5);

                cUseSound = sPref.getBoolean("cUseSound", false);
                cSoundFile = sPref.getString("cSoundFile", "Звук по умолчанию");
                cSoundFilePath = sPref.getString("cSoundFilePath", "");
                cRepeatSound = sPref.getBoolean("cRepeatSound", false);

                MapSourceType = sPref.getInt("MapSourceType", 1);
                MapNightMode = sPref.getInt("MapNightMode", 0);
                MapNightModeStartTime = sPref.getInt("MapNightModeStartTime", 22);
                MapNightModeEndTime = sPref.getInt("MapNightModeEndTime", 8);
            } catch (Exception e) {
                // A stored value of the wrong type makes its getter throw ClassCastException;
                // fields read before it keep their loaded values, and the rest keep their initial
                // ones.
                Log.d(CLASS_TAG, "Ошибка загрузки из SharedPref");
            }
        } else {
            // Сохраняем данные в настройках, если их там не оказалось
            SharedPreferences.Editor prefsEditor = sPref.edit();
            prefsEditor.putBoolean("UseSound", UseSound);
            prefsEditor.putString("SoundFile", SoundFile);
            prefsEditor.putString("SoundFilePath", SoundFilePath);

            prefsEditor.putBoolean("UseGPS", UseGPS);
            prefsEditor.putLong("GPSPeriod", GPSPeriod);

            prefsEditor.putBoolean("RepeatSound", RepeatSound);
            prefsEditor.putInt("AlarmCount", AlarmCount);

            prefsEditor.putBoolean("cUseSound", cUseSound);
            prefsEditor.putString("cSoundFile", cSoundFile);
            prefsEditor.putString("cSoundFilePath", cSoundFilePath);
            prefsEditor.putBoolean("cRepeatSound", cRepeatSound);

            prefsEditor.putInt("MapSourceType", MapSourceType);
            prefsEditor.putInt("MapNightMode", MapNightMode);
            prefsEditor.putInt("MapNightModeStartTime", MapNightModeStartTime);
            prefsEditor.putInt("MapNightModeEndTime", MapNightModeEndTime);

            // apply writes in the background without blocking onCreate.
            prefsEditor.apply();
        }

        try {
            // Without the permission no location updates are requested here; gpsReceiver stays
            // null, and the work loop sends no positions.
            boolean isGpsAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (isGpsAccess) {
                lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);

                best = lm.getBestProvider(criteria, false);
                lm.requestLocationUpdates(best, 0, 1, this);
                gpsReceiver = new GpsReceiver(this);
            }

            // Must be set before the thread starts, since the loop exits as soon as it reads
            // false.
            InWork = true;

            // Work loop: roughly once a second it checks whether a ping is due and then whether a
            // position report is due. It runs until onDestroy clears InWork.
            new Thread(new Runnable() {
                public void run() {
                    int satellites = 0;
                    long GPSTimer = System.currentTimeMillis();
                    long PingTimer = System.currentTimeMillis();

                    long diff = 0;

                    while (InWork) {
                        try {
                            diff = System.currentTimeMillis() - PingTimer;
                            
                            if (diff > PING_INTERVAL) {
                                // Pings only over an open socket in the connected state, and never
                                // during an image transfer.
                                if (tcpConnection.IsOpened() && !receivingImage && State == STATE_CONNECTED) {
                                    MiragePacket mp = MiragePacket.MakeTestRequest();
                                    MiragePacket ans = null;

                                    try {
                                        // Blocks this loop for up to about 9 s when no answer
                                        // comes, which also delays position reports.
                                        ans = SendPacketGetAnswer(mp.Data);
                                        
                                        if (ans == null) {
                                            ++lostPings;
                                            Log.d(CLASS_TAG, "Потеря тестового пакета");
                                            logIt("Потеря тестового пакета");
                                            
                                            // Two failures in a row, at least 18 s apart, clear
                                            // isRun; the reader loop then ends and calls
                                            // onDisconnected, which reconnects when ReconnectMode
                                            // is set.
                                            if (lostPings >= 2) {
                                                isRun = false;
                                                
                                                Log.d(CLASS_TAG, "Потеря связи. Недоставленных тестовых пакетов: " + lostPings);
                                                logIt("СВЯЗЬ. Потеря при попытке доставки 2 тестовых пакетов");
                                            }                            
                                        }
                                        else {
                                            lostPings = 0;                            
                                        }
                                    }
                                    catch (Exception e) {
                                        Log.d(CLASS_TAG, "Ошибка выполнения асинхронного тестового запроса. " + e.getMessage());
                                        logIt("\"Ошибка выполнения асинхронного тестового запроса. \" + e.getMessage()");
                                    }
                                    
                                    // Reset only after an attempt; while a ping is not allowed,
                                    // diff stays above the interval, so the ping goes out on the
                                    // first pass that allows it.
                                    PingTimer = System.currentTimeMillis();
                                }
                            }
                            
                            // Sets the pace of the loop.
                            Thread.sleep(1000);

                            // These continues skip the GPSTimer reset, so a position is sent on
                            // the first pass that allows it.
                            if (GPSPeriod == 0) continue;

                            if (!UseGPS) continue;

                            // With GPSPeriod 10, at least 10000 ms must pass since the last
                            // location pass.
                            if (System.currentTimeMillis() - GPSTimer < GPSPeriod * 1000) continue;

                            boolean isGpsAccess = ContextCompat.checkSelfPermission(MirageService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                            if (isGpsAccess && lm != null && gpsReceiver != null) {
                                Location lastLoc = gpsReceiver.getLocation();
                                GpsStatus status = gpsReceiver.getGpsStatus();

                                // satellites is the number of satellites in the last GpsStatus, or
                                // 0 when there is none; it is narrowed to a byte for the packet.
                                if (status != null) {
                                    Iterable<GpsSatellite> satellitess = status.getSatellites();
                                    Iterator<GpsSatellite> satI = satellitess.iterator();
                                    int count = 0;
                                    while (satI.hasNext()) {
                                        satI.next();
                                        count++;
                                    }
                                    satellites = count;
                                } else {
                                    satellites = 0;
                                }

                                // A fresh fix updates the Last fields and is sent; with no fix,
                                // the last known coordinates go out with the fixed speed and time
                                // values written in the call. Nothing is sent unless connected.
                                if (lastLoc != null) {
                                    LastLat = lastLoc.getLatitude();
                                    LastLon = lastLoc.getLongitude();
                                    LastBearing = lastLoc.getBearing();

                                    if (State == STATE_CONNECTED)
                                        SendLocationAsync(lastLoc.getLongitude(), lastLoc.getLatitude(), lastLoc.getSpeed(), lastLoc.getBearing(), lastLoc.getTime(), (byte) satellites);
                                } else {
                                    if (State == STATE_CONNECTED)
                                        SendLocationAsync(LastLon, LastLat, 120, LastBearing, 435345, (byte) satellites);
                                }
                            }

                            // Reset even when nothing was sent, so the next try waits a full
                            // period.
                            GPSTimer = System.currentTimeMillis();
                        } catch (Exception e) {
                            // Any error is only logged, and the loop keeps running.
                            Log.d(CLASS_TAG, "Ошибка рабочего цикла. Возможен отказ тестов");
                            logIt("Ошибка рабочего цикла. Возможен отказ тестов");
                        }
                    }
                }
            }, "thread_work_loop").start();
        } catch (Exception e) {
            Log.d(CLASS_TAG, "Сработал блок кэтч по получению GPS" + e);
            logIt("Сработал блок кэтч по получению GPS" + e);
        }
    }

    /**
     * Clearing InWork ends the work loop within about a second. Disconnect ends the reader loop,
     * which closes the connection.
     */
    @Override
    public void onDestroy() {
        if(player!=null) player.release();
        InWork = false;
        Disconnect();
        // Removing the location and GPS status callbacks keeps them from reaching a destroyed
        // service.
        if (lm != null) lm.removeUpdates(this);
        if (gpsReceiver != null) gpsReceiver.removeUpdates();
        unregisterReceiver(powerReceiver);

        super.onDestroy();
    }
    
    /**
     * Stops the started service when its task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }

    /**
     * Creates the channel the foreground notification is posted to; its id must match the one
     * given to the builder in onStartCommand. Before API 26 there are no channels, and
     * NotificationCompat ignores the id.
     */
    private void createNotificationChannle(){
            // NotificationChannel is only available on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                String description = "Foreground notification";
                String channelID = "ChannelID1";
                NotificationChannel channel = new NotificationChannel(channelID, description, importance);

                // Register the channel with the system
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }  
   
    /**
     * Each start recreates the channel and moves the service to the foreground with notification
     * id 1. onData and the connection notifications post with the same id, so they replace this
     * notification. START_STICKY asks the system to restart the service after it is killed.
     */
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {

        createNotificationChannle();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this,"ChannelID1")
                .setContentTitle("Работа в фоне")
                .setContentText("Уведомления доставляются в режиме онлайн")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent).build();
        startForeground(1, notification);
        return START_STICKY;
    }

    /**
     * Stores the connection parameters, which onDisconnected reuses to reconnect, and opens the
     * socket on a new thread; after a successful open, the login in onConnected runs on that same
     * thread. A call made while a connect is in progress is ignored. The listener hears the
     * connecting state on the caller's thread.
     */
    public void Connect(String hostName, int port, String imei, String userName, String userPass) {
        if (State == STATE_CONNECTING) return;
      
        // A null IMEI becomes fifteen zero characters.
        String realImei = (imei == null) ? "000000000000000" : imei;
          
        MyIMEI = realImei;
        ServerAddress = hostName;
        ServerPort = port;
        ServerUser = userName;
        ServerPassword = userPass;

        State = STATE_CONNECTING;
        StateText = "Подключение";
        Listener.onStateChanged(State, StateText);
        
        // Stops any reader loop still running from an earlier link before the new one starts.
        isRun = false;  

        new Thread(new Runnable() {
            public void run() {
                tcpConnection.SetServerAddress(ServerAddress);
                tcpConnection.SetServerPort(ServerPort);
                
                if (tcpConnection.Open()) {
                    isRun = true;

                    onConnected();
                }
                else {
                    onDisconnected("Ошибка подключения");
                    logIt("СВЯЗЬ. Не удалось открыть TCP");
                }
            }
        }, "thread_open_socket").start();
    }

    /**
     * Clears ReconnectMode first, so the onDisconnected that follows the reader's exit does not
     * reconnect. When connected or connecting, it also queues a bye request and clears isRun; in
     * other states only ReconnectMode changes.
     */
    public void Disconnect() {
        ReconnectMode = false;

        Log.d(CLASS_TAG, "Корректное отключение от сервера");

        if ((State == STATE_CONNECTED) || (State == STATE_CONNECTING)) {
            MiragePacket mp = MiragePacket.MakeByeRequest();
            // Sent on an AsyncTask thread, and only if State is still connected when the task
            // runs.
            new AsyncRequest(this, mp.Data, false).execute();
            
            isRun = false;
        }
    }
    
    /**
     * Blocks the caller for up to about 9 s; the pair holds the answer, or null together with the
     * reason from SendPacketError.
     */
    public AnswerPair GetAlarms(byte alarmType) {
        MiragePacket q = MiragePacket.MakeGetAlarmsRequest(alarmType);
        MiragePacket ans = SendPacketGetAnswer(q.Data);
        
        return new AnswerPair(ans, SendPacketError);
    }
    
    /**
     * Uses the same blocking pattern as GetAlarms, for one object's details; onConnected calls it
     * for the object named in the login answer.
     */
    public AnswerPair GetObjectInfo(long number) {
        MiragePacket q = MiragePacket.MakeGetObjectRequest(number);
        MiragePacket ans = SendPacketGetAnswer(q.Data);
        
        return new AnswerPair(ans, SendPacketError);
    }
    
    /**
     * Uses the same blocking pattern, for an object's sensor lists, which onConnected copies into
     * arrays.
     */
    public AnswerPair GetObjectSensors(long number) {
        MiragePacket q = MiragePacket.MakeGetSensorsRequest(number);
        MiragePacket ans = SendPacketGetAnswer(q.Data);
        
        return new AnswerPair(ans, SendPacketError);
    }
    
    /**
     * Queues the event and sends it in the background; when the answer comes, the head of
     * offlineEventsQueue is removed, and otherwise the entry waits for onConnected. With no
     * connection SendPacketGetAnswer returns null at once, so the event stays queued. The
     * timestamped request is used only once pcnVersion reaches pcnVersionRequires.
     */
    public void SendEventAsync(long objectNumber, byte eventType, String message) {
        MiragePacket q = MiragePacket.MakeSendEventRequest(objectNumber, eventType, message);
        
        if (pcnVersion >= pcnVersionRequires) {
            q = MiragePacket.MakeSendEventRequest(objectNumber, eventType, message, System.currentTimeMillis());
        }

        EventData newEvent = new EventData(objectNumber, eventType, message, System.currentTimeMillis());

        addEventToQueue(newEvent);

        new AsyncRequest(this, q.Data, true).execute();
    }
    
    //Фотки    
    public AnswerPair GetObjectImageNumber(long objectId) {
        // Blocking request for an object's image count, in the same pattern as GetAlarms.
        MiragePacket q = MiragePacket.MakeGetObjectImageCountRequest(objectId);
        MiragePacket ans = SendPacketGetAnswer(q.Data);
        
        return new AnswerPair(ans, SendPacketError);
    }
    
    /**
     * Sends the image request without waiting, then assembles the parts from Answers. The buffer
     * is sized from the first part's ImageLength, and each part is copied at its PartOffs.
     * Example: ImageLength 10000 with 4096-byte parts at offsets 0, 4096 and 8192; the third part
     * holds 1808 bytes, 8192 + 1808 reaches 10000, and the loop ends. null comes back when no part
     * arrives within 4.5 s of the start or when any part fails the checks.
     */
    public byte[] GetObjectImage(long objectId, long photoNumber) {
        MiragePacket reply;
        byte[] rec = null;
                
        MiragePacket q = MiragePacket.MakeGetObjectImageRequest(objectId, photoNumber);        
        // Parts left over from an earlier transfer that timed out or broke off are dropped.
        synchronized (Answers) {
            Answers.clear();
        }
        SendPacketWithoutAnswer(q.Data);

        int c = 0;
        
        while (true) {
            // Each wait allows 4.5 s for the next part.
            reply = ReadImageAnswer(ANSWER_TIME);            
            
            if (reply == null) {
                break;
            }
            
            // Only QUERY_OBJECTIMAGE answers reach Answers, so each one is taken as an image part.
            MiragePacket.GetObjectImageAnswerPacket om = (MiragePacket.GetObjectImageAnswerPacket)reply;            
            
            Log.d("---", "Image part: " + c + " (" + om.PartLength + ")");
            
            // These checks keep the int cast, the allocation and the copy within range before any
            // bytes move.
            if (om.ImageLength < 0 || om.ImageLength > Integer.MAX_VALUE
                    || om.PartOffs < 0 || om.PartLength < 0
                    || om.ImageData == null || om.PartLength > om.ImageData.length) {
                Log.d(CLASS_TAG, "Некорректная часть картинки с ПЦН");
                rec = null;
                break;
            }
            
            if (rec == null) {
                rec = new byte[(int)om.ImageLength];
            }
            
            // A part that would run past the buffer drops the whole image.
            if (om.PartOffs + om.PartLength > rec.length) {
                Log.d(CLASS_TAG, "Некорректная часть картинки с ПЦН");
                rec = null;
                break;
            }
            
            System.arraycopy(om.ImageData, 0, rec, (int)om.PartOffs, (int)om.PartLength);
            
            // The image is complete once a part ends at or beyond the end of the buffer.
            if (om.PartOffs + om.PartLength >= rec.length) {
                break;
            }
            
            ++c;
        }

        Log.d(CLASS_TAG, "Размер массива с частями картинок с ПЦН: " + Answers.size());
        
        return rec;
    }
    
    /**
     * Sends one position in the background without waiting for an answer. It takes longitude first
     * but passes latitude first to MakePutLocationRequest, with each value as Double.toString
     * text, so 55.5 becomes "55.5". The packet is dropped if State is not connected when the task
     * runs.
     */
    public void SendLocationAsync(double lon, double lat, double speed, double angle, long ms, byte satellites) {
        MiragePacket mp = MiragePacket.MakePutLocationRequest(Double.toString(lat), Double.toString(lon), Double.toString(speed),Double.toString(angle),ms, satellites);

        new AsyncRequest(this, mp.Data, false).execute();
    }

    /**
     * Keeps the work loop running; onCreate sets it and onDestroy clears it.
     */
    boolean InWork = false;
    /**
     * Loaded from preferences in onCreate; when false, the work loop sends no positions.
     */
    boolean UseGPS = true;

    /**
     * Drops in a row since the last accepted login. The first one starts a pending lost-connection
     * status, and a login with a count above zero sends a pending connected status.
     */
    int ReconnectCount = 0;
    /**
     * Set by an accepted login and cleared only by Disconnect; while it is set, onDisconnected
     * waits SLEEP_TIME and reconnects, after a failed reconnect as well.
     */
    boolean ReconnectMode = false;

    /**
     * Stored by Connect so that onDisconnected can reconnect with the same values.
     */
    String ServerAddress;
    int ServerPort;

    String MyIMEI;

    /**
     * Runs on the connect thread right after the socket opens. The reader thread starts first
     * because the login answer reaches SendPacketGetAnswer only through it; State is still
     * connecting, which SendPacketGetAnswer allows. After an accepted login it sets the state,
     * prunes the cache, resends queued events, reports power and acts on the mobile status.
     */
    public void onConnected() {
        new Thread(new SocketListening(), "thread_socket_read").start();

        StateText = "Подключение";

        MiragePacket q = MiragePacket.MakeConnectRequest(ServerUser, ServerPassword, MyIMEI);

        MiragePacket.ConnectAnswerPacket reply = null;

        try {
            reply = (MiragePacket.ConnectAnswerPacket) SendPacketGetAnswer(q.Data);
        } catch (Exception ex) {
            Log.e(CLASS_TAG, "ИСКЛЮЧЕНИЕ! Ожидаемый тип/полученный тип: 0/" + (int) q.QueryCode);
            logIt("ИСКЛЮЧЕНИЕ! Ожидаемый тип/полученный тип: 0/" + (int) q.QueryCode);
            logIt("Текст ошибки: " + ex.getMessage());
            // Handled as no answer, so the reader loop ends and the link is dropped.
            isRun = false;
            return;
        }
        
        // With no answer, clearing isRun ends the reader, whose exit calls onDisconnected; if
        // ReconnectMode is still set from an earlier login, another attempt follows.
        if (reply == null) {
            isRun = false;
            return;
        }
        else if (reply.Result != 0) {
            isRun = false;
            
            try {
                // On refusal, the server's reason, which GetResult read after the result byte, is
                // shown.
                StateText = reply.ResultString;
            }
            catch (Exception e) {
                StateText = "Что-то не так";
            }            

            onDisconnected(StateText);
            
            Log.d(CLASS_TAG, "СВЯЗЬ. Разрыв при попытке подключения с текстом от сервера: " + StateText);
            logIt("СВЯЗЬ. Разрыв при попытке подключения с текстом от сервера: " + StateText);

            return;
        }
        else {

            // Packs the three version bytes into one int; version 5.2.5 gives 5<<16 | 2<<8 | 5 =
            // 328197.
            pcnVersion = 0x0 | reply.ServerVersion[0] << 16 | reply.ServerVersion[1] << 8 | reply.ServerVersion[2];

            // Интерфейс к ПЦН устарел
            boolean versionMismatch = reply.ServerVersion[0] < 5 || reply.ServerVersion[0] == 5 && (reply.ServerVersion[1] < 2 || reply.ServerVersion[1] == 2 && reply.ServerVersion[2] < 5);

            // Servers older than 5.2.5 are refused: 4.9.9 and 5.2.4 fail, while 5.2.5 and 5.3.0
            // pass.
            if (versionMismatch) {
                // Disconnect clears ReconnectMode, so no retry follows; the state and text are set
                // here so that the listener sees the version message.
                Disconnect();
                State = STATE_DISCONNECTED;
                StateText = "Версия сервера устарела";

                Listener.onStateChanged(STATE_DISCONNECTED, StateText);
                return;
            }
        }

        // Tells the pending status timer that the link is back, but only after a drop and only
        // when cUseSound is on.
        if (ReconnectCount > 0 && cUseSound)
            pendingStatusTimer.setStatus(STATE_CONNECTED);
        ReconnectCount = 0;
        lostPings = 0;
        ReconnectMode = true;
        
        State = STATE_CONNECTED;
        StateText = "Подключен";

        Listener.onStateChanged(STATE_CONNECTED, StateText);
        StartTime = System.currentTimeMillis();

        stopSound();
        
        logIt("Подключен к серверу");

        int i, j;

        // Keeps only events whose ObjectGroup appears in the login answer's Groups. With Groups
        // {1, 3}, events of group 2 are removed, and UnhandledCount drops for each unhandled one.
        synchronized (EventCache) {
            for (i = 0; i < EventCache.size(); ++i) {
                boolean rec = false;

                for (j = 0; j < reply.Groups.length; ++j) {
                    if (EventCache.get(i).ObjectGroup == reply.Groups[j]) {
                        rec = true;
                        break;
                    }
                }

                if (!rec) {
                    if (EventCache.get(i).Handled == false)
                        --UnhandledCount;

                    EventCache.remove(i);
                    --i;
                }
            }
        }

        // Taken before the power events below join the queue, so it covers only events left from
        // before this login.
        boolean hadOfflineEvents = offlineEventsQueue.size() > 0;

        // Queued events are sent in order while connected, stopping at the first one with no
        // answer, each with the time it was queued. This runs before the power events below join
        // the queue, since each of those is sent and removed by its own task.
        if (hadOfflineEvents) {
            while (offlineEventsQueue.peek() != null && State == STATE_CONNECTED) {
                EventData peek = offlineEventsQueue.peek();

                MiragePacket packet = MiragePacket.MakeSendEventRequest(peek.ObjectId, peek.EventSubType, peek.Text);
                if (pcnVersion >= pcnVersionRequires) {
                    packet = MiragePacket.MakeSendEventRequest(peek.ObjectId, peek.EventSubType, peek.Text, peek.Time);
                }

                if (SendPacketGetAnswer(packet.Data) != null) {
                    removeEventFromQueue();
                } else break;
            }
        }

        // Информируем ПЦН о состоянии питания
        if (reply.PowerState == 0) {
            // The power event sent depends on reply.PowerState and isPowerConnected: 0 always
            // reports the current state, 1 reports only power on, 2 reports only power off, and
            // any other value sends nothing. With PowerState 1 and no power connected, nothing is
            // sent.
            if (isPowerConnected) {
                SendEventAsync(0, PowerConnectionBroadcastReceiver.OBJECT_EVENT_GBR_POWERON, "");
            }
            else {
                SendEventAsync(0, PowerConnectionBroadcastReceiver.OBJECT_EVENT_GBR_POWEROFF, "");
            }
        }
        else if (reply.PowerState == 1) {
            if (isPowerConnected) {
                SendEventAsync(0, PowerConnectionBroadcastReceiver.OBJECT_EVENT_GBR_POWERON, "");
            }
        }
        else if (reply.PowerState == 2) {
            if (!isPowerConnected) {
                SendEventAsync(0, PowerConnectionBroadcastReceiver.OBJECT_EVENT_GBR_POWEROFF, "");
            }
        }

        // If events were queued while offline, the method returns here without handling MobState.
        if (hadOfflineEvents) {
            return;
        }

        // Acts on the mobile status from the login answer; each branch except failed lookups sets
        // MainMapActivity.SelectedStatus.
        switch (reply.MobState) {
            // An undefined status is reported to the server as event type 27 for object 0 and
            // shown as free.
            case GBR_STATUS_NOT_DEFINE:
                SendEventAsync(0, (byte) 27, "");
                MainMapActivity.SelectedStatus = GBR_STATUS_FREE;
                break;
            // Fetches the object and its sensors with blocking requests on this thread, then
            // passes an intent to the main-thread handler, which opens the object card. If either
            // request fails, the status is still set but no card opens.
            case GBR_STATUS_ON_OBJECT:
            case GBR_STATUS_ON_ALARM:
                MainMapActivity.SelectedStatus = reply.MobState;

                long obId = reply.ObjId;

                MiragePacket.GetObjectAnswerPacket gop = null;

                try {
                    AnswerPair asyncResult = GetObjectInfo(obId);
                    if (asyncResult.getMrgPacket() == null) {
                        Log.d(CLASS_TAG, "Ошибка получения данных объекта: " + asyncResult.getErrorText());
                        logIt("Ошибка получения данных объекта: " + asyncResult.getErrorText());
                    } else {
                        gop = (MiragePacket.GetObjectAnswerPacket) asyncResult.getMrgPacket();
                    }
                }
                catch (Exception e) {
                    Log.d(CLASS_TAG, "************ОШИБКА ПОЛУЧЕНИЯ ДАННЫХ ОБЪЕКТА!!! *****: " + e.getMessage());
                    logIt("ИСКЛЮЧЕНИЕ! Ошибка запроса информации объекта");
                }

                if (gop == null) {
                    Log.d(CLASS_TAG, "Не удалось получить информацию об объекте ");
                    logIt("Информация об объекте равна нулю");
                    break;
                }

                MiragePacket.GetSensorsAnswerPacket apReply = null;

                try {
                    AnswerPair asyncResult = GetObjectSensors(obId);
                    if (asyncResult.getMrgPacket() == null) {
                        Log.d(CLASS_TAG, "Ошибка получения шлейфов объекта: " + asyncResult.getErrorText());
                        logIt("Ошибка получения шлейфов объекта: " + asyncResult.getErrorText());
                    } else {
                        apReply = (MiragePacket.GetSensorsAnswerPacket) asyncResult.getMrgPacket();
                    }
                } catch (Exception e) {
                    Log.d(CLASS_TAG, "************ОШИБКА ПОЛУЧЕНИЯ ШЛЕЙФОВ ОБЪЕКТА!!! **: " + e);
                    logIt("ИСКЛЮЧЕНИЕ! Ошибка запроса шлейфов объекта");
                }

                if (apReply == null) {
                    Log.d(CLASS_TAG, "Не удалось получить информацию о шлейфах объекта ");
                    logIt("Информация о шлейфах равна нулю");
                    break;
                }

                // SensorNumber, SensorName and SensorState are read at the same indexes as
                // Sensor_ID, so each must be at least as long.
                int sCount = apReply.Sensor_ID.size();

                long[] sensorsIds = new long[sCount];
                long[] sensorsNumbers = new long[apReply.Sensor_ID.size()];
                String[] sensorsNames = new String[apReply.Sensor_ID.size()];
                long[] sensorsStates = new long[apReply.Sensor_ID.size()];

                for (i = 0; i < sCount; ++i) {
                    sensorsIds[i] = apReply.Sensor_ID.get(i);
                    sensorsNumbers[i] = apReply.SensorNumber.get(i);
                    sensorsNames[i] = apReply.SensorName.get(i);
                    sensorsStates[i] = apReply.SensorState.get(i);
                }

                Intent goToObjectIntent = new Intent(MirageService.this, ObjectTabCardActivity.class);

                // The object number is passed as an int, so only its low 32 bits reach the
                // activity.
                goToObjectIntent.putExtra("ObjectID", (int) obId);
                goToObjectIntent.putExtra("ObjectName", gop.ObjectName);
                goToObjectIntent.putExtra("ObjectDescription", gop.ObjectDescription);
                goToObjectIntent.putExtra("ObjectNumber", gop.ObjectNumber);
                goToObjectIntent.putExtra("ObjectPhone", gop.ObjectPhone);
                goToObjectIntent.putExtra("ObjectAddress", gop.ObjectAddress);
                goToObjectIntent.putExtra("ObjectLat", gop.Lat);
                goToObjectIntent.putExtra("ObjectLon", gop.Lon);

                goToObjectIntent.putExtra("ObjectSensorsIds", sensorsIds);
                goToObjectIntent.putExtra("ObjectSensorsNumbers", sensorsNumbers);
                goToObjectIntent.putExtra("ObjectSensorsNames", sensorsNames);
                goToObjectIntent.putExtra("ObjectSensorsStates", sensorsStates);

                // The message carries the intent as obj; the handler adds the new-task flag and
                // starts it on the main thread.
                Message msg = intentHandler.obtainMessage(0, 0, 0, goToObjectIntent);
                intentHandler.sendMessage(msg); 
                break;
            // Tells the listener the call was cancelled and reports event type 27 with a text for
            // that object.
            case GBR_STATUS_CANCELED_BY_PCN:
                Listener.onGbrStatusChanged(GBR_STATUS_CANCELED_BY_PCN);
                SendEventAsync(reply.ObjId, (byte) 27, "Вызов отменен оператором");
                MainMapActivity.SelectedStatus = GBR_STATUS_CANCELED_BY_PCN;
                break;
            // Any other status is only stored.
            default:
                MainMapActivity.SelectedStatus = reply.MobState;
                break;
        }
    }

    /**
     * Runs on the reader thread or the connect thread. It closes the socket and reports the new
     * state. In reconnect mode it then sleeps SLEEP_TIME on that thread and calls Connect, unless
     * State has left disconnected in the meantime. Outside reconnect mode it only lets stopSound
     * silence the alarm if no unhandled event is left.
     */
    public void onDisconnected(String mess) {
        tcpConnection.Close();
        
        State = STATE_DISCONNECTED;
        
        if (!mess.equals("")){         
            StateText = mess;
        }
        else if(StateText.equals("Подключен")){
            StateText = "Не подключен";
        }

        Listener.onStateChanged(State, StateText);

        if (!ReconnectMode) {
            stopSound();
            return;
        }   
        
        // Only the first drop in a row feeds the status timer: a drop makes the count 1 and starts
        // it, while a failed retry makes it 2 and does not.
        if (++ReconnectCount == 1 && cUseSound)
            pendingStatusTimer.setStatus(STATE_DISCONNECTED);

            try {
                Thread.sleep(SLEEP_TIME);
            } catch (Exception e) {
                Log.d(CLASS_TAG, "Исключении Thread.sleep() потока");
            }
        if (State == STATE_DISCONNECTED)
            Connect(ServerAddress, ServerPort, MyIMEI, ServerUser, ServerPassword);
    }

    /**
     * Runs on the reader thread for each shown event. It puts the event at the front of
     * EventCache, posts a notification, plays the alarm when UseSound is on, wakes the screen and
     * opens the map screen unless the app is in the foreground. It then passes the event to the
     * listener even if an earlier step threw.
     */
    public void onData(MiragePacket mp) {
        MirageEvent ev = ((MiragePacket.EventPacket)mp).Event;

        try {
            synchronized (EventCache) {
                // Index 0 is the front of the unhandled part, so the newest event comes first.
                EventCache.add(0, ev);
                ++UnhandledCount;
            }

            PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainMapActivity.class), 0);

            Notification notif = new NotificationCompat.Builder(this)
                                .setContentIntent(pIntent)
                                .setContentTitle("Stemax ГБР")
                                .setContentText("Получено новое сообщение Stemax ГБР")
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setWhen(System.currentTimeMillis())
                                .setVibrate(new long[] {100,250,100,500})
                                .build();

            if (UseSound) {
                startSound();
            }

            // Id 1 is the foreground notification's id, so this notification replaces it.
            nm.notify(1, notif);
            
            LightOnDisplay();

            boolean goToObjectActivity = true;

            try {
                ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
                // From API 21 getRunningTasks lists only this app's own tasks, so whether another
                // app is on top is read from this process's importance.
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

                // If the app's own process is not in the list, goToObjectActivity stays true and
                // the map screen opens.
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.processName.equals("ru.talmelia.MirageInformer"))
                        goToObjectActivity = process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            } catch (Exception e) {
                logIt("Исключение внутри метода onData()");
                Log.e(CLASS_TAG, "Исключение внутри метода onData()");
            }

            // NEW_TASK is required to start an activity from a service.
            if (goToObjectActivity) {
                Intent mapActivity = new Intent(this, MainMapActivity.class);
                mapActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mapActivity);
            }

        } catch (Exception e) {
            logIt("Внешнее исключение внутри метода onData()");
            Log.e(CLASS_TAG, "Внешнее исключение внутри метода onData()");
        }

        Listener.onEvent(ev);
    }    
    
    /**
     * Built on the main thread in onCreate, so it delivers intents there.
     */
    private Handler intentHandler;

    PendingIntent pIntent;

    /**
     * Shown by the status timer once a drop has lasted 15 s. The sound follows the connection-loss
     * settings; with cRepeatSound, FLAG_INSISTENT repeats it until the notification is cancelled
     * or the notification shade is opened.
     */
    private  void showLostConnectionNotification(){
        Uri path = null;

        if (!cSoundFile.equals("Звук по умолчанию")) {
            path = Uri.parse("file://mnt" + cSoundFilePath + "/" + cSoundFile);
        }

        if (path == null) path = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.emergency);

        String txt = "Ошибка подключения Stemax ГБР";
        
        Notification notif = new NotificationCompat.Builder(this)
                .setContentIntent(pIntent)
                .setContentTitle("Stemax ГБР")
                .setContentText(txt)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[] {100,250,100,500})
                .setSound(path)
                .build();

        if (cRepeatSound)
            notif.flags |= Notification.FLAG_INSISTENT;
        nm.notify(1, notif);
        
        LightOnDisplay();
    }

    /**
     * Cancels id 1 first, which also stops an insistent lost-connection sound, then posts a notice
     * without a sound.
     */
    private void showFoundConnectionNotification() {
        nm.cancel(1);

        String txt = "Восстановление связи Stemax ГБР";

        Notification notif = new NotificationCompat.Builder(this)
                .setContentIntent(pIntent)
                .setContentTitle("Stemax ГБР")
                .setContentText(txt)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[] {100,250,100,500})
                .build();

        notif.flags = notif.defaults;

        nm.notify(1, notif);
        
        LightOnDisplay();
    }

    /**
     * When the screen is off, wakes it with a full wake lock that causes a wakeup and holds the
     * CPU with a partial one. Both locks are acquired with a 10 s timeout, after which they
     * release themselves. A screen that is already on is left alone.
     */
    public void LightOnDisplay() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (powerManager == null) {
                Log.d(CLASS_TAG, "Ошибка! Не удалось получить PowerManager в методе LightOnDisplay()");
                logIt("Ошибка! Не удалось получить PowerManager в методе LightOnDisplay()");
                return;
            }

            boolean isActive; // переменная для определения, включен ли экран

            // The older isScreenOn is used before API 21, and isInteractive from then on.
            if (Build.VERSION.SDK_INT < 21) {
                // Проверяем версию OS и вызываем соответствующий метод.
                isActive = powerManager.isScreenOn();
            } else {
                isActive = powerManager.isInteractive();
            }

            if (!isActive) {
                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                wl.acquire(10000);
                PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                wl_cpu.acquire(10000);
            }
        }
        catch (Exception e) {
            Log.d(CLASS_TAG, "ИСКЛЮЧЕНИЕ! В методе LightOnDisplay()" + e.getMessage());
            logIt("ИСКЛЮЧЕНИЕ! В методе LightOnDisplay()" + e.getMessage());
        }
    }
    
    /**
     * Sends only while connected and silently drops the data otherwise; no answer is awaited.
     */
    private void SendPacketWithoutAnswer(byte[] data) {
        if (State == STATE_CONNECTED) {
            tcpConnection.Send(data);
        }
    }
    
    /**
     * Sends one request and waits for its answer. The method is synchronized, so only one request
     * waits at a time and one packetIn slot is enough. lock.wait releases lock, which lets the
     * reader thread enter its own synchronized(lock) block, store the packet and notify. If nothing
     * arrives in 4.5 s, a test packet is sent and waited on for another 4.5 s. If that also gets
     * nothing, isRun is cleared, which ends SocketListening and calls onDisconnected. Either way
     * the method returns null, so a caller can block for about 9 s. SendPacketError keeps the
     * reason for a null result until the next call resets it.
     */
    private synchronized MiragePacket SendPacketGetAnswer(byte[] data) {
    	synchronized (lock){
    		        				
    		SendPacketError = "";
    		    		
            // Only DISCONNECTED is refused, so the login request goes out while State is still
            // connecting.
            if (State == STATE_DISCONNECTED) {
            	SendPacketError = "Отсутствует соединение с сервером";
            	return null;
            }           
            
            try {                           
                Log.d(CLASS_TAG,"Заблокировал ожидающий поток " );
                                                
            	tcpConnection.Send(data);

                // wait releases lock until the reader's notify arrives or ANSWER_TIME ms pass.
                lock.wait(ANSWER_TIME);

            	if(packetIn != null){
                    MiragePacket packet = packetIn;
            		packetIn = null;

                    return packet;
            	}

                Log.d(CLASS_TAG,"Ошибка получения ответа от сервера. Возможно, истекло время ожидания" );

            	SendPacketError = "Нет ответа от сервера";
                // A test request checks whether the link is still alive after a missed answer.
                MiragePacket testPacket = MiragePacket.MakeTestRequest();
                tcpConnection.Send(testPacket.Data);

                lock.wait(ANSWER_TIME);

                // Clearing isRun makes the reader loop end and call onDisconnected.
                if (packetIn == null){
                    isRun = false;
                    Log.d(CLASS_TAG,"Проверочный тестовый пакет не доставлен. Принудительно останавливаем чтение сокета" );
                    SendPacketError = "Соединение с сервером потеряно";
                }
                // An answer that came during this wait belongs to no later request.
                packetIn = null;
         	}
            catch (Exception e) {                                        
            	Log.d(CLASS_TAG, "Ошибка отправки пакета с подтверждением. " + e.getMessage());
                logIt("Ошибка отправки пакета с подтверждением. " + e.getMessage());
                SendPacketError = "Ошибка обмена с сервером";
            }
            
            return null;
    	}
    }    
        
    /**
     * Polls Answers every millisecond and takes the oldest part, or returns null once ms
     * milliseconds pass with nothing there. With ms 4500, a part that arrives after 3 s is
     * returned at once.
     */
    public MiragePacket ReadImageAnswer(int ms) {
        MiragePacket packet;
        long startTime = System.currentTimeMillis();
        
        while (true) {
            synchronized (Answers) {
                if (Answers.size() != 0) {
                    Log.e(CLASS_TAG, "Массив до читки: " + Answers.size());

                    packet = Answers.get(0);
                    Answers.remove(0);                    
                    
                    if (packet == null) {
                        Log.e(CLASS_TAG, "Вычитал нулевой пакет ");
                        Log.e(CLASS_TAG, "Массив после читки: " + Answers.size());
                    }
                    
                    return packet;
                }
            }
            
            if (System.currentTimeMillis() - startTime < ms) {
                try {
                    Thread.sleep(1);
                }
                catch (Exception e) {
                    Log.d(CLASS_TAG, "Ошибка чтения пакета из массива ответов. " + e.getMessage());
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * One event kept for sending, with the time in ms when it was queued, so that the timestamped
     * request can carry that time.
     */
    static class EventData {
        long ObjectId;
        byte EventSubType;
        String Text;
        long Time;

        EventData(long objectId, byte eventSubType, String text, long time){
            this.ObjectId = objectId;
            this.EventSubType = eventSubType;
            this.Text = text;
            this.Time = time;
        }

    }

    /**
     * Adds at the tail; once 100 events are waiting, new ones are dropped without notice.
     */
    public void addEventToQueue(EventData data) {
        synchronized (offlineEventsQueue) {
            Log.d("Очередь", "Событие добавлено в очередь");

            if (offlineEventsQueue.size() >= 100) return;

            offlineEventsQueue.offer(data);
        }
    }

    /**
     * Takes the head, or null when the queue is empty.
     */
    public EventData removeEventFromQueue() {
        synchronized (offlineEventsQueue) {
            Log.d("Очередь", "Событие удалено из очереди");
            return offlineEventsQueue.poll();
        }
    }

    /**
     * Formats elapsed ms as a clock string: hours modulo 24 with 7 added, then minutes and seconds
     * within the hour. For 3723000 ms, ss is 3723, hh is 1, mm is 62 - 60 = 2, ss becomes 3 and hh
     * becomes 1 + 7 = 8, giving "08:02:03".
     */
    static String convertTimeToString(long ms_elapsed) {
        int ss = (int) (ms_elapsed / 1000);
        int hh = (int) (ms_elapsed / 1000 / 60 / 60);
        int mm = ss / 60 - hh * 60;
        ss %= 60;
        hh %= 24;
        hh += 7;
        return String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);
    }
}
