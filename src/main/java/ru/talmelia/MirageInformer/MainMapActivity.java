/*
 * Shows an osmdroid map with an arrow for the device's own position, binds to MirageService, and
 * reacts to the service's connection changes and events. It also hosts the settings pages, a
 * crew-status pane and two alarm frames. Service callbacks are forwarded as messages to a Handler
 * built in onCreate. That handler updates the connection indicator and adds each event to the
 * local history. On an alarm event (type 2 subtype 29) it opens the alarm frame and starts a
 * PcnRequestAsyncTask; onSendData chooses the service query and onReceivedData handles the reply,
 * which ends in the object card activity. onResume starts timers that refresh the arrow, night
 * filter and follow mode and blink the alarms button, and onPause cancels them and saves the map
 * center, zoom and follow flag; most Service calls depend on bound, which onServiceConnected sets.
 */
package ru.talmelia.MirageInformer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class MainMapActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, MirageService.OnMirageServiceListener, EventSettingsFrm.OnEventSettingsListener, SoundSettingsFrm.OnSoundSettingsListener, GPSSettingsFrm.OnGPSSettingsListener, MapSettingsFrm.OnMapSettingsListener, NewAlarmEvent.OnNewAlarmEventListener, OnAsyncRequestListener {

    // Лейбл
    private final String CLASS_TAG = "MainMapActivity";
    /**
     * ObjectLat and ObjectLon are the fallback map center in onCreate when no center has been
     * saved yet. ObjectID is what the handler's cancellation branch and the defect button pass on.
     */
    public int ObjectID = 0;
    public String ObjectName = "";
    public String ObjectDescription = "";
    public float ObjectLat = 0;
    public float ObjectLon = 0;
    /**
     * When true, the 1500 ms timer recenters the map on the service's last fix. FocusBtn toggles
     * it, and onPause saves it under "FollowMe" for onCreate to restore.
     */
    boolean bFollowMe = false;

    // Коды типа сообщения от сервиса
    public final int HE_STATE = 0;
    /**
     * Handler message codes. HE_STATE carries the state in arg1 and the text in obj, HE_EVENT
     * carries a MirageEvent in obj, and the timer sends HE_MAP_UPDATE while follow mode is on.
     */
    public final int HE_EVENT = 3;
    public final int HE_MAP_UPDATE = 4;

    // Статусы группы
    static final int STATUS_NOTDEFINE = 0;
    /**
     * Crew status codes held in SelectedStatus. onUserSelectStatus has text for FREE, DEFECT,
     * REJECT and HAVE_A_MEAL. onReceivedData sets ON_ALARM when the object card opens, and in this
     * class CANCELED_BY_PCN is only compared against in onResume.
     */
    static final int STATUS_FREE = 1;
    static final int STATUS_DEFECT = 2;
    static final int STATUS_REQUEST = 3;
    static final int STATUS_ON_ALARM = 4;
    static final int STATUS_REJECT = 5;
    static final int STATUS_HAVE_A_MEAL = 6;
    static final int STATUS_ON_OBJECT = 7;
    static final int STATUS_CANCELED_BY_PCN = 8;

    // Константы

    /**
     * Имя файла списка событий
     */
    public final String EVENT_LIST_FILE_NAME = "event.list";
    /**
     * Local event history filled by DecodeEvent, one map per event with the keys time, objectid,
     * subtype, objectn, object, sensor and, when present, partition and sensorn. onActivityResult
     * reads "objectid" from it by position for request code 4.
     */
    ArrayList<Map<String, Object>> Events = new ArrayList<Map<String, Object>>(0);

    // Данные
    final Handler TimerHandler = new Handler();
    /**
     * Last state passed to SetConnectionState; it is updated even for values that have no display
     * case.
     */
    public int CurrentState = MirageService.STATE_DISCONNECTED;
    /**
     * True between onServiceConnected and onServiceDisconnected. Lifecycle code, the timer and
     * SendEvent check it before touching Service.
     */
    boolean bound = false;

    /**
     * The event currently being acted on. The handler replaces it with each new event unless the
     * alarm frame is visible, so an alarm keeps its object while its query runs. onSendData and
     * onReceivedData read its Object_ID.
     */
    MirageEvent Event;
    MirageService Service;
    /**
     * Last object and sensor replies. sObjectInfo is cleared for each new alarm, and the sensors
     * reply needs it before the object card can be built.
     */
    MiragePacket.GetObjectAnswerPacket sObjectInfo;
    MiragePacket.GetSensorsAnswerPacket sObjectSensors;
    /**
     * Static, so the chosen status survives recreation of this activity within the process.
     * onCreate and onResume redisplay it.
     */
    public static int SelectedStatus;

    // Компоненты
    Timer myTimer;
    Intent intent;
    ListView EventList;
    MeOverlay meOverlay;
    Handler handler;
    /**
     * Non-null once BindToService has run; onDestroy uses it to unbind.
     */
    ServiceConnection sConn;

    // Образы
    ProgressBar Progress;
    ImageView Image;
    TextView ConnectionStateTxt;
    ImageView GetAlarmsBtn;
    ImageView SettBtn;
    ImageView FocusBtn;
    ImageView MinusBtn;
    ImageView PlusBtn;
    ImageView StatusBtn;
    ImageView StatusBtn2;

    /**
     * Built in code rather than taken from the layout. It is inserted at index 0 of MapLayout so
     * the layout's buttons and panes draw above it.
     */
    MapView mMapView;

    View AlarmParamsBtn;
    View ConnectionParamsBtn;
    View MapParamsBtn;
    View GPSParamsBtn;
    View ChangeUserParamsBtn;
    View ExitParamsBtn;
    /**
     * Filled in InitViews. The same-named locals in onCreate and onBackPressed look up the same
     * views by id.
     */
    View SettingsLayout;
    View StatusLayout;
    View BackGround;
    View header;

    RelativeLayout MapLayout;

    Button StatusFreeBtn;
    Button StatusMealBtn;
    Button StatusDefectBtn;

    TextView StatusTextView;
    TextView StatusTextBottom;

    FragmentManager frmMan;

    /**
     * Two instances of one fragment class. SoundParamsFrm edits the service's UseSound,
     * RepeatSound, SoundFile, SoundFilePath and AlarmCount, and cSoundParamsFrm edits the
     * c-prefixed fields. File picks return with request code 1 or 2 respectively.
     */
    SoundSettingsFrm SoundParamsFrm;
    SoundSettingsFrm cSoundParamsFrm;
    MapSettingsFrm MapParamsFrm;
    GPSSettingsFrm GPSParamsFrm;
    /**
     * The visibility of this frame serves as the pending-alarm flag: back is blocked, Event is not
     * replaced, and a cancellation event is acted on only while it shows.
     */
    NewAlarmEvent NewAlarmEventFrm;
    DismissedGbrCall DismissedGbrCallFrm;

    /**
     * Same object as this; passed to PcnRequestAsyncTask as its listener.
     */
    MainMapActivity activity;
    /**
     * Screen diagonal from pixels divided by dpi. Example: 1080 x 1920 at 420 dpi gives 2.571 and
     * 4.571 inches, so sqrt(6.61 + 20.90) ≈ 5.25. It is only logged here.
     */
    double screenInches;

    /**
     * Блок обработчиков нажатий
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Zooming is driven only from here. ACTION_DOWN zooms once at once and repeats every 400
        // ms; UP or CANCEL removes the pending runnable. Returning true consumes every event, so
        // the view's own click handling does not run for these buttons.
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                switch (view.getId()) {
                    case R.id.MinusBtn:
                        MinusBtn.setImageResource(R.drawable.minus_2);
                        mMapView.post(zoomOutRun);
                        break;
                    case R.id.PlusBtn:
                        PlusBtn.setImageResource(R.drawable.plus_2);
                        mMapView.post(zoomInRun);
                        break;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                switch (view.getId()) {
                    case R.id.MinusBtn:
                        MinusBtn.setImageResource(R.drawable.minus);
                        mMapView.removeCallbacks(zoomOutRun);
                        break;
                    case R.id.PlusBtn:
                        PlusBtn.setImageResource(R.drawable.plus);
                        mMapView.removeCallbacks(zoomInRun);
                        break;
                }
                return true;
        }
        return true;
    }

    /**
     * Reposts itself on the map view's queue every 400 ms. The chain stops only when onTouch calls
     * removeCallbacks with this same instance.
     */
    Runnable zoomInRun = new Runnable() {
        @Override
        public void run() {
            mMapView.getController().zoomIn();
            mMapView.postDelayed(this, 400);
        }
    };

    Runnable zoomOutRun = new Runnable() {
        @Override
        public void run() {
            mMapView.getController().zoomOut();
            mMapView.postDelayed(this, 400);
        }
    };

    /**
     * Only changes the local status and the two status labels. The status change sent to the
     * service happens in onClick or in the handler.
     */
    public void onUserSelectStatus(Integer userSelectedStatus) {
        SelectedStatus = userSelectedStatus;
        String status = "Свободен";
        // SelectedStatus is static, so it outlives this activity within the process; onCreate and
        // onResume reapply it. Statuses without a case below display the default text "Свободен".
        switch (userSelectedStatus) {
            case STATUS_FREE:
                status = "Свободен";
                break;
            case STATUS_DEFECT:
                status = "Неисправен";
                break;
            case STATUS_REJECT:
                status = "Отказ реагирования";
                break;
            case STATUS_HAVE_A_MEAL:
                status = "На обеде";
                break;
        }
        StatusTextView.setText(status);
        StatusTextBottom.setText(status);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The map is configured before InitViews, because InitViews reads the
        // restored bFollowMe. InitViews runs before BindToService, which may write to
        // ConnectionStateTxt. The status text is set last, once StatusTextView exists.
        super.onCreate(savedInstanceState);
        activity = this;
        try{
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenInches = Math.sqrt(Math.pow(dm.widthPixels/dm.xdpi,2) + Math.pow(dm.heightPixels/dm.ydpi,2));
            Log.d("debug", "Screen inches : " + screenInches);
        } catch (Exception ex) {
            Log.e(CLASS_TAG, "Ошибка получения параметров экрана");
        }
        setContentView(R.layout.main_map_activity);

        MapLayout = findViewById(R.id.MapLayout);
        // Set before the MapView is built, so the tile requests it makes carry this user agent.
        Configuration.getInstance().setUserAgentValue("ru.talmelia.MirageInformer.1.10");
        mMapView = new MapView(this);
        // Tiles come only from cache until onServiceConnected turns the data connection on.
        mMapView.setUseDataConnection(false);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);

        double lat = ObjectLat;
        double lon = ObjectLon;

        SharedPreferences saveValues = getSharedPreferences("ru.talmelia.MirageInformer", MODE_PRIVATE);
        // Values written by onPause. On first launch the defaults are zoom 14 and
        // ObjectLat/ObjectLon.
        int center_zoom = saveValues.getInt("CenterZoom", 14);
        lat = saveValues.getFloat("CenterLat", (float) lat);
        lon = saveValues.getFloat("CenterLon", (float) lon);
        bFollowMe = saveValues.getBoolean("FollowMe", false);

        mMapView.getController().setZoom(center_zoom);
        mMapView.getController().setCenter(new GeoPoint(lat, lon));
        // Looks up the default tile source by its own name. MapSourceType from the service is not
        // applied here.
        ITileSource MAPNIK = TileSourceFactory.getTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE.name());
        mMapView.setTileSource(MAPNIK);
        MapLayout.addView(mMapView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        meOverlay = new MeOverlay();
        mMapView.getOverlays().add(meOverlay);

        // Both panes start hidden; the status buttons and SettBtn open them later.
        View SettingsLayout = findViewById(R.id.SettingsLayout);
        SettingsLayout.setVisibility(View.GONE);

        View StatusLayout = findViewById(R.id.StatusPane);
        StatusLayout.setVisibility(View.GONE);

        frmMan = getSupportFragmentManager();
        InitViews();
        CreateHandler();
        BindToService();

        onUserSelectStatus(SelectedStatus);
    }

    boolean HandledHighlightTrigger = false;

    /**
     * Called from a Timer thread. Posting to TimerHandler, which was created on the main thread
     * with the activity, makes the icon change run on the UI thread.
     */
    private void BlinkBtn() {
        TimerHandler.post(myRunnable);
    }

    /**
     * Shows the plain icon when no event is unhandled. Otherwise each 400 ms tick swaps the two
     * icons, giving an 800 ms blink cycle. Any exception is logged and the icon keeps its last
     * image.
     */
    final Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ArrayList<MirageEvent> Events = Service.GetEvents();
                boolean isEmpty = true;
                for (int i = 0; i < Events.size(); i++) {
                    if (!Events.get(i).Handled) {
                        isEmpty = false;
                        break;
                    }
                }
                if (isEmpty) {
                    GetAlarmsBtn.setImageResource(R.drawable.ic_events_icon);
                } else {
                    if (HandledHighlightTrigger) {
                        GetAlarmsBtn.setImageResource(R.drawable.ic_events_icon_2);
                    } else {
                        GetAlarmsBtn.setImageResource(R.drawable.ic_events_icon);
                    }
                    HandledHighlightTrigger = !HandledHighlightTrigger;
                }
            } catch (Exception ex) {
                Log.e(CLASS_TAG, "Ошибка в цикле мигания кнопки тревог");
            }
        }
    };

    /**
     * Конвертация события в запись списка, включая время и дату в нормальном виде
     *
     * @param onlyCheck - true: добавить запись в конец списка, false: в начало
     * @param event - Событие, которое нужно раскодировать
     */
    public void DecodeEvent(boolean onlyCheck, MirageEvent event) {
        try {
            Map<String, Object> temp = new HashMap<String, Object>();

            int s, m, h, d, M, Y;

            //Время
            s = BitConverter.IntFromHex(event.Time, 0, 1);
            // Reads seconds, minutes, hours, day and month at offsets 0, 2, 4, 6 and 8 with a
            // count of 1, and the year at offset 10 with a count of 2. Any exception there skips
            // the whole event, leaving only the log line.
            m = BitConverter.IntFromHex(event.Time, 2, 1);
            h = BitConverter.IntFromHex(event.Time, 4, 1);
            d = BitConverter.IntFromHex(event.Time, 6, 1);
            M = BitConverter.IntFromHex(event.Time, 8, 1);
            Y = BitConverter.IntFromHex(event.Time, 10, 2);

            // Locale.US keeps ASCII digits whatever the device locale is. %02d pads, so 7 minutes
            // shows as 07, and the year is padded to four digits.
            temp.put("time", String.format(Locale.US,"%02d.%02d.%04d %02d:%02d:%02d", d, M, Y, h, m, s));
            temp.put("objectid", Long.toString(event.Object_ID));
            temp.put("subtype", Dictionary.EventSubTypeString((int) event.EventType, (int) event.EventSubType));

            // Integer.MAX_VALUE is treated as having no object number, which gives an empty cell.
            // A non-empty ObjectNumberStemax then replaces whichever value was set.
            if (event.ObjectNumber != Integer.MAX_VALUE) {
                temp.put("objectn", event.ObjectNumber);
            } else {
                temp.put("objectn", "");
            }

            if(!event.ObjectNumberStemax.equals("")){
                temp.put("objectn", event.ObjectNumberStemax);
            }

            temp.put("object", event.ObjectName);

            // For "-1" or "65535" the partition or sensor number key is left out of the map
            // instead of being stored empty.
            if (!event.PartitionNumber.equals("-1") && !event.PartitionNumber.equals("65535"))
                temp.put("partition", event.PartitionNumber);
            if (!event.SensorNumber.equals("-1") && !event.SensorNumber.equals("65535"))
                temp.put("sensorn", event.SensorNumber);
            temp.put("sensor", event.SensorName);

            // The handler and the confirm and reversal paths pass false, so newer entries sit at
            // index 0.
            if (onlyCheck) {
                Events.add(temp);
            } else { //для добавления записи в ленту истории
                Events.add(0, temp);
            }

        } catch (Exception ex) {
            Log.e(CLASS_TAG, "Ошибка в конвертации события DecodeEvent");
        }
    }

    @Override
    protected void onStart() {
        // On the first start bound is still false because binding is asynchronous, and
        // onServiceConnected registers the listener. On later starts this re-registers it and
        // refreshes the text.
        super.onStart();

        if (bound) {
            ConnectionStateTxt.setText(Service.StateText);
            Service.SetListener(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        if (bound) {
            SetConnectionState(Service.State, Service.StateText);
        }
        // The labels are set from SelectedStatus. The switch below then sets which status buttons
        // look pressed and are clickable.
        onUserSelectStatus(SelectedStatus);

        // For any other status the three buttons keep their last state. Under STATUS_REJECT both
        // meal and defect show pressed.
        switch (SelectedStatus) {
            case STATUS_FREE:
                StatusFreeBtn.setClickable(false);
                StatusFreeBtn.setBackgroundResource(R.drawable.blue_btn_pressed);
                StatusMealBtn.setClickable(true);
                StatusMealBtn.setBackgroundResource(R.drawable.blue_btn);
                StatusDefectBtn.setClickable(true);
                StatusDefectBtn.setBackgroundResource(R.drawable.blue_btn);
                break;
            case STATUS_DEFECT:
                StatusFreeBtn.setClickable(true);
                StatusFreeBtn.setBackgroundResource(R.drawable.blue_btn);
                StatusMealBtn.setClickable(true);
                StatusMealBtn.setBackgroundResource(R.drawable.blue_btn);
                StatusDefectBtn.setClickable(false);
                StatusDefectBtn.setBackgroundResource(R.drawable.blue_btn_pressed);
                break;
            case STATUS_REJECT:
                StatusFreeBtn.setClickable(true);
                StatusFreeBtn.setBackgroundResource(R.drawable.blue_btn);
                StatusMealBtn.setClickable(false);
                StatusMealBtn.setBackgroundResource(R.drawable.blue_btn_pressed);
                StatusDefectBtn.setClickable(false);
                StatusDefectBtn.setBackgroundResource(R.drawable.blue_btn_pressed);
                break;
            case STATUS_HAVE_A_MEAL:
                StatusFreeBtn.setClickable(true);
                StatusFreeBtn.setBackgroundResource(R.drawable.blue_btn);
                StatusMealBtn.setClickable(false);
                StatusMealBtn.setBackgroundResource(R.drawable.blue_btn_pressed);
                StatusDefectBtn.setClickable(true);
                StatusDefectBtn.setBackgroundResource(R.drawable.blue_btn);
                break;
        }

        myTimer = new Timer();

        // Runs on the Timer's background thread, first at once and then every 1500 ms. It copies
        // the service's last fix and bearing into the arrow overlay and applies the night filter.
        // postInvalidate requests the redraw because it may be called off the UI thread.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    checkColorInversion();
                    if (bound) {
                        meOverlay.Lat = Service.LastLat;
                        meOverlay.Lon = Service.LastLon;
                        meOverlay.Direction = Service.LastBearing;

                        if (bFollowMe && Service.LastLat != 0) { //следуем за местоположением
                            // The recentering runs on the handler's thread rather than on this
                            // Timer thread. A LastLat of exactly 0 counts as no fix yet.
                            Message msg = handler.obtainMessage(HE_MAP_UPDATE, 0, 0,
                                    Integer.valueOf(0));
                            handler.sendMessage(msg);
                        }
                        mMapView.postInvalidate();
                    }

                } catch (Exception ex) {
                    Log.e(CLASS_TAG, "You have some problem in mMapView timer update!");
                }

            }
        }, 0, 1500);

        // Blinks the alarms button every 400 ms by posting to the UI thread through BlinkBtn.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BlinkBtn();

            }
        }, 0, 400);



        // Runs 50 ms later on the main thread. It re-registers the listener and inspects only the
        // newest event (index 0) to reopen a cancellation or unhandled alarm that arrived while
        // the activity was not in front.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bound) {
                    ConnectionStateTxt.setText(Service.StateText);
                    /// Устанавливаем слушатель процесса
                    Service.SetListener(MainMapActivity.this);

                    ArrayList<MirageEvent> Events = Service.GetEvents();

                    if (Events.size() != 0) {
                        Event = Events.get(0);

                        // Event type 2 subtype 45 is the case shown in the dismissed-call frame.
                        // The crew is put back to STATUS_FREE.
                        if (Event.EventType == 2 && Event.EventSubType == 45 && SelectedStatus == STATUS_CANCELED_BY_PCN) {
                            DismissedGbrCallFrm.getView().setVisibility(View.VISIBLE);
                            DismissedGbrCallFrm.setText(Event.Comment);
                            onUserSelectStatus(STATUS_FREE);
                            Service.startSoundOnce();
                        }

                        // Type 2 subtype 29 is the alarm case, as in the handler. Only an
                        // unhandled one reopens the alarm frame and requests object info.
                        if (Event.EventType == 2 && Event.EventSubType == 29 && !Event.Handled) {
                            NewAlarmEventFrm.getView().setVisibility(View.VISIBLE);
                            disableWhenSettings();
                            if (SettingsLayout.getVisibility() == View.VISIBLE) {
                                SettingsLayout.setVisibility(View.GONE);
                                SoundParamsFrm.getView().setVisibility(View.GONE);
                                cSoundParamsFrm.getView().setVisibility(View.GONE);
                                MapParamsFrm.getView().setVisibility(View.GONE);
                            }
                            setWaitingTextToAlarmEventFrame();
                            new PcnRequestAsyncTask(activity).execute(MiragePacket.QUERY_GETOBJECT);
                        }
                    }
                }
            }
        }, 50);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is cancelled first so no tick touches the map while it pauses.
        myTimer.cancel();
        // Empties the in-memory tile cache while paused.
        mMapView.getTileProvider().clearTileCache();
        IGeoPoint geo = mMapView.getMapCenter();
        SharedPreferences saveValues = getSharedPreferences(
                "ru.talmelia.MirageInformer", MODE_PRIVATE
        );
        SharedPreferences.Editor ed = saveValues.edit();
        // The center is stored as float, about seven significant digits; for example 12.3456789
        // comes back as about 12.345679.
        ed.putFloat("CenterLat", (float) geo.getLatitude());
        ed.putFloat("CenterLon", (float) geo.getLongitude());
        ed.putInt("CenterZoom", mMapView.getZoomLevel());
        ed.putBoolean("FollowMe", bFollowMe);
        ed.apply();
        mMapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order. An open dismissed-call or alarm frame swallows it.
        // Open settings are closed and the controls are re-enabled. An open status pane is closed.
        // Otherwise the activity finishes and MainActivity starts.
        View SettingsLayout = findViewById(R.id.SettingsLayout);
        View StatusLayout = findViewById(R.id.StatusPane);

        if (DismissedGbrCallFrm.getView().getVisibility() == View.VISIBLE) {
            return;
        }

        if (NewAlarmEventFrm.getView().getVisibility() == View.VISIBLE) {
            return;
        }

        if (SettingsLayout.getVisibility() == View.VISIBLE) {
            enableWhenSettings();
            SettingsLayout.setVisibility(View.GONE);
            SoundParamsFrm.getView().setVisibility(View.GONE);
            cSoundParamsFrm.getView().setVisibility(View.GONE);
            MapParamsFrm.getView().setVisibility(View.GONE);
            GPSParamsFrm.getView().setVisibility(View.GONE);
        } else {
            if (StatusLayout.getVisibility() == View.VISIBLE) {
                StatusLayout.setVisibility(View.GONE);
            } else {
                finish();
                startActivity(new Intent(this, MainActivity.class));
            }
        }

    }

    /**
     * Sets the tile color filter from the service's MapNightMode. 0 is the identity matrix, 1
     * always inverts, and 2 inverts by hour. Any other value leaves the current filter in place.
     */
    void checkColorInversion() {
        switch (Service.MapNightMode) {
            case 0: {
                mMapView.getOverlayManager().getTilesOverlay().setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()));
                break;
            }
            case 1:
                mMapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);

                break;
            case 2:
                int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                boolean flag;
                // The start and end hours are inclusive. Example: start 8 and end 18 inverts from
                // 8 through 18. With start 22 and end 6, the hours 7 to 21 stay normal and 22 to
                // 23 and 0 to 6 are inverted.
                if (Service.MapNightModeEndTime >= Service.MapNightModeStartTime) {
                    flag = nowHour <= Service.MapNightModeEndTime && nowHour >= Service.MapNightModeStartTime;
                } else {
                    flag = !(nowHour > Service.MapNightModeEndTime && nowHour < Service.MapNightModeStartTime);
                }

                if (flag)
                    mMapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
                else
                    mMapView.getOverlayManager().getTilesOverlay().setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()));
                break;
        }
    }

    protected void InitViews() {
        // Everything runs inside one try. If a view or fragment is missing, the steps after it are
        // skipped and only a log line remains, so later code that uses those fields would fail.
        try {
            EventList = (ListView) findViewById(R.id.EventListView);

            Progress = (ProgressBar) findViewById(R.id.ConnectionProgress);
            Image = (ImageView) findViewById(R.id.ConnectionImage);
            ConnectionStateTxt = (TextView) findViewById(R.id.ConnectionStateTxt);
            GetAlarmsBtn = (ImageView) findViewById(R.id.GetAlarmsBtn);
            SettBtn = (ImageView) findViewById(R.id.SettBtn);
            FocusBtn = (ImageView) findViewById(R.id.FocusBtn);
            MinusBtn = (ImageView) findViewById(R.id.MinusBtn);
            PlusBtn = (ImageView) findViewById(R.id.PlusBtn);
            StatusBtn = (ImageView) findViewById(R.id.StatusBtn);
            StatusBtn2 = (ImageView) findViewById(R.id.StatusBtn2);

            StatusFreeBtn = (Button) findViewById(R.id.StatusFreeBtn);
            StatusMealBtn = (Button) findViewById(R.id.StatusMealBtn);
            StatusDefectBtn = (Button) findViewById(R.id.StatusDefectBtn);

            // The focus icon reflects bFollowMe, so onCreate must restore the preferences before
            // this runs.
            if(bFollowMe)
                FocusBtn.setImageResource(R.drawable.focus_on_me_2);
            else
                FocusBtn.setImageResource(R.drawable.focus_on_me);

            header = findViewById(R.id.header);
            AlarmParamsBtn = findViewById(R.id.AlarmParamsBtn);
            ConnectionParamsBtn = findViewById(R.id.ConnectParamsBtn);
            MapParamsBtn = findViewById(R.id.MapParamsBtn);
            GPSParamsBtn = findViewById(R.id.GPSParamsBtn);
            ChangeUserParamsBtn = findViewById(R.id.ChangeUserBtn);
            ExitParamsBtn = findViewById(R.id.ExitParamsBtn);
            BackGround = findViewById(R.id.BackGround);

            SoundParamsFrm = (SoundSettingsFrm) frmMan.findFragmentById(R.id.SoundSettingsFrm);
            cSoundParamsFrm = (SoundSettingsFrm) frmMan.findFragmentById(R.id.cSoundSettingsFrm);
            MapParamsFrm = (MapSettingsFrm) frmMan.findFragmentById(R.id.MapSettingsFrm);
            GPSParamsFrm = (GPSSettingsFrm) frmMan.findFragmentById(R.id.GPSSettingsFrm);
            NewAlarmEventFrm = (NewAlarmEvent) frmMan.findFragmentById(R.id.NewAlarmEventFrm);
            DismissedGbrCallFrm = (DismissedGbrCall) frmMan.findFragmentById(R.id.DismissedGbrCall);

            StatusLayout = findViewById(R.id.StatusPane);
            SettingsLayout = findViewById(R.id.SettingsLayout);

            StatusTextView = (TextView) findViewById(R.id.StatusText);
            StatusTextBottom = (TextView) findViewById(R.id.StatusTextBottom);

            // All six frames start hidden. The tab handlers in onClick and the handler's alarm
            // branches are what show them.
            SoundParamsFrm.getView().setVisibility(View.GONE);
            cSoundParamsFrm.getView().setVisibility(View.GONE);
            MapParamsFrm.getView().setVisibility(View.GONE);
            GPSParamsFrm.getView().setVisibility(View.GONE);
            NewAlarmEventFrm.getView().setVisibility(View.GONE);
            DismissedGbrCallFrm.getView().setVisibility(View.GONE);

            BackGround.setBackgroundColor(Color.TRANSPARENT);

            StatusFreeBtn.setOnClickListener(this);
            StatusMealBtn.setOnClickListener(this);
            StatusDefectBtn.setOnClickListener(this);

            FocusBtn.setOnClickListener(this);
            StatusBtn.setOnClickListener(this);
            StatusBtn2.setOnClickListener(this);
            SettBtn.setOnClickListener(this);
            GetAlarmsBtn.setOnClickListener(this);
            MinusBtn.setOnClickListener(this);
            PlusBtn.setOnClickListener(this);

            // The zoom buttons also get the touch listener, which does the zooming. Their click
            // listeners have no case in onClick.
            MinusBtn.setOnTouchListener(this);
            PlusBtn.setOnTouchListener(this);

            AlarmParamsBtn.setOnClickListener(this);
            ConnectionParamsBtn.setOnClickListener(this);
            MapParamsBtn.setOnClickListener(this);
            ChangeUserParamsBtn.setOnClickListener(this);
            GPSParamsBtn.setOnClickListener(this);
            ExitParamsBtn.setOnClickListener(this);

        } catch (Exception ex) {
            Log.e(CLASS_TAG, "Ошибка инициализации InitViews()");

        }
    }

    protected void BindToService() {
        // startService runs before binding, so the service keeps running on its own after this
        // activity unbinds. The bind flags are 0, without BIND_AUTO_CREATE, so the bind relies on
        // the service that startService created.
        intent = new Intent(this, MirageService.class);
        sConn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                /// Получаем сервис
                Service = ((MirageService.ListenerBinder) binder).getService();

                /// Установлена связь с сервисом
                bound = true;

                SetConnectionState(Service.State, Service.StateText);
                mMapView.setUseDataConnection(true);
                new CacheManager(mMapView);
                checkColorInversion();
                Service.SetListener(MainMapActivity.this);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only clears bound. The Service reference stays, and the checks on bound stop its
                // use.
                bound = false;
            }
        };

        startService(intent);
        if (!bindService(intent, sConn, 0)) {
            ConnectionStateTxt.setText("Приложение работает не правильно");
        }
    }

    @Override
    protected void onDestroy() {
        // sConn is set only by BindToService; unbinding here releases the connection made there.
        if (sConn != null) {
            unbindService(sConn);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A null data Intent ends the method before any request code is looked at, cancelled
        // results included.
        if(data == null)
            return;

        String fileName;
        String filePath;

        int pos;
        // Codes 1 and 2 return from FileChooser via BrowseFile and fill the matching sound page.
        // The path is kept only when one is returned.
        if((requestCode == 1) && (resultCode == RESULT_OK)){
            fileName = data.getStringExtra("GetFileName");
            filePath = data.getStringExtra("GetPath");
            SoundParamsFrm.SoundFileEdt.setText(fileName);
            if(filePath != null)
                SoundParamsFrm.SoundFilePath = filePath;
        }

        if((requestCode == 2) && (resultCode == RESULT_OK)){
            fileName = data.getStringExtra("GetFileName");
            filePath = data.getStringExtra("GetPath");
            cSoundParamsFrm.SoundFileEdt.setText(fileName);
            if(filePath != null)
                cSoundParamsFrm.SoundFilePath = filePath;
        }

        // Code 4 returns a position in the local Events list. Example: EventNumber 2 reads
        // Events.get(2).get("objectid") and marks every service event of that object handled. A
        // missing extra gives position 0.
        if((requestCode == 4) && (resultCode == RESULT_CANCELED)){
            pos = data.getIntExtra("EventNumber", 0);
            int objectId = Integer.parseInt(Events.get(pos).get("objectid").toString());
            SetObjectHandled(objectId);
        }

        // Code 5 returns from the object card opened in onReceivedData and marks that object's
        // events handled.
        if((requestCode == 5) && (resultCode == RESULT_CANCELED)){
            int objectId = data.getIntExtra("ObjectID", 0);
            SetObjectHandled(objectId);
        }
    }

    /**
     * Marks every event of the object handled. SetHandled takes the service's own index, which the
     * local history does not follow, so the service's list is walked and read again after each
     * move.
     */
    void SetObjectHandled(int objectId) {
        ArrayList<MirageEvent> events = Service.GetEvents();
        for(int i = 0; i < events.size(); i++){
            // After a successful SetHandled, i-- makes the loop test the same index again in the
            // re-read list. A result of -1 moves on to the next index.
            if((events.get(i).Object_ID == objectId) && (Service.SetHandled(i) != -1)){
                events = Service.GetEvents();
                i--;
            }
        }
    }

    protected void CreateHandler() {
        // Created in onCreate on the main thread, so each message, whichever thread sent it, is
        // handled on the UI thread. Any exception in a branch is only logged.
        handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                try {
                    switch (msg.what) {
                        // если state
                        case HE_STATE:
                            String message = (String) msg.obj;
                            SetConnectionState(msg.arg1, message);
                            break;
                        case HE_EVENT:
                            // Every event goes to the front of the local history, whatever the
                            // type, before the alarm and cancellation checks.
                            MirageEvent ev = (MirageEvent) msg.obj;
                            // While the alarm frame awaits an answer, Event stays its alarm.
                            if (!NewAlarmEventFrm.isVisible()) Event = ev;
                            DecodeEvent(false, ev);

                            // A new alarm is acted on only when no alarm frame is showing. It
                            // replaces any dismissed-call frame, hides the settings pages,
                            // disables the controls and starts the object query whose reply fills
                            // the frame.
                            if (ev.EventType == 2 && ev.EventSubType == 29 && !NewAlarmEventFrm.isVisible()) { //Тревоги
                                if (DismissedGbrCallFrm.isVisible()) {
                                    DismissedGbrCallFrm.getView().setVisibility(View.GONE);
                                }
                                NewAlarmEventFrm.getView().setVisibility(View.VISIBLE);
                                disableWhenSettings();
                                if (SettingsLayout.getVisibility() == View.VISIBLE){
                                    SettingsLayout.setVisibility(View.GONE);
                                    SoundParamsFrm.getView().setVisibility(View.GONE);
                                    cSoundParamsFrm.getView().setVisibility(View.GONE);
                                    MapParamsFrm.getView().setVisibility(View.GONE);
                                }
                                setWaitingTextToAlarmEventFrame();
                                // The previous alarm's object info must not stand for this one.
                                sObjectInfo = null;
                                new PcnRequestAsyncTask(activity).execute(MiragePacket.QUERY_GETOBJECT);
                            }

                            // A cancellation (type 2 subtype 45) counts only while the alarm frame
                            // shows. It swaps that frame for the dismissed-call frame, re-enables
                            // the controls and sends an event for ObjectID: code 31 under REJECT,
                            // 32 under HAVE_A_MEAL and 27 otherwise. It then plays the sound once
                            // and marks index 0 handled.
                            if (ev.EventType == 2 && ev.EventSubType == 45 && NewAlarmEventFrm.isVisible()){
                                if(!DismissedGbrCallFrm.isVisible()){
                                    DismissedGbrCallFrm.getView().setVisibility(View.VISIBLE);
                                }
                                DismissedGbrCallFrm.setText(ev.Comment);
                                NewAlarmEventFrm.getView().setVisibility(View.GONE);
                                enableWhenSettings();
                                switch (SelectedStatus){
                                    case STATUS_REJECT:
                                        SendEvent(ObjectID, (byte) 31, "Вызов отменен оператором");
                                        break;
                                    case STATUS_HAVE_A_MEAL:
                                        SendEvent(ObjectID, (byte) 32, "Вызов отменен оператором");
                                        break;
                                    default:
                                        SendEvent(ObjectID, (byte) 27, "Вызов отменен оператором");
                                        break;
                                }
                                Service.startSoundOnce();
                                Service.SetHandled(0);

                            }
                            break;
                        case HE_MAP_UPDATE:
                            // Runs on the UI thread for the background timer, so the map
                            // controller is not touched from the Timer thread.
                            mMapView.getController().setCenter(new GeoPoint(Service.LastLat, Service.LastLon));
                            break;
                    }
                } catch (Exception e) {
                    Log.d("EVENT_DEBUG", "ЭКСЕПШОООООН2!: " + e);
                }
            }
        };
    }

    /**
     * Disconnected shows its icon, connecting shows the progress spinner, and connected shows its
     * icon. Any other value only updates CurrentState.
     */
    public void SetConnectionState(int connectionState, String StateText) {
        // Reached from the handler, onResume and onServiceConnected. Any exception is only logged,
        // so CurrentState may already be set when the views have not changed.
        try {
            CurrentState = connectionState;

            switch (connectionState) {
                case MirageService.STATE_CONNECTED:
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_connected);
                    ConnectionStateTxt.setText(StateText);
                    break;
                case MirageService.STATE_DISCONNECTED:
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_disconnected);
                    ConnectionStateTxt.setText(StateText);

                    break;
                case MirageService.STATE_CONNECTING:
                    Progress.setVisibility(View.VISIBLE);
                    Image.setVisibility(View.GONE);
                    ConnectionStateTxt.setText(StateText);
                    break;
            }
        } catch (Exception ex) {
            Log.e(CLASS_TAG, "Ошибка в SetConnectionState");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.SettBtn:
                // SettBtn toggles the settings. Closing breaks out here. Opening has no break, so
                // execution falls through into the AlarmParamsBtn case below.
                if (SettingsLayout.getVisibility() == View.VISIBLE) {
                    enableWhenSettings();
                    SettingsLayout.setVisibility(View.GONE);
                    SoundParamsFrm.getView().setVisibility(View.GONE);
                    cSoundParamsFrm.getView().setVisibility(View.GONE);
                    MapParamsFrm.getView().setVisibility(View.GONE);
                    break;
                } else {
                    disableWhenSettings();
                    SettingsLayout.setVisibility(View.VISIBLE);
                    StatusLayout.setVisibility(View.GONE);
                    AlarmParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                    ConnectionParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                    MapParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                    ChangeUserParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                    ExitParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                    // при открытии настроек сразу показывается страница тревог
                }

            case R.id.AlarmParamsBtn:
                hideKeyboard();
                // The highlight is the ARGB color with alpha 0xAA. The service's current values
                // are copied into the page before Init so it shows them; OnOK copies them back.
                AlarmParamsBtn.setBackgroundColor(0xAA214C78);
                ConnectionParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                MapParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                GPSParamsBtn.setBackgroundColor(Color.TRANSPARENT);

                BackGround.setBackgroundColor(0xAA2F97FF);

                SoundParamsFrm.getView().setVisibility(View.VISIBLE);
                cSoundParamsFrm.getView().setVisibility(View.GONE);
                MapParamsFrm.getView().setVisibility(View.GONE);
                GPSParamsFrm.getView().setVisibility(View.GONE);
                SoundParamsFrm.UseSound = Service.UseSound;
                SoundParamsFrm.RepeatSound = Service.RepeatSound;
                SoundParamsFrm.SoundFile = Service.SoundFile;
                SoundParamsFrm.SoundFilePath = Service.SoundFilePath;
                SoundParamsFrm.AlarmCount = Service.AlarmCount;
                SoundParamsFrm.Init();
                break;

            case R.id.ConnectParamsBtn:
                hideKeyboard();
                AlarmParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                ConnectionParamsBtn.setBackgroundColor(0xAA214C78);
                MapParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                GPSParamsBtn.setBackgroundColor(Color.TRANSPARENT);

                BackGround.setBackgroundColor(0xAA2F97FF);

                SoundParamsFrm.getView().setVisibility(View.GONE);
                cSoundParamsFrm.getView().setVisibility(View.VISIBLE);
                MapParamsFrm.getView().setVisibility(View.GONE);
                GPSParamsFrm.getView().setVisibility(View.GONE);
                // Same pattern as the alarm page, but with the service's c-prefixed fields and
                // without AlarmCount.
                cSoundParamsFrm.UseSound = Service.cUseSound;
                cSoundParamsFrm.RepeatSound = Service.cRepeatSound;
                cSoundParamsFrm.SoundFile = Service.cSoundFile;
                cSoundParamsFrm.SoundFilePath = Service.cSoundFilePath;
                cSoundParamsFrm.Init();
                break;

            case R.id.MapParamsBtn:
                hideKeyboard();
                AlarmParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                ConnectionParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                MapParamsBtn.setBackgroundColor(0xAA214C78);
                GPSParamsBtn.setBackgroundColor(Color.TRANSPARENT);

                BackGround.setBackgroundColor(0xAA2F97FF);

                SoundParamsFrm.getView().setVisibility(View.GONE);
                cSoundParamsFrm.getView().setVisibility(View.GONE);
                MapParamsFrm.getView().setVisibility(View.VISIBLE);
                GPSParamsFrm.getView().setVisibility(View.GONE);
                // Copies the map source and night-mode settings. checkColorInversion reads the
                // night mode from the service, so a change takes effect at the next timer tick
                // after OnOK.
                MapParamsFrm.SourceType = Service.MapSourceType;
                MapParamsFrm.MapNightMode = Service.MapNightMode;
                MapParamsFrm.MapNightModeStartTime = Service.MapNightModeStartTime;
                MapParamsFrm.MapNightModeEndTime = Service.MapNightModeEndTime;
                MapParamsFrm.Init();
                break;

            case R.id.GPSParamsBtn:
                hideKeyboard();
                AlarmParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                ConnectionParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                GPSParamsBtn.setBackgroundColor(0xAA214C78);
                MapParamsBtn.setBackgroundColor(Color.TRANSPARENT);

                BackGround.setBackgroundColor(0xAA2F97FF);

                SoundParamsFrm.getView().setVisibility(View.GONE);
                cSoundParamsFrm.getView().setVisibility(View.GONE);
                MapParamsFrm.getView().setVisibility(View.GONE);
                GPSParamsFrm.getView().setVisibility(View.VISIBLE);
                // GPS usage and period go to GPSParamsFrm. OnOK stores the period with putLong.
                GPSParamsFrm.UseGPS = Service.UseGPS;
                GPSParamsFrm.GPSPeriod = Service.GPSPeriod;
                GPSParamsFrm.Init();
                break;

            case R.id.ChangeUserBtn:
                hideKeyboard();
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Смена пользователя"); // заголовок
                ad.setMessage("Сменить пользователя?"); // сообщение
                ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlarmParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                        ConnectionParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                        MapParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                        ChangeUserParamsBtn.setBackgroundColor(0xAA214C78);
                        ExitParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                        // Disconnects the service, opens MainActivity and finishes this activity.
                        Service.Disconnect();
                        intent = new Intent(MainMapActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        dialog.dismiss();
                    }
                });
                ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                ad.create().show();
                break;

            case R.id.ExitParamsBtn:
                hideKeyboard();
                AlertDialog.Builder adex = new AlertDialog.Builder(this);
                adex.setTitle("Выход");
                adex.setMessage("После закрытия приложения тревожные события приниматься не будут!");
                adex.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlarmParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                        ConnectionParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                        MapParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                        ChangeUserParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                        ExitParamsBtn.setBackgroundColor(0xAA214C78);

                        SettingsLayout.setVisibility(View.GONE);
                        SoundParamsFrm.getView().setVisibility(View.GONE);
                        // Disconnects and moves the whole task to the back instead of finishing,
                        // so this activity stays alive.
                        Service.Disconnect();
                        moveTaskToBack(true);
                        dialog.dismiss();
                    }
                });
                adex.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                adex.create().show();
                break;

            case R.id.GetAlarmsBtn:
                startActivity(new Intent(this, MessagesActivity.class));
                break;

            case R.id.FocusBtn:
                // A LastLat of exactly 0 is taken as no fix, and the button then does nothing.
                // Turning follow mode on recenters at once; the timer keeps it centered
                // afterwards.
                if(Service.LastLat == 0)
                    break;
                if(bFollowMe){
                    FocusBtn.setImageResource(R.drawable.focus_on_me);
                    bFollowMe = false;
                }else{
                    FocusBtn.setImageResource(R.drawable.focus_on_me_2);
                    mMapView.getController().setCenter(new GeoPoint(Service.LastLat, Service.LastLon));
                    bFollowMe = true;
                }
                break;

            case R.id.StatusBtn:
            case R.id.StatusBtn2:
                // Opening the status pane closes the settings layout, but the controls stay as
                // they are.
                if (StatusLayout.getVisibility() == View.VISIBLE) {
                    StatusLayout.setVisibility(View.GONE);
                } else {
                    StatusLayout.setVisibility(View.VISIBLE);
                    SettingsLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.StatusFreeBtn:
                // The chosen button shows pressed and becomes unclickable while the other two are
                // released. The service gets event code 27 with object id 0 and an empty
                // description.
                StatusFreeBtn.setClickable(false);
                StatusFreeBtn.setBackgroundResource(R.drawable.blue_btn_pressed);
                StatusMealBtn.setClickable(true);
                StatusMealBtn.setBackgroundResource(R.drawable.blue_btn);
                StatusDefectBtn.setClickable(true);
                StatusDefectBtn.setBackgroundResource(R.drawable.blue_btn);
                StatusLayout.setVisibility(View.GONE);
                onUserSelectStatus(STATUS_FREE);
                Toast.makeText(this, "Статус группы изменен на: Свободен", Toast.LENGTH_LONG).show();
                Service.SendEventAsync(0L, (byte) 27, "");
                break;

            case R.id.StatusMealBtn:
                // Same pattern as the free button, with event code 32.
                StatusFreeBtn.setClickable(true);
                StatusFreeBtn.setBackgroundResource(R.drawable.blue_btn);
                StatusMealBtn.setClickable(false);
                StatusMealBtn.setBackgroundResource(R.drawable.blue_btn_pressed);
                StatusDefectBtn.setClickable(true);
                StatusDefectBtn.setBackgroundResource(R.drawable.blue_btn);
                StatusLayout.setVisibility(View.GONE);
                onUserSelectStatus(STATUS_HAVE_A_MEAL);
                Toast.makeText(this, "Статус группы изменен на: На обеде", Toast.LENGTH_LONG).show();
                Service.SendEventAsync(0L, (byte) 32, "");
                break;

            case R.id.StatusDefectBtn:
                // Defect status is not set here. A rejection report dialog opens instead.
                ReportDialog df = ReportDialog.newInstance(ObjectID, ReportDialog.TYPE_REJECTION);
                df.show(getSupportFragmentManager(), "reportText");
                break;
        }
    }

    private void disableWhenSettings(){
        // INVISIBLE keeps the map in the layout while settings or an alarm frame cover it. The
        // zoom buttons are disabled rather than made unclickable, because their touch listener
        // does the zooming and Android does not call it on a disabled view.
        mMapView.setVisibility(View.INVISIBLE);
        FocusBtn.setClickable(false);
        GetAlarmsBtn.setClickable(false);
        MinusBtn.setEnabled(false);
        PlusBtn.setEnabled(false);
        StatusBtn.setClickable(false);
        SettBtn.setClickable(false);
        StatusBtn2.setClickable(false);
        StatusFreeBtn.setClickable(false);
        StatusMealBtn.setClickable(false);
        StatusDefectBtn.setClickable(false);
    }

    /**
     * Reverses disableWhenSettings. Each path that closes settings or the alarm frame calls it.
     */
    private void enableWhenSettings(){
        mMapView.setVisibility(View.VISIBLE);
        FocusBtn.setClickable(true);
        GetAlarmsBtn.setClickable(true);
        MinusBtn.setEnabled(true);
        PlusBtn.setEnabled(true);
        StatusBtn.setClickable(true);
        SettBtn.setClickable(true);
        StatusBtn2.setClickable(true);
        StatusFreeBtn.setClickable(true);
        StatusMealBtn.setClickable(true);
        StatusDefectBtn.setClickable(true);
    }

    public void hideKeyboard() {
        // Does nothing when no view has focus, because the window token is taken from the focused
        // view.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onStateChanged(int state, String StateText) {
        // Service callbacks are not handled in place. They become handler messages so that view
        // changes run on the main thread.
        Message msg = handler.obtainMessage(HE_STATE, state, 0,
                StateText);
        handler.sendMessage(msg);
    }

    @Override
    public void onEvent(MirageEvent Event) {
        Message msg = handler.obtainMessage(HE_EVENT, 0, 0,
                Event);
        handler.sendMessage(msg);
    }

    /**
     * Draws an arrow at Lat/Lon turned by Direction in degrees. The timer writes these public
     * fields and then calls postInvalidate.
     */
    public class MeOverlay extends Overlay {
        public double Lon = 0;
        public double Lat = 0;
        public double Direction = 0;

        Point[] Pt = new Point[5];

        Paint mPaint = new Paint();

        /**
         * The arrow outline is given as pixel offsets from the position: tip at (20, 0), back
         * corners at (-5, 10) and (-5, -10). Pt[4] repeats Pt[0] so the path closes on its start.
         */
        MeOverlay() {
            Pt[0] = new Point();
            Pt[1] = new Point();
            Pt[2] = new Point();
            Pt[3] = new Point();
            Pt[4] = new Point();

            Pt[0].x = 0;
            Pt[0].y = 0;

            Pt[1].x = -5;
            Pt[1].y = 10;

            Pt[2].x = 20;
            Pt[2].y = 0;

            Pt[3].x = -5;
            Pt[3].y = -10;

            Pt[4].x = 0;
            Pt[4].y = 0;


        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // The shadow pass is skipped, so the arrow is drawn once per frame.
            if (shadow) {
                return;
            }

            Projection projection = mapView.getProjection();
            Point mPoint = new Point();
            projection.toPixels(new GeoPoint(Lat, Lon), mPoint);

            int x = mPoint.x;
            int y = mPoint.y;

            Point[] Points = new Point[5];

            // turn
            double rad = Math.toRadians(Direction - 90);

            for (int i = 0; i < 5; i++) {
                Points[i] = new Point();

                // Standard 2D rotation followed by translation to the projected position; the int
                // cast truncates toward zero.
                Points[i].x = (int) (Pt[i].x * Math.cos(rad) - Pt[i].y
                        * Math.sin(rad) + x);
                Points[i].y = (int) (Pt[i].x * Math.sin(rad) + Pt[i].y
                        * Math.cos(rad) + y);
            }

            Path path = new Path();
            path.reset();
            path.moveTo(Points[0].x, Points[0].y);
            for (int i = 1; i < 5; i++)
                path.lineTo(Points[i].x, Points[i].y);

            Paint paintgo = new Paint();

            // Filled green first, then stroked black 2 pixels wide over the same path, giving an
            // outlined arrow.
            paintgo.setColor(Color.GREEN);
            paintgo.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paintgo);
            paintgo.setColor(Color.BLACK);
            paintgo.setStyle(Paint.Style.STROKE);
            paintgo.setStrokeWidth(2);
            canvas.drawPath(path, paintgo);

        }

    }

    public void SendEvent(long ObjectID, byte DeviceEventCode, final String Description){
        // When not bound the event is dropped without notice.
        if(bound)
            Service.SendEventAsync(ObjectID, DeviceEventCode, Description);
    }

    /**
     * Saves only the settings page that is visible. Each page has its own preference keys in the
     * shared "ru.talmelia.MirageInformer" file. GPSPeriod is stored as a long.
     */
    @Override
    public void OnOK() {
        enableWhenSettings();
        // The tab handlers in onClick leave one page visible, so normally one block runs. Each
        // block copies the page into the service, saves it and closes the settings.
        if (SoundParamsFrm.getView().getVisibility() == View.VISIBLE) {
            Service.UseSound = SoundParamsFrm.UseSound;
            Service.RepeatSound = SoundParamsFrm.RepeatSound;
            Service.SoundFile = SoundParamsFrm.SoundFile;
            Service.SoundFilePath = SoundParamsFrm.SoundFilePath;
            Service.AlarmCount = SoundParamsFrm.AlarmCount;
            SharedPreferences prefs = getSharedPreferences("ru.talmelia.MirageInformer", MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("UseSound", Service.UseSound);
            ed.putBoolean("RepeatSound", Service.RepeatSound);
            ed.putString("SoundFile", Service.SoundFile);
            ed.putString("SoundFilePath", Service.SoundFilePath);
            ed.putInt("AlarmCount", Service.AlarmCount);
            ed.apply();
            SettingsLayout.setVisibility(View.GONE);
            SoundParamsFrm.getView().setVisibility(View.GONE);
        }
        if (cSoundParamsFrm.getView().getVisibility() == View.VISIBLE) {
            Service.cUseSound = cSoundParamsFrm.UseSound;
            Service.cRepeatSound = cSoundParamsFrm.RepeatSound;
            Service.cSoundFile = cSoundParamsFrm.SoundFile;
            Service.cSoundFilePath = cSoundParamsFrm.SoundFilePath;
            SharedPreferences prefs = getSharedPreferences("ru.talmelia.MirageInformer", MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("cUseSound", Service.cUseSound);
            ed.putBoolean("cRepeatSound", Service.cRepeatSound);
            ed.putString("cSoundFile", Service.cSoundFile);
            ed.putString("cSoundFilePath", Service.cSoundFilePath);
            ed.apply();
            SettingsLayout.setVisibility(View.GONE);
            cSoundParamsFrm.getView().setVisibility(View.GONE);
        }
        if (MapParamsFrm.getView().getVisibility() == View.VISIBLE) {
            Service.MapSourceType = MapParamsFrm.SourceType;
            Service.MapNightMode = MapParamsFrm.MapNightMode;
            Service.MapNightModeStartTime = MapParamsFrm.MapNightModeStartTime;
            Service.MapNightModeEndTime = MapParamsFrm.MapNightModeEndTime;
            SharedPreferences prefs = getSharedPreferences("ru.talmelia.MirageInformer", MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("MapSourceType", Service.MapSourceType);
            ed.putInt("MapNightMode", Service.MapNightMode);
            ed.putInt("MapNightModeStartTime", Service.MapNightModeStartTime);
            ed.putInt("MapNightModeEndTime", Service.MapNightModeEndTime);
            ed.apply();
            SettingsLayout.setVisibility(View.GONE);
            MapParamsFrm.getView().setVisibility(View.GONE);
        }
        if (GPSParamsFrm.getView().getVisibility() == View.VISIBLE) {
            Service.UseGPS = GPSParamsFrm.UseGPS;
            Service.GPSPeriod = GPSParamsFrm.GPSPeriod;
            SharedPreferences prefs = getSharedPreferences("ru.talmelia.MirageInformer", MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("UseGPS", Service.UseGPS);
            ed.putLong("GPSPeriod", Service.GPSPeriod);
            ed.apply();
            SettingsLayout.setVisibility(View.GONE);
            GPSParamsFrm.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void BrowseFile() {
        if (SoundParamsFrm.getView().getVisibility() == View.VISIBLE)
            startActivityForResult(new Intent(this, FileChooser.class), 1);
        if (cSoundParamsFrm.getView().getVisibility() == View.VISIBLE)
            startActivityForResult(new Intent(this, FileChooser.class), 2);
    }

    @Override
    public void OnCancel() {
        enableWhenSettings();
        SettingsLayout.setVisibility(View.GONE);
        SoundParamsFrm.getView().setVisibility(View.GONE);
        cSoundParamsFrm.getView().setVisibility(View.GONE);
        MapParamsFrm.getView().setVisibility(View.GONE);
        GPSParamsFrm.getView().setVisibility(View.GONE);
    }

    @Override
    public void onGbrStatusChanged(int userSelectedStatus) {

    }

    /**
     * Adds the event to the local list and asks for sensors. The reply opens the object card in
     * onReceivedData.
     */
    @Override
    public void OnConfirm() {
        enableWhenSettings();
        DecodeEvent(false, Event);
        new PcnRequestAsyncTask(activity).execute(MiragePacket.QUERY_GETSENSORS);
    }

    @Override
    public void OnReversal() {

        // The alarm frame's visibility is not changed here; the report dialog takes over from this
        // point.
        enableWhenSettings();
        DecodeEvent(false, Event);
        // Rejection report dialog for the current event's object.
        ReportDialog dialog = ReportDialog.newInstance((int) Event.Object_ID, ReportDialog.TYPE_REJECTION_BY_REQUEST);
        dialog.show(getSupportFragmentManager(), "reportText");
    }

    public void SetHandled() {
        // Does nothing unless bound. Otherwise it calls Service.SetHandled(0) on each pass of a
        // loop over the list from GetEvents.
        if (bound) {
            ArrayList<MirageEvent> Events = Service.GetEvents();
            for (int i = 0; i < Events.size(); i++) {
                Service.SetHandled(0);
            }
        }

    }

    @Override
    public AnswerPair onSendData(byte data) {
        // Maps the query code given to PcnRequestAsyncTask to a service query. Any other code falls
        // back to object info. Both queries use the object of the current Event.
        switch (data) {
            case MiragePacket.QUERY_GETOBJECT:
                return Service.GetObjectInfo(Event.Object_ID);
            case MiragePacket.QUERY_GETSENSORS:
                return Service.GetObjectSensors(Event.Object_ID);
        }
        return Service.GetObjectInfo(Event.Object_ID);
    }

    @Override
    public void onReceivedData(AnswerPair pair) {
        MiragePacket pkt = pair.getMrgPacket();

        // With no packet, the error text is shown as a toast. The alarm frame shows its error text
        // only when no object info is held yet.
        if (pkt == null) {
            Toast.makeText(this, pair.getErrorText(), Toast.LENGTH_LONG).show();
            if(sObjectInfo == null){
                setErrorTextToAlarmEventFrame();
            }
            return;
        }

        // The object query comes after a new alarm and fills sObjectInfo. The sensors query comes
        // after confirmation and builds the object card from sObjectSensors together with the
        // sObjectInfo kept from the object query. So the object query must have succeeded first.
        switch (pkt.QueryCode) {
            case MiragePacket.QUERY_GETOBJECT:
                // Cleared before the cast so that a failed cast leaves it null, which the error
                // paths and the sensors branch test.
                sObjectInfo = null;
                try {
                    sObjectInfo = (MiragePacket.GetObjectAnswerPacket) pkt;
                } catch (Exception ex) {
                    Log.d(CLASS_TAG, "Не удалостъ привести пакет к типу (MiragePacket.GetObjectAnswerPacket)");
                    Toast.makeText(this, "Не удалось получить информацию об объекте", Toast.LENGTH_LONG).show();
                    setErrorTextToAlarmEventFrame();
                    return;
                }
                // Fills the alarm frame with the event's object name and comment and the address
                // from the reply.
                NewAlarmEventFrm.setText(Event.ObjectName, sObjectInfo.ObjectAddress, Event.Comment);
                break;
            case MiragePacket.QUERY_GETSENSORS:
                sObjectSensors = null;
                try{
                    sObjectSensors = (MiragePacket.GetSensorsAnswerPacket) pkt;
                }catch (Exception ex) {
                    Log.d(CLASS_TAG, "Не удалостъ привести пакет к типу (MiragePacket.GetSensorsAnswerPacket)");
                    Toast.makeText(this, "Не удалось получить информацию о шлейфах объекта", Toast.LENGTH_LONG).show();
                    return;
                }
                // Without this alarm's object info the card cannot be filled.
                if (sObjectInfo == null) {
                    Toast.makeText(this, "Не удалось получить информацию об объекте", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, ObjectTabCardActivity.class);
                intent.putExtra("ObjectID", (int) Event.Object_ID);
                intent.putExtra("ObjectName", sObjectInfo.ObjectName);
                intent.putExtra("ObjectDescription" , sObjectInfo.ObjectDescription);
                intent.putExtra("ObjectNumber", sObjectInfo.ObjectNumber);
                intent.putExtra("ObjectPhone", sObjectInfo.ObjectPhone);
                intent.putExtra("ObjectAddress", sObjectInfo.ObjectAddress);
                intent.putExtra("ObjectLat", sObjectInfo.Lat);
                intent.putExtra("ObjectLon", sObjectInfo.Lon);
                // The arrays are sized by Sensor_ID, so SensorNumber, SensorName and SensorState
                // must each have at least that many entries. They are read by the same index.
                long[] sensorIds = new long[sObjectSensors.Sensor_ID.size()];
                long[] sensorNumbers = new long[sObjectSensors.Sensor_ID.size()];
                String[] sensorNames = new String[sObjectSensors.Sensor_ID.size()];
                long[] sensorStates = new long[sObjectSensors.Sensor_ID.size()];
                for(int i = 0; i < sensorIds.length; i++){
                    sensorIds[i] = sObjectSensors.Sensor_ID.get(i).longValue();
                    sensorNumbers[i] = sObjectSensors.SensorNumber.get(i).longValue();
                    sensorNames[i] = sObjectSensors.SensorName.get(i);
                    sensorStates[i] = sObjectSensors.SensorState.get(i).longValue();
                }
                intent.putExtra("ObjectSensorsIds", sensorIds);
                intent.putExtra("ObjectSensorsNumbers", sensorNumbers);
                intent.putExtra("ObjectSensorsNames", sensorNames);
                intent.putExtra("ObjectSensorsStates", sensorStates);
                // Sends event code 30 for the alarm's object before the card opens. The alarm
                // frame is then closed and the controls are re-enabled.
                Service.SendEventAsync(Event.Object_ID, (byte) 30, "");
                NewAlarmEventFrm.getView().setVisibility(View.GONE);
                enableWhenSettings();
                // Assigned directly, so the status labels are not updated here. When this activity
                // resumes, onUserSelectStatus shows the default text for ON_ALARM.
                SelectedStatus = STATUS_ON_ALARM;
                ArrayList<MirageEvent> Events = Service.GetEvents();
                for (int i = 0; i < Events.size(); i++) {
                    Service.SetHandled(0);
                }
                // Request code 5 brings the card's result back to onActivityResult, which marks
                // the object's events handled.
                startActivityForResult(intent, 5);
                return;
        }
    }

    /**
     * Puts the loading text into the alarm frame's first field and clears the other two while a
     * query runs.
     */
    void setWaitingTextToAlarmEventFrame(){
        NewAlarmEventFrm.setText("Данные загружаются...", "", "");
    }

    /**
     * Shown when the object query fails or its reply cannot be read; the other two fields are
     * cleared.
     */
    void setErrorTextToAlarmEventFrame(){
        NewAlarmEventFrm.setText("Нет информации", "", "");
    }
}
