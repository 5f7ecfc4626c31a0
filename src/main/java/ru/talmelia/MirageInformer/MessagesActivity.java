/*
 * Shows a live table of alarm events received from a bound MirageService and lets the user mark
 * them handled, delete them, reload alarms, configure the visible columns, or open an object card.
 * Service callbacks arrive through onStateChanged and onEvent, are turned into Handler messages,
 * and are applied on the main thread by decoding each MirageEvent into a map in Events, which
 * backs the ListView adapter. Row positions in Events are passed straight to the service as event
 * indexes, so both lists must keep the same order. A one-second Timer drives the blinking of
 * unhandled rows. Object card data is fetched by a chained object-then-sensors request through
 * PcnRequestAsyncTask, whose answers come back through onSendData and onReceivedData.
 */
package ru.talmelia.MirageInformer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for buttons, list clicks, the service, the settings and
 * handling fragments, and the asynchronous request task, so each callback below checks which view
 * or query it is serving.
 */
public class MessagesActivity extends FragmentActivity implements View.OnClickListener,
        MirageService.OnMirageServiceListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        EventSettingsFrm.OnEventSettingsListener,
        SoundSettingsFrm.OnSoundSettingsListener,
        HandleEventFrm.OnHandleEventListener,
        GPSSettingsFrm.OnGPSSettingsListener,
        MapSettingsFrm.OnMapSettingsListener,
        OnAsyncRequestListener
{
    /**
     * Message codes for the Handler built in CreateHandler: HE_STATE carries a connection state in
     * arg1 and its text in obj, HE_EVENT carries a MirageEvent in obj.
     */
    public final int HE_STATE = 0;
    public final int HE_EVENT = 3;

    /**
     * Map keys written by DecodeEvent; the same strings appear in ColumnsF and become the
     * SimpleAdapter "from" keys, so a field name here must match the one used in the column
     * arrays.
     */
    final String ATTRIBUTE_NAME_TIME = "time";
    final String ATTRIBUTE_NAME_SUBTYPE = "subtype";
    final String ATTRIBUTE_NAME_OBJECTN = "objectn";
    final String ATTRIBUTE_NAME_OBJECT = "object";
    final String ATTRIBUTE_NAME_SENSOR = "sensor";
    final String ATTRIBUTE_NAME_SENSORN = "sensorn";

    private final String CLASS_TAG = "MessagesActivity";

    // параметры полей таблицы
    String Columns [] = new String[6];
    /**
     * Field key shown in each of the six column slots, in display order; the index is the slot,
     * and FillColumnsArray derives the header text in Columns from it.
     */
    String ColumnsF[] = new String[6];
    /**
     * Visibility of each column slot, parallel to ColumnsF; RebuildList maps only slots marked
     * true to row cells.
     */
    boolean ColumnsC[] = new boolean[6];

    // Надо хранить все события
    ArrayList<Map<String, Object>> Events = new ArrayList<Map<String, Object>>(0);

    // виджеты
    Button     CleanBtn;
    ListView   EventList;
    Button     GetAlarmsBtn;
    ImageView  SettingsBtn, SettingsBtn2;
    TextView   ConnectionStateTxt;
    TextView   EventCountTxt;
    ProgressBar Progress;
    ImageView  Image;
    View       header;
    View       EventParamsBtn;
    View       BackGround;

    // фрагменты
    FragmentManager frmMan;
    EventSettingsFrm EventParamsFrm;
    HandleEventFrm HandleFrm;

    // параметры автоматического блеска неотработанных событий
    final Handler TimerHandler = new Handler();
    /**
     * Flipped once per second by the timer task, so an unhandled row alternates between the two
     * blink colours on successive ticks.
     */
    boolean HandledHighlightTrigger = false;

    // ссылка на активити
    MessagesActivity activity;
    // адаптер для ListView
    MyAdapter sAdapter;

    // состояние
    public int CurrentState = MirageService.STATE_DISCONNECTED;

    // для диалога
    int SelectedPosition;

    // контекст сервиса
    MirageService Service;
    /**
     * Intent used both to start and to bind the service, so the service keeps running after the
     * activity unbinds in onDestroy.
     */
    Intent intent;
    /**
     * Created in BindToService; a non-null value is what onDestroy uses to decide whether to
     * unbind.
     */
    ServiceConnection sConn;
    /**
     * Set true only once onServiceConnected has stored Service; onResume reads it so it never
     * touches Service before the connection exists.
     */
    boolean bound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // сохранить активити в переменной
        activity = this;

        // получить диагональ экрана в дюймах
        try {
            // Diagonal in inches is sqrt((width/xdpi)^2 + (height/ydpi)^2); for example 1080x1920
            // pixels at 420 dpi gives sqrt(2.571^2 + 4.571^2) ≈ 5.25 inches, which later selects
            // the small text style because it is under 7.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenInches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
            Log.d(CLASS_TAG, "Screen inches : " + screenInches);
        } catch (Exception ignored) {
        }

        // загрузить разметку
        try {
            // A failure here is only logged; the following findViewById calls depend on this
            // layout being in place.
            setContentView(R.layout.messages_activity);
        } catch (Exception e) {
            Log.d(CLASS_TAG, "Ошибка вставки R.layout.messages_activity");
        }

        // спрятать меню настроек
        findViewById(R.id.SettingsLayout).setVisibility(View.GONE);

        // ставить поля в таблице по умолчанию
        ColumnsF[0] = "time";
        ColumnsF[1] = "subtype";
        ColumnsF[2] = "objectn";
        ColumnsF[3] = "object";
        ColumnsF[4] = "sensor";
        ColumnsF[5] = "sensorn";

        ColumnsC[0] = true;
        ColumnsC[1] = true;
        ColumnsC[2] = true;
        ColumnsC[3] = true;
        ColumnsC[4] = true;
        ColumnsC[5] = true;

        // прочитать сохранённые настройки полей таблицы
        SharedPreferences sPref = getPreferences(MODE_PRIVATE);
        // Saved settings replace the defaults only when the "ColumnsF" key exists; OnOK always
        // writes both keys together.
        if (sPref.contains("ColumnsF")) {

            // прочитать поля таблицы
            String str = sPref.getString("ColumnsF", "");
            // The saved string is the six field keys joined by single spaces, for example "time
            // subtype objectn object sensor sensorn", so splitting on a space restores the slot
            // order.
            ColumnsF = str.split(" ");

            // прочитать параметры полей таблицы (видны или нет)
            String str2 = sPref.getString("ColumnsC", "");
            // Each character of the saved string is one slot, '1' meaning visible; for "110101"
            // slots 2 and 4 are hidden and the rest shown.
            for (int i=0; i < str2.length(); i++){
                if (str2.charAt(i) == '1')
                    ColumnsC[i]=true;
                else
                    ColumnsC[i]=false;
            }
        }
        // заполнить Columns русскими заголовками полей таблицы
        FillColumnsArray();

        // найти фрагменты
        frmMan = this.getSupportFragmentManager();

        // проинициализировать расположение вью
        InitViews();

        // создать обработчики
        CreateHandler();

        // привязаться к сервису
        BindToService();
    }

    // мигание неотработанных событий
    final Runnable myRunnable = new Runnable() {
        // Runs on the main thread through TimerHandler; it only recolours the rows currently laid
        // out, not every event.
        @Override
        public void run() {

            // отрисовать
            try {

                // перебрать все дочерние элементы
                int count = EventList.getChildCount();
                // getChildCount covers only the visible rows, so child index i is not the event
                // index; the event index comes from the tag MyAdapter.getView puts on each row's
                // first child.
                for (int i=0; i<count; i++) {
                    // строка списка
                    View view = EventList.getChildAt(i);
                    ViewGroup vg = (ViewGroup)view;
                    // первый дочерний элемент
                    View vg2 = vg.getChildAt(0);
                    // теперь позиция, на которой находится View
                    Object tag = vg2.getTag();
                    // The bounds check keeps a stale tag from a recycled row out of range after
                    // events were removed or cleared.
                    if (tag != null) {
                        int position = (int) tag;
                        if (position >=0 && position < Events.size()) {

                            // если не отработано событие - мигать, иначе нет
                            if (!Service.IsHandled(position)) {
                                // Unhandled rows switch between semi-transparent red and white
                                // each second; handled rows are always set to white so a row that
                                // became handled stops blinking on the next tick.
                                if(HandledHighlightTrigger)
                                    vg2.setBackgroundColor(0xAAFF0000);
                                else
                                    vg2.setBackgroundColor(0xAAFFFFFF);
                            }
                            else
                                vg2.setBackgroundColor(0xAAFFFFFF);
                            vg2.invalidate();
                        }
                    }
                }
            }
            catch  (Exception ignored){
                Log.d(CLASS_TAG, "Ошибка myRunnable");
            }
        }
    };

    // обновить время событий
    private void UpdateDateTimeAndBlink() {

        // выполнить Runnable myRunnable в главном потоке (в главном же потоке работает TimerHandler)
        TimerHandler.post(myRunnable);
    }

    // заполнить массив с русскими заголовками полей таблицы
    public void FillColumnsArray()
    {
        // Each slot gets the Russian header matching its key; a key that matches none of the six
        // leaves that slot of Columns as it was.
        for (int i=0; i< ColumnsF.length; i++){
            if (ColumnsF[i].equals("time"))
                Columns[i] = "Время";

            if (ColumnsF[i].equals("subtype"))
                Columns[i] = "Событие";

            if (ColumnsF[i].equals("objectn"))
                Columns[i] = "№ Объекта";

            if (ColumnsF[i].equals("object"))
                Columns[i] = "Объект";

            if (ColumnsF[i].equals("sensor"))
                Columns[i] = "Шлейф";

            if (ColumnsF[i].equals("sensorn"))
                Columns[i] = "№ Шлейфа";
        }
    }

    // обработчик сообщений от сервиса
    protected void CreateHandler()
    {
        // Created in onCreate, so this Handler belongs to the main thread's looper and its
        // handleMessage can touch views even though the service callbacks that post to it may run
        // elsewhere.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // State changes are applied to the connection widgets and stored in
                        // CurrentState.
                        case HE_STATE:
                            SetConnectionState(msg.arg1, (String) msg.obj);
                            break;
                        // Live events are decoded with bEnd false, so each new event goes to the
                        // top of the list, and the count label is refreshed after the adapter.
                        case HE_EVENT:
                            MirageEvent  mrgEvent = (MirageEvent) msg.obj;

                            // декодировать событие
                            DecodeEvent(false, mrgEvent);

                            // отобразить событие
                            sAdapter.notifyDataSetChanged();

                            // отобразить новое количество событий
                            EventCountTxt.setText(new Integer(Events.size()).toString());

                            // запустить карту
                            if ((mrgEvent.EventType == 2) && (mrgEvent.EventSubType == 29) && !mrgEvent.Handled) {
                                // Reached only for events that are of type 2, subtype 29 and not
                                // yet handled; such an event opens the map activity on top of this
                                // one.
                                Intent intent = new Intent(MessagesActivity.this, MainMapActivity.class);
                                startActivity(intent);
                            }

                            break;
                    }
                }
                catch (Exception ignored){
                }
            }
        };
    }

    // декодировать событие
    public void DecodeEvent(boolean bEnd, MirageEvent mrgEvent) {

        // Builds one row map from a MirageEvent and inserts it into Events; any exception is
        // logged and the event is not added.
        try{
            Map<String, Object> m;
            m = new HashMap<String, Object>();

            // время
            // секунды
            int seconds = BitConverter.IntFromHex( mrgEvent.Time, 0, 1);

            // минуты
            int minutes = BitConverter.IntFromHex( mrgEvent.Time, 2, 1);

            // час
            int hour = BitConverter.IntFromHex(    mrgEvent.Time, 4, 1);

            // дата
            int       Day = BitConverter.IntFromHex(mrgEvent.Time, 6, 1);
            int       Month = BitConverter.IntFromHex(mrgEvent.Time, 8, 1);
            // Time fields are read from fixed offsets of mrgEvent.Time: one unit each for seconds,
            // minutes, hour, day and month at offsets 0 to 8, and two units for the year at offset
            // 10.
            int       Year = BitConverter.IntFromHex(mrgEvent.Time, 10, 2);

            // Formatted as day.month.year hours:minutes:seconds with zero padding, using Locale.US
            // so the digits do not depend on the device locale.
            m.put(ATTRIBUTE_NAME_TIME, String.format(Locale.US,"%02d.%02d.%04d %02d:%02d:%02d", Day, Month, Year, hour, minutes, seconds));

            // идентификатор объекта
            m.put("objectid", Long.toString(mrgEvent.Object_ID));

            // подтип события
            m.put(ATTRIBUTE_NAME_SUBTYPE, Dictionary.EventSubTypeString((int) mrgEvent.EventType, (int) mrgEvent.EventSubType));

            // номер объекта
            if (mrgEvent.ObjectNumber != Integer.MAX_VALUE)
                m.put(ATTRIBUTE_NAME_OBJECTN, mrgEvent.ObjectNumber);
            else
                m.put(ATTRIBUTE_NAME_OBJECTN, "");

            // A non-empty ObjectNumberStemax overrides the numeric object number set just above,
            // including the empty-string case for Integer.MAX_VALUE.
            if (!mrgEvent.ObjectNumberStemax.equals(""))
                m.put(ATTRIBUTE_NAME_OBJECTN, mrgEvent.ObjectNumberStemax);

            // объект
            m.put(ATTRIBUTE_NAME_OBJECT, mrgEvent.ObjectName);

            // раздел
            if (
                    !(mrgEvent.PartitionNumber.equals("-1")) &&
                            !(mrgEvent.PartitionNumber.equals("65535"))
            )
                m.put("partition", mrgEvent.PartitionNumber);

            // шлейф
            if (
                    !(mrgEvent.SensorNumber.equals("-1")) &&
                            !(mrgEvent.SensorNumber.equals("65535"))
            )
                m.put(ATTRIBUTE_NAME_SENSORN, mrgEvent.SensorNumber);

            // имя шлейфа
            m.put(ATTRIBUTE_NAME_SENSOR, mrgEvent.SensorName);


            // bEnd true appends, which keeps the service's order when the whole list is reloaded;
            // bEnd false inserts at index 0 for a single live event.
            if (bEnd) {
                Events.add(m);
            } else {
                Events.add(0, m);
            }
        } catch (Exception ex) {
            Log.d (CLASS_TAG, "Случился эксепшон: " + ex.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // для автоматической отрисовки мигающих строк
    Timer myTimer;

    @Override
    protected void onResume() {
        super.onResume();

        // When the service is already bound, the list is rebuilt from the service's events and the
        // listener re-registered; on the first start this is skipped and onServiceConnected does
        // the same work instead.
        if (bound) {
            SetConnectionState(Service.State, Service.StateText);

            // после возобновление активити опять "присоединиться" к сервису для получения событий
            Service.SetListener(this);

            // чистить список событий
            Events.clear();

            // считать новые события
            ArrayList<MirageEvent> e = Service.GetEvents();
            for (int i=0; i< e.size(); i++)
            {
                // декодировать событие
                DecodeEvent(true, e.get(i));
            }

            // отобразить события
            sAdapter.notifyDataSetChanged();
        }

        // A new Timer is needed on each resume because onPause cancels the previous one, and a
        // cancelled Timer cannot be scheduled again; the first tick runs immediately, then one per
        // second.
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() { // определяем, что надо выполнить
            @Override
            public void run() {
                UpdateDateTimeAndBlink();
                HandledHighlightTrigger = !HandledHighlightTrigger;
            }
        }, 0L, 1000L); // начальная задержка 0, интервал между запусками - 1 секунда
    }

    @Override
    protected void onPause() {
        // Stopping the timer here keeps the blink task from posting to the rows while the activity
        // is not in the foreground.
        myTimer.cancel();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // если показана настройка событий - скрыть её
        View view = findViewById(R.id.SettingsLayout);
        // Back closes the settings panel first, then the handling fragment, and only leaves the
        // activity when neither is shown.
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            enableWhenSettings();
            EventParamsFrm.getView().setVisibility(View.GONE);
        } else {
            if (HandleFrm.getView().getVisibility() == View.VISIBLE) {
                HandleFrm.getView().setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        }
    }

    // диагональ экрана
    double screenInches;

    protected void InitViews()
    {
        // Fragments are looked up through frmMan, so onCreate must set frmMan before calling this;
        // RebuildList at the end needs header, EventList and the column arrays already set.
        try {
            // найти все необходимые кнопки и т.п.
            EventList = (ListView) findViewById(R.id.EventListView);
            Progress = (ProgressBar) findViewById(R.id.ConnectionProgress);
            Image = (ImageView) findViewById(R.id.ConnectionImage);
            ConnectionStateTxt = (TextView) findViewById(R.id.ConnectionStateTxt);
            GetAlarmsBtn = (Button) findViewById(R.id.GetAlarmsBtn);
            CleanBtn = (Button) findViewById(R.id.ClearBtn);
            EventCountTxt = (TextView) findViewById(R.id.EventCountTxt);
            header = findViewById(R.id.header);
            SettingsBtn = (ImageView) findViewById(R.id.MenuBtn);
            SettingsBtn2 = (ImageView) findViewById(R.id.MenuBtn2);
            EventParamsBtn = findViewById(R.id.EventParamsBtn);
            BackGround = findViewById(R.id.BackGround);

            // найти контролы
            EventParamsFrm = (EventSettingsFrm) frmMan.findFragmentById(R.id.EventSettingsFrm);
            HandleFrm = (HandleEventFrm) frmMan.findFragmentById(R.id.HandleFrm);

            // скрыть контролы
            EventParamsFrm.getView().setVisibility(View.GONE);
            HandleFrm.getView().setVisibility(View.GONE);

            // сбросить цвет фона
            BackGround.setBackgroundColor(Color.TRANSPARENT);

            // установить обработчики клика
            CleanBtn.setOnClickListener(this);
            GetAlarmsBtn.setOnClickListener(this);
            EventParamsBtn.setOnClickListener(this);

            // заполнить таблицу
            RebuildList();

            // обработчики долгого и кратковременного нажатия на элемент таблицы
            EventList.setOnItemLongClickListener(this);
            EventList.setOnItemClickListener(this);

            // установить обработчики нажатия на кнопки меню
            SettingsBtn.setOnClickListener(this);
            SettingsBtn2.setOnClickListener(this);

        } catch (Exception e) {
            Log.d (CLASS_TAG, "Случился эксепшон: " + e.getMessage());
        }
    }

    // установить масштаб для элементов, находящихся в группе
    public void ScaleItems(ViewGroup vg, float scale)
    {
        // Only children carrying a tag are scaled, but every nested ViewGroup is visited, so
        // tagged views at any depth are reached.
        for (int j = 0; j < vg.getChildCount(); j++){
            View v = vg.getChildAt(j);
            // отмасштабировать компонент
            if (v.getTag() != null) {
                v.setScaleX(scale);
                v.setScaleY(scale);
            }

            // если это тоже группа - отмасштабировать и её
            if (v instanceof ViewGroup)
                ScaleItems((ViewGroup)v, scale);
        }
    }

    // кастомный адаптер для работы с таблицей
    public class MyAdapter extends SimpleAdapter {
        /**
         * Extends SimpleAdapter to store each row's position in its first child's tag for the
         * blink task and to size the text and time column by screen size.
         */
        MyAdapter(Context context, List<? extends Map<String, ?>> items,
                  int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        /**
         * Set by RebuildList right after construction; getView uses it for setTextAppearance.
         */
        Context ctx;
        /**
         * Index of the row cell that holds the time field among the visible columns, or -1 when
         * the time column is hidden.
         */
        int TimePos = 0;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The parent adapter fills the cells from the map keys; this method only adjusts
            // tagging, text size and layout of the returned view.
            View view = super.getView(position, convertView, parent);

            // Each row is expected to be a ViewGroup whose first child receives the position tag
            // read by myRunnable.
            ViewGroup vg = (ViewGroup) view;

            // запомнить в тэге позицию строки
            vg.getChildAt(0).setTag(position);

            // перебрать все элементы
            TextView []txt = new TextView[6];
            // Row layouts with fewer than six cells return null for the missing ids, which is why
            // every loop below checks for null.
            txt[0] = (TextView) view.findViewById(R.id.eliOne);
            txt[1] = (TextView) view.findViewById(R.id.eliTwo);
            txt[2] = (TextView) view.findViewById(R.id.eliThree);
            txt[3] = (TextView) view.findViewById(R.id.eliFour);
            txt[4] = (TextView) view.findViewById(R.id.eliFive);
            txt[5] = (TextView) view.findViewById(R.id.eliSix);

            //установить масштаб
            int iPaddingStd = 200;
            // The time column is 200 pixels wide, or 300 (200 * 3 / 2) on screens of 10 inches and
            // more, matching the header width set in RebuildList.
            int iPadding = iPaddingStd;
            if (screenInches >= 10) {
                for (int i = 0; i < 6; i++)
                    if (txt[i] != null)
                        txt[i].setTextSize(30);

                iPadding = iPaddingStd * 3 / 2;
            }

            //установить стиль
            if (screenInches < 7) {
                // Screens under 7 inches get the platform's small text style with 5-pixel padding;
                // a screen from 7 up to 10 inches keeps the layout's own text settings.
                for (int i = 0; i < 6; i++)
                    if (txt[i] != null) {
                        txt[i].setTextAppearance(ctx, android.R.style.TextAppearance_Small);
                        txt[i].setPadding(5,5,5,5);
                    }
            }

            // отстроить параметры колонки с временем
            if (TimePos != -1) {
                // фиксированная ширина с нулевым весовым коэффициентом
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iPadding, LinearLayout.LayoutParams.MATCH_PARENT, 0);
                // Weight 0 with a fixed width keeps the time cell from sharing the remaining space
                // that the other cells divide.
                txt[TimePos].setLayoutParams(lp);
            }
            return view;
        }
    }

    // метод для перестроения списка
    public void RebuildList()
    {
        // строка заголовков таблицы
        ViewGroup headerRow = (ViewGroup) ((ViewGroup)header).getChildAt(0);

        // места под заголовки
        TextView headerCells[] = new TextView[Columns.length];

        // установить заголовки
        int cnt = 0;
        // Header cells are addressed by slot i, so a hidden slot keeps its cell in the header row
        // but is set to GONE.
        for (int i=0; i < Columns.length; i++) {
            int res = 0;
            switch (i) {
                case 0:
                    res = R.id.eliOne;
                break;
                case 1:
                    res = R.id.eliTwo;
                break;
                case 2:
                    res = R.id.eliThree;
                break;
                case 3:
                    res = R.id.eliFour;
                break;
                case 4:
                    res = R.id.eliFive;
                break;
                case 5:
                    res = R.id.eliSix;
                break;
            }
            // The header row holds all six cells regardless of how many columns are visible.
            headerCells[i] = (TextView) headerRow.findViewById(res);

            // сделать ячейку видимой, если это выбрано пользователем
            if (ColumnsC[i]) {
                // cnt counts visible columns and sizes the from and to arrays used for the
                // adapter.
                headerCells[i].setVisibility(View.VISIBLE);
                headerCells[i].setText(Columns[i]);
                cnt++;
            }
            else
            {
                headerCells[i].setVisibility(View.GONE);
            }
        }

        //cnt ограничить количество используемых элементов в таблице
        String[] from2 = new String[cnt];
        // Visible columns are packed into consecutive cells: with slots 1 and 4 hidden, from2
        // becomes time, objectn, object, sensorn and to2 becomes eliOne to eliFour.
        int[] to2 = new int[cnt];

        // заполнить значения
        int cnt2 = 0;
        int iTimeIndex = -1;
        for (int i=0; i<Columns.length; i++)
        {
            if (ColumnsC[i]) {

                // запомнить, в какой видимой колонке находится время
                from2[cnt2] = ColumnsF[i];
                // iTimeIndex is the packed cell index of the time field, not its slot; in the
                // example above it is 0.
                if (from2[cnt2].equals("time"))
                    iTimeIndex = cnt2;

                // куда заносить новые значения
                switch (cnt2) {
                    case 0:
                        to2[cnt2] = R.id.eliOne;
                        break;
                    case 1:
                        to2[cnt2] = R.id.eliTwo;
                        break;
                    case 2:
                        to2[cnt2] = R.id.eliThree;
                        break;
                    case 3:
                        to2[cnt2] = R.id.eliFour;
                        break;
                    case 4:
                        to2[cnt2] = R.id.eliFive;
                        break;
                    case 5:
                        to2[cnt2] = R.id.eliSix;
                        break;
                }
                cnt2++;
            }
        }

        // установить шаблон строки с описаниями
        int layid = R.layout.eventlist_item;

        // выбрать шаблон строки
        // в соответствии с количеством видимых полей
        switch (cnt){
            // The row layout is picked by visible column count; with all six visible no case
            // matches and the default eventlist_item stays.
            case 0:
                layid = R.layout.eventlist_item0;
                break;
            case 1:
                layid = R.layout.eventlist_item1;
                break;
            case 2:
                layid = R.layout.eventlist_item2;
                break;
            case 3:
                layid = R.layout.eventlist_item3;
                break;
            case 4:
                layid = R.layout.eventlist_item4;
                break;
            case 5:
                layid = R.layout.eventlist_item5;
                break;
        }

        // колонка времени - фиксированной ширины, остальные делят оставшееся место
        for (int i=0; i<Columns.length; i++)
        {
            // The header holds every column, so the time cell is found by name, not by iTimeIndex.
            if (ColumnsF[i].equals("time")) {
                // Same widths as MyAdapter.getView uses for the row's time cell, so header and
                // rows line up.
                int iPadding = 200;
                if (screenInches >= 10)
                    iPadding = 300;
                LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(iPadding, LinearLayout.LayoutParams.MATCH_PARENT, 0);
                headerCells[i].setLayoutParams(lp5);
            }
            else
            {
                LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                headerCells[i].setLayoutParams(lp5);
            }
        }

        //установить параметры в соответствии с кол-вом видимых параметров
        sAdapter = new MyAdapter(this, Events, layid, from2, to2);

        // сохранить
        sAdapter.TimePos = iTimeIndex;
        // A fresh adapter replaces the previous one each time the columns change; Events itself is
        // reused, so the data survives the rebuild.
        sAdapter.ctx = this;

        // включить адаптер
        EventList.setAdapter(sAdapter);
    }

    // присоединиться к сервису
    protected void BindToService ()
    {
        // создаём интент для инициализации службы
        intent = new Intent(this, MirageService.class);

        // On connect the local list is rebuilt from the service before the listener is registered,
        // so an event arriving from the service cannot be added ahead of the initial reload.
        sConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // скопировать полученные из сервиса даные
                Service = ((MirageService.ListenerBinder) binder).getService();
                // bound is set before anything else reads Service, so onResume after this point
                // reloads from the service too.
                bound = true;

                // установка данных о сервисе
                SetConnectionState(Service.State, Service.StateText);

                // Clearing first keeps events already in Events from being duplicated by the full
                // reload.
                Events.clear();

                // считать новые события
                ArrayList<MirageEvent> e = Service.GetEvents();
                for (int i=0; i< e.size(); i++)
                {
                    // распарсить событие и добавить его списку
                    DecodeEvent(true, e.get(i));
                }

                // отобразить новое количество событий
                EventCountTxt.setText(new Integer(Events.size()).toString());
                // The count label is updated here because onResume's reload does not touch it.
                sAdapter.notifyDataSetChanged();

                // установить обработчик только после получения доступа к сервису
                Service.SetListener(MessagesActivity.this);
            }
            // Only the flag is reset; Service keeps its last reference.
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }
        };

        // включить сервис
        startService(intent);

        // привязаться к сервису
        if (!bindService(intent, sConn, 0))
            ConnectionStateTxt.setText("Приложение работает не правильно");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService is paired with the bindService call made in BindToService; the started
        // service is not stopped here.
        if (sConn != null)
            unbindService(sConn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only acted on when they carry data and RESULT_CANCELED; both cases mark
        // every event of one object as handled.
        if (data == null)
            return;

        // результат с номером события
        if (requestCode==4 && resultCode==RESULT_CANCELED) {

            // отметить обработанными все события объекта
            int position = data.getIntExtra("EventNumber", 0);

            // Request 4 returns an Events position in "EventNumber", defaulting to 0, and the
            // object id is taken from that row's map.
            int objectid = Integer.parseInt((String)Events.get(position).get("objectid"));
            SetObjectHandled(objectid);

            // отобразить новый статус
            sAdapter.notifyDataSetChanged();
        }

        // результат карточки объекта
        if (requestCode==5 && resultCode == RESULT_CANCELED) {

            // отметить обработанными все события объекта
            int objectid = data.getIntExtra("ObjectID", 0);
            // Request 5 comes from the object card started in onReceivedData, which returns the
            // object id directly.
            SetObjectHandled(objectid);

            // отобразить новый статус
            sAdapter.notifyDataSetChanged();
        }
    }

    // отображение соединение
    public void SetConnectionState(int State, String StateText)
    {
        // Only the three connection states change the progress bar, image and text; exceptions
        // from missing views are swallowed.
        try {
            // сохранить состояние
            CurrentState = State;

            // Only the three connection states change the widgets. Any other value is still stored
            // in CurrentState.
            switch(State) {
                // нет соединения
                case MirageService.STATE_DISCONNECTED: {
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_disconnected);
                    ConnectionStateTxt.setText(StateText);
                    break;
                }
                // соединение устанавливается
                case MirageService.STATE_CONNECTING: {
                    Progress.setVisibility(View.VISIBLE);
                    Image.setVisibility(View.GONE);
                    ConnectionStateTxt.setText(StateText);
                    break;
                }
                // соединено
                case MirageService.STATE_CONNECTED: {
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_connected);
                    ConnectionStateTxt.setText(StateText);
                    break;
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onClick(View v) {
        // While the handling fragment is shown every button in this method is ignored.
        if (HandleFrm.getView().getVisibility() == View.VISIBLE)
            return;
        switch (v.getId()) {
            case R.id.ClearBtn:
                // Clearing asks first; "Да" empties both the local list and the service's list so
                // their indexes stay aligned.
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle("Очистка");
                adb.setMessage("Очистить события?");
                adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // уничтожить события
                        Events.clear();

                        // т.к. список событий пуст, привязать таблицу
                        sAdapter.notifyDataSetChanged();

                        // сброс счётчика событий
                        EventCountTxt.setText(new Integer(Events.size()).toString());

                        // очистить события в сервисе
                        Service.CleanEvents();

                        dialog.dismiss();
                    }
                });

                adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Создание и запуск окна
                AlertDialog ad = adb.create();
                ad.show();
                break;
            case R.id.MenuBtn:
            // The menu buttons toggle the settings panel; closing it breaks out, while opening
            // falls through into the EventParamsBtn case so the event settings page appears at
            // once.
            case R.id.MenuBtn2:
                // нажатие на кнопку меню

                // узнать, каков статус view
                View view = findViewById(R.id.SettingsLayout);
                // Closing the panel restores the alarms button and hides the settings fragment.
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                    enableWhenSettings();
                    EventParamsFrm.getView().setVisibility(View.GONE);
                    break;
                }
                else {

                    // отобразить
                    view.setVisibility(View.VISIBLE);

                    // отключить все элементы интерфейса
                    disableWhenSettings();

                    // изменить фон
                    BackGround.setBackgroundColor(Color.TRANSPARENT);

                    // высветить параметры события только
                    EventParamsBtn.setBackgroundColor(Color.TRANSPARENT);
                }
                // при открытии меню сразу показать параметры событий
			case R.id.EventParamsBtn:
                // нажатие на кнопку "Параметры событий"

                // сменить цвет заголовка
                EventParamsBtn.setBackgroundColor(0xAA214C78);

                // затемнить фон
                BackGround.setBackgroundColor(0xAA2F97FF);

                // отобразить
                EventParamsFrm.getView().setVisibility(View.VISIBLE);

                // парам-ры полей таблицы и соотв-воу параметры их видимости сохранить в поля
                // фрагмента и в дальнейшем использовать и менять в нём их
                EventParamsFrm.Columns = Columns.clone();
                // The fragment gets copies of the three arrays, so edits stay in the fragment
                // until OnOK copies them back; Cancel leaves the activity's arrays untouched.
                EventParamsFrm.ColumnsF = ColumnsF.clone();
                EventParamsFrm.ColumnsC = ColumnsC.clone();

                // проинициализировать интерфейс фрагмента
                EventParamsFrm.Init();

                break;
            case R.id.GetAlarmsBtn:
                // нажатие на кнопку "Загрузить тревоги"

                AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
                // The prompt shows Service.AlarmCount, the same value onSendData sends as the
                // GETALARMS parameter, and the question states it in minutes.
                adb2.setTitle("Загрузка тревог");
                adb2.setMessage("Загрузить тревоги за "+Service.AlarmCount+" мин?");
                adb2.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // уничтожить события
                        Events.clear();

                        // т.к. список событий пуст, привязать таблицу
                        sAdapter.notifyDataSetChanged();

                        // сброс счётчика событий
                        EventCountTxt.setText(new Integer(Events.size()).toString());

                        // очистить события в сервисе
                        Service.CleanEvents();

                        // The button stays blocked until the alarms reply or an error unblocks it
                        // in onReceivedData.
                        blockGetAlarmsBtn();
                        // Local and service events are cleared before the request so the reloaded
                        // alarms start from an empty list.
                        new PcnRequestAsyncTask(activity).execute(MiragePacket.QUERY_GETALARMS);
                        dialog.dismiss();
                    }
                });

                adb2.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Создание и запуск окна
                AlertDialog ad2 = adb2.create();
                ad2.show();

                break;
        }
    }

    private void disableWhenSettings() {
        // Only clickability is changed while settings are open; the button's background stays as
        // it is, unlike blockGetAlarmsBtn.
        GetAlarmsBtn.setClickable(false);
    }

    private void enableWhenSettings() {
        GetAlarmsBtn.setClickable(true);
    }

    // делаем обработчик на передачу команд
    Handler handler;

    // метод, вызываемый при изменении состояния
    @Override
    public void onStateChanged(int State, String StateText) {
        // ставить событие
        Message msg = handler.obtainMessage(HE_STATE, State, 0, StateText);
        // The service callback only posts a message; the widget update runs later in the Handler
        // on the main thread.
        handler.sendMessage(msg);
    }

    // метод, вызываемый при событии
    @Override
    public void onEvent(MirageEvent mrgEvent) {
        // ставить событие
        Message msg = handler.obtainMessage(HE_EVENT, 0,0, mrgEvent);
        // Same as above for events: the MirageEvent travels in msg.obj and is decoded in
        // handleMessage.
        handler.sendMessage(msg);
    }

    /**
     * Guard-team status changes are not shown in this activity.
     */
    @Override
    public void onGbrStatusChanged(int GbrStatus) {

    }

    // обработчик долгого нажатия на строку в таблице
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // если открыто меню настроек - не проводить никаких действий
        View view2 = findViewById(R.id.SettingsLayout);
        // Returning true consumes the long press, so a long press never also triggers onItemClick.
        if (view2.getVisibility() == View.VISIBLE){
            return true;
        }

        // The selected position is read later by onSendData to find the object id for the request.
        SelectedPosition = position;
        TryToNavigateInObject();

        return true;
    }

    /**
     * The card button is disabled for the whole object and sensors exchange and re-enabled in
     * onReceivedData on success or error.
     */
    private void TryToNavigateInObject() {
        blockCardBtn();
        // The object query's reply starts the sensors request.
        new PcnRequestAsyncTask(activity).execute(MiragePacket.QUERY_GETOBJECT);
    }

    // обработчик для кратковременного нажатия на строку в таблице
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // если режим настройки включен - не действовать
        view = findViewById(R.id.SettingsLayout);
        // The view parameter is reused to hold the settings panel, so clicks are ignored while
        // settings are open.
        if (view.getVisibility() == View.VISIBLE)
            return;

        // запомнить позицию
        SelectedPosition = position;

        // отобразить фрагмент
        HandleFrm.getView().setVisibility(View.VISIBLE);
    }

    // нажатие на кнопку "ОК" в EventSettingsFrm
    @Override
    public void OnOK() {
        // Only a confirmation from the event settings fragment is applied; nothing else happens if
        // that fragment is hidden.
        enableWhenSettings();

        // если нажатие произошло в EventParamsFrm
        if (EventParamsFrm.getView().getVisibility() == View.VISIBLE) {

            // переинициализировать массивы
            ColumnsF = EventParamsFrm.ColumnsF.clone();
            ColumnsC = EventParamsFrm.ColumnsC.clone();

            // заполнить массив Columns полей таблицы в соответствии с ColumnsF
            FillColumnsArray();

            // сохранить в настройках поля таблицы и параметры их видимости
            SharedPreferences sPref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            String str = "";
            // Keys are joined with single spaces, the format onCreate splits back into slots.
            for (int i = 0; i < ColumnsF.length; i++) {
                if (str.length() > 0)
                    str += " " + ColumnsF[i];
                else
                    str = ColumnsF[i];
            }
            ed.putString("ColumnsF", str);

            str = "";
            // One character per slot, '1' for visible; the same string format onCreate reads.
            for (int i = 0; i < ColumnsC.length; i++) {
                if (ColumnsC[i])
                    str = str + "1";
                else
                    str = str + "0";
            }
            ed.putString("ColumnsC", str);
            // apply writes asynchronously; the arrays in memory already hold the new values, so
            // RebuildList does not wait for it.
            ed.apply();

            // перестроить таблицу под новые условия
            RebuildList();

            // скрыть текущий фрагмент
            findViewById(R.id.SettingsLayout).setVisibility(View.GONE);
            EventParamsFrm.getView().setVisibility(View.GONE);

            return;
        }
    }

    // нажатие на кнопку "Отмена" в EventSettingsFrm
    @Override
    public void OnCancel() {
        // Closes the settings panel without copying anything back from the fragment.
        enableWhenSettings();

        // скрыть текущий фрагмент
        findViewById(R.id.SettingsLayout).setVisibility(View.GONE);
    }

    /**
     * Blocked while a GETALARMS request runs; onReceivedData unblocks it on the reply or on any
     * error.
     */
    void blockGetAlarmsBtn() {
        GetAlarmsBtn.setClickable(false);
        GetAlarmsBtn.setBackgroundResource(R.drawable.blue_btn_pressed);
    }

    void unblockGetAlarmsBtn() {
        GetAlarmsBtn.setClickable(true);
        GetAlarmsBtn.setBackgroundResource(R.drawable.blue_btn);
    }

    /**
     * The card button lives in HandleFrm, so this needs the fragment found in InitViews.
     */
    void blockCardBtn() {
        HandleFrm.CardBtn.setClickable(false);
        HandleFrm.CardBtn.setBackgroundResource(R.drawable.blue_btn_pressed);
    }

    void unblockCardBtn() {
        HandleFrm.CardBtn.setClickable(true);
        HandleFrm.CardBtn.setBackgroundResource(R.drawable.blue_btn);
    }

    // нажатие на кнопку "Карточка" в HandleEventFrm
    @Override
    public void OnCard() {
        // Uses the SelectedPosition stored when the row was tapped.
        TryToNavigateInObject();
    }

    // нажатие на кнопку "Обработать" в HandleEventFrm
    @Override
    public void OnHandle() {
        // сообщение
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // The prompt depends on how many events belong to the selected object: with three events
        // for that object it asks to handle all of them.
        adb.setTitle("Обработать");

        // вычислить число событий того же объекта
        int eventCount = 0;
        // Object ids are stored as decimal strings in the row maps and compared as ints.
        int objectid = Integer.parseInt((String) Events.get(SelectedPosition).get("objectid"));
        for (int i = 0; i < Events.size(); i++) {
            if (Integer.parseInt((String) Events.get(i).get("objectid")) == objectid)
                eventCount++;
        }
        // если событие одно
        if (eventCount == 1) {
            adb.setMessage("Обработать событие?");
        } else
            adb.setMessage("Обработать все события объекта?");

        // обработчик нажания на кнопку "Да"
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // SelectedPosition is read again when "Да" is pressed, so the object is whichever
                // row is selected at that moment.
                int objectid = Integer.parseInt((String) Events.get(SelectedPosition).get("objectid"));

                // Every event of that object is marked handled, not only the selected one.
                SetObjectHandled(objectid);

                // обновить интерфейс
                sAdapter.notifyDataSetChanged();

                HandleFrm.getView().setVisibility(View.GONE);

                dialog.dismiss();
            }
        });

        adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Создание и запуск окна
        AlertDialog ad = adb.create();
        ad.show();
    }

    // отметить обработанными все события объекта
    void SetObjectHandled(int objectid) {
        // Marks each matching event in the service and moves the local row to the position the
        // service reports, keeping both lists in the same order.
        for (int i=0; i<Events.size(); i++)
        {
            if (Integer.parseInt((String)Events.get(i).get("objectid")) == objectid) {
                // SetHandled receives the local index i, which must equal the service's index for
                // the same event.
                int pos = Service.SetHandled(i);
                if (pos != -1) {
                    Map <String, Object> Event = Events.get(i);
                    Events.remove(i);
                    Events.add(pos, Event);
                    // After the move a different row occupies index i, so i is stepped back to
                    // examine it; the loop ends only once SetHandled returns -1 at each matching
                    // index it revisits.
                    i--;
                }
            }
        }
    }

    // нажатие на кнопку "Удалить" в HandleEventFrm
    @Override
    public void OnDelete() {

        // сообщение
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // Deletes only the selected event, not the whole object.
        adb.setTitle("Удаление");
        adb.setMessage("Удалить выбранное событие?");

        // удалить
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The service and the local list are removed at the same index so later positions
                // still match.
                Service.RemoveEvent(SelectedPosition);
                Events.remove(SelectedPosition);

                sAdapter.notifyDataSetChanged();

                // сброс счётчика событий
                EventCountTxt.setText(new Integer(Events.size()).toString());

                HandleFrm.getView().setVisibility(View.GONE);

                dialog.dismiss();
            }
        });

        // не удалять
        adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Создание и запуск окна
        AlertDialog ad = adb.create();
        ad.show();
    }

    // нажатие на кнопку "Назад" в HandleEventFrm
    @Override
    public void OnExit() {
        // Hides the handling panel without changing any event.
        HandleFrm.getView().setVisibility(View.GONE);
    }

    /**
     * Not used by this activity.
     */
    @Override
    public void BrowseFile () {
    }

    /**
     * The object id saved for the object query is reused for the sensors query. The reply to the
     * object query, stored in sObjectInfo, is read again when the sensors reply builds the card
     * intent.
     */
    long lObjectId;
    MiragePacket.GetObjectAnswerPacket sObjectInfo;
    /**
     * Filled from the sensors reply and read only while building the card intent.
     */
    MiragePacket.GetSensorsAnswerPacket sObjectSensors;

    @Override
    public AnswerPair onSendData(byte queryCode) {
        // Builds and sends the request for the given query code through the service and returns
        // its answer; the object id for the sensors query is the one saved by the preceding object
        // query.
        AnswerPair response;

        switch (queryCode) {
            case MiragePacket.QUERY_GETOBJECT: {
                // без событий запрашивать нечего
                if (Events.size() == 0) {
                    // With no events there is no row to take an object id from, so an answer with
                    // a null packet and error text is returned; onReceivedData then shows the text
                    // and unblocks the buttons.
                    Log.e(CLASS_TAG, "ОШИБКА. Попытка попросить элемент пустого массива Events");
                    response = new AnswerPair(null, "Ошибка запроса информации об объекте");
                } else {
                    // начать
                    lObjectId = Integer.parseInt((String) Events.get(SelectedPosition).get("objectid"));
                    Log.d(CLASS_TAG, "ОТЛАДКА. Отправляю запрос на объект");
                    response = Service.GetObjectInfo(lObjectId);
                }
            }
            break;
            case MiragePacket.QUERY_GETSENSORS: {
                Log.d(CLASS_TAG, "ОТЛАДКА. Отправляю запрос на sensors");
                // Depends on lObjectId set by the GETOBJECT case of an earlier call.
                response = Service.GetObjectSensors(lObjectId);
            }
            break;
            case MiragePacket.QUERY_GETALARMS:
                response = Service.GetAlarms((byte)Service.AlarmCount);
            break;

            default:
                // Any unknown code is sent as an alarms request.
                response = Service.GetAlarms((byte) Service.AlarmCount);
        }
        return response;
    }

    @Override
    public void onReceivedData(AnswerPair answerPair) {
        // A null packet means the request failed: the error text is shown and both buttons are
        // unblocked, since it is not known which request failed.
        MiragePacket mrgPacket = answerPair.getMrgPacket();

        if (mrgPacket == null) {
            Toast.makeText(this, answerPair.getErrorText(), Toast.LENGTH_LONG).show();
            unblockGetAlarmsBtn();
            unblockCardBtn();
        } else {
            Intent intent;
            switch (mrgPacket.QueryCode) {
                // The alarms reply only unblocks the button; the events themselves are not added
                // here.
                case MiragePacket.QUERY_GETALARMS:
                    unblockGetAlarmsBtn();
                    break;
                case MiragePacket.QUERY_GETSENSORS:
                    // sObjectSensors is cleared first so a failed cast leaves no old sensors
                    // behind.
                    sObjectSensors = null;
                    Log.d(CLASS_TAG, "ОТЛАДКА. Получил sensors");
                    try {
                        sObjectSensors = (MiragePacket.GetSensorsAnswerPacket) (mrgPacket);
                    } catch (Exception ignored) {
                        Log.d(CLASS_TAG, "Не удалось привести пакет к типу (MiragePacket.GetSensorsAnswerPacket)");
                        Toast.makeText(this, "Не удалось получить информацию о шлейфах объекта", Toast.LENGTH_LONG).show();
                        unblockCardBtn();
                        break;
                    }

                    // Объект
                    intent = new Intent(MessagesActivity.this, ObjectTabCardActivity.class);
                    // The card receives the object id, the fields of the earlier object reply and
                    // the sensor lists; its result returns as request 5 in onActivityResult.
                    intent.putExtra("ObjectID", (int) lObjectId);

                    // имя
                    intent.putExtra("ObjectName", sObjectInfo.ObjectName);

                    // описание
                    intent.putExtra("ObjectDescription", sObjectInfo.ObjectDescription);

                    // номер
                    intent.putExtra("ObjectNumber", sObjectInfo.ObjectNumber);

                    // номер телефона
                    intent.putExtra("ObjectPhone", sObjectInfo.ObjectPhone);

                    // адрес
                    intent.putExtra("ObjectAddress", sObjectInfo.ObjectAddress);

                    // координаты
                    intent.putExtra("ObjectLat", sObjectInfo.Lat);
                    intent.putExtra("ObjectLon", sObjectInfo.Lon);

                    // Шлейфы
                    long sensorIds[] = new long[sObjectSensors.Sensor_ID.size()];
                    // The four arrays are sized by Sensor_ID and filled index by index from the
                    // parallel lists in the reply.
                    long sensorNumbers[] = new long[sObjectSensors.Sensor_ID.size()];
                    String sensorNames[] = new String[sObjectSensors.Sensor_ID.size()];
                    long sensorStates[] = new long[sObjectSensors.Sensor_ID.size()];

                    // перебрать все
                    for (int i = 0; i < sensorIds.length; i++) {
                        sensorIds[i] = sObjectSensors.Sensor_ID.get(i);
                        sensorNumbers[i] = sObjectSensors.SensorNumber.get(i);
                        sensorNames[i] = sObjectSensors.SensorName.get(i);
                        sensorStates[i] = sObjectSensors.SensorState.get(i);
                    }

                    // отправить ObjectTabCardActivity массив его шлейфов
                    intent.putExtra("ObjectSensorsIds", sensorIds);
                    intent.putExtra("ObjectSensorsNumbers", sensorNumbers);
                    intent.putExtra("ObjectSensorsNames", sensorNames);
                    intent.putExtra("ObjectSensorsStates", sensorStates);

                    // начать активити ObjectTabCardActivity для RequestCode = 5
                    startActivityForResult(intent, 5);

                    // The handling panel is closed because the card now covers the chosen event.
                    Log.d(CLASS_TAG, "ОТЛАДКА. Конец всего запроса");

                    // скрыть HandleFrm
                    if (HandleFrm.getView().getVisibility() == View.VISIBLE)
                        HandleFrm.getView().setVisibility(View.GONE);

                    // The card button is unblocked only here, at the end of the object → sensors
                    // chain, or on an error.
                    unblockCardBtn();
                    break;

                case MiragePacket.QUERY_GETOBJECT:
                    // sObjectInfo is cleared first so a failed cast cannot leave an older object's
                    // data for the sensors step.
                    sObjectInfo = null;
                    try {
                        // On success the object info is kept for the sensors reply and the sensors
                        // request is started with the same lObjectId.
                        sObjectInfo = (MiragePacket.GetObjectAnswerPacket) (mrgPacket);
                    } catch (Exception ignored) {
                        Log.d(CLASS_TAG, "Не удалось привести пакет к типу (MiragePacket.GetObjectAnswerPacket)");
                        Toast.makeText(this, "Не удалось получить информацию об объекте", Toast.LENGTH_LONG).show();
                        unblockCardBtn();
                        break;
                    }
                    // A successful object reply chains the sensors request. The card button stays
                    // blocked until that reply, or an error, unblocks it.
                    new PcnRequestAsyncTask(activity).execute(MiragePacket.QUERY_GETSENSORS);
            } // case
        } // else
    } // onReceivedData


} // class
