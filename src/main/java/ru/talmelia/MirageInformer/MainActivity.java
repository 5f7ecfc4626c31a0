/*
 * The connection screen of the app: it fills the server address, port, user and password fields
 * from the activity's preferences, starts and binds MirageService, and sends the service's
 * callbacks through a Handler so that SetConnectionState updates the progress bar, image, label
 * and Connect button from handleMessage. The Connect button toggles between Connect and Disconnect
 * according to Service.State. After a connect the user started, success opens MainMapActivity and
 * failure shows the ConnectFailed fragment, whose OnConnect and OnExit callbacks hide it again.
 * Setup order matters: frmMan is needed by InitViews, and the views must exist before
 * BindToService, because the connection callback writes to them.
 */
package ru.talmelia.MirageInformer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class MainActivity extends FragmentActivity implements View.OnClickListener, MirageService.OnMirageServiceListener, ConnectFailed.OnConnectFailedListener {

    private final String CLASS_TAG = "MainActivity";

    /**
     * Values for Message.what: HE_STATE carries a connection state in arg1 and its text in obj,
     * and HE_EVENT asks for the map screen.
     */
    public final int HE_STATE = 0;
    public final int HE_EVENT = 3;

    EditText AddressEdt;
    EditText PortEdt;
    EditText UserEdt;
    EditText PasswordEdt;
    CheckBox SavePasswordChk;

    ImageView Image;
    ProgressBar Progress;
    TextView ConnectionStateTxt;
    /**
     * STATE_UNKNOWN matches none of the cases in SetConnectionState, so it only marks that no
     * state has been received yet.
     */
    public int CurrentState = MirageService.STATE_UNKNOWN;
    Button ConnectBtn;
    Button NextBtn;
    Button DebugBtn;
    Button IMEIBtn;

    ConnectFailed FailedFrm;
    FragmentManager frmMan;

    Handler handler;
    /**
     * Sent to the server by Connect. It stays empty unless it is read from the device, loaded from
     * preferences or returned by the IMEI screen.
     */
    String MyIMEI = "";
    String ServerAddress = "";
    /**
     * 0 stands for no port entered, and the port field then shows empty text.
     */
    int ServerPort = 0;
    String ServerUser = "";
    String ServerPassword = "";

    //Переменная для хранения размера экрана
    double screenInches;

    PowerManager.WakeLock wakelock;

    Intent intent;
    ServiceConnection sConn;
    MirageService Service;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. onResume touches Service
     * only while it is true.
     */
    boolean bound = false;
    /**
     * Set only by a Connect click made while disconnected. SetConnectionState reads it to decide
     * whether to open the map or show the failure frame, and then clears it, so state changes the
     * user did not start never navigate.
     */
    boolean ConnectPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //чтобы экран не гас
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            DisplayMetrics dm1 = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm1);
            // Diagonal in inches from pixels divided by dpi per axis. For example 1080/432 = 2.5
            // and 1920/432 ≈ 4.44 give sqrt(6.25 + 19.75) ≈ 5.1.
            screenInches = Math.sqrt(Math.pow(dm1.widthPixels / dm1.xdpi , 2) + Math.pow(dm1.heightPixels / dm1.ydpi, 2));
            Log.d("debug","Screen inches : " + screenInches);
        } catch (Exception ex) {
            Log.e(CLASS_TAG, "Ошибка получения параметров экрана");
        }

        // Must be set before InitViews, which looks up the failure fragment through it.
        frmMan = getSupportFragmentManager();

        InitViews();
        // Kept disabled until onServiceConnected enables it, because onClick reads Service.State
        // and would fail while Service is still null.
        ConnectBtn.setEnabled(false);

        // The handler must exist before binding, because the service listener registered in
        // onServiceConnected posts to it.
        CreateHandler();
        BindToService();

        PowerManager mgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running for the whole life of the activity. It is
        // acquired with no timeout and released only in onDestroy.
        wakelock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MirageInformer::MirageServiceWakeLock");
        wakelock.acquire();
    }

    //Методы по изменению доступности элементов управления при выводе окна подключения
    private void disableWhenFrame(){
        // Disables the inputs and the IMEI button while the connection-failure frame is shown;
        // enableWhenFrame re-enables them.
        AddressEdt.setEnabled(false);
        PortEdt.setEnabled(false);
        UserEdt.setEnabled(false);
        PasswordEdt.setEnabled(false);
        SavePasswordChk.setClickable(false);
        IMEIBtn.setClickable(false);
    }

    private void enableWhenFrame(){
        AddressEdt.setEnabled(true);
        PortEdt.setEnabled(true);
        UserEdt.setEnabled(true);
        PasswordEdt.setEnabled(true);
        SavePasswordChk.setClickable(true);
        IMEIBtn.setClickable(true);
    }


    public void requestPermissions()
    {
        // Request code 1 is matched in onRequestPermissionsResult, and the order of this array
        // fixes the result indices there: 0 is location and 2 is phone state.
        ActivityCompat.requestPermissions(MainActivity.this,new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE },
                1);
    }


    protected void CreateHandler() {
        // Built in onCreate, so the messages are handled on the activity's main thread. Any
        // exception raised while handling a message is caught and ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case HE_STATE:
                            SetConnectionState(msg.arg1,(String)msg.obj);

                            // The button follows the service's state at the moment the message is
                            // handled, not msg.arg1.
                            switch (Service.State){
                                case MirageService.STATE_DISCONNECTED:
                                    ConnectBtn.setEnabled(true);
                                    ConnectBtn.setText("Подключиться");
                                    break;
                                case MirageService.STATE_CONNECTED:
                                    ConnectBtn.setEnabled(true);
                                    ConnectBtn.setText("Отключиться");
                                    break;
                                case MirageService.STATE_CONNECTING:
                                    // While connecting, the button only becomes disabled and keeps
                                    // its previous caption.
                                    ConnectBtn.setEnabled(false);
                                    break;
                            }
                            break;
                        case HE_EVENT:
                            // The event object in msg.obj is not read. Any event simply opens the
                            // map.
                            Intent intent=new Intent(MainActivity.this, MainMapActivity.class);
                            startActivity(intent);
                            break;
                    }

                } catch (Exception ex) {

                }
            }
        };
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //При возвращении в форму
        if (bound){
            ConnectBtn.setEnabled(true);
            if (Service.State == MirageService.STATE_CONNECTED){
                ConnectBtn.setText("Отключиться");
            } else {
                ConnectBtn.setText("Подключиться");
            }
            SetConnectionState(Service.State, Service.StateText);
            Service.SetListener(this);
        }
    }

    void loadSettings(){
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // The other keys are read only if an address was saved; otherwise the defaults set by
        // InitViews remain.
        if (settings.contains("ServerAddress")){
            ServerAddress = settings.getString("ServerAddress","");
            ServerPort = settings.getInt("ServerPort",0);
            ServerUser = settings.getString("ServerUser","");
            ServerPassword = settings.getString("ServerPassword","");
        }

    }

    void saveSettings(){
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString("ServerAddress", ServerAddress);
        editor.putInt("ServerPort", ServerPort);
        editor.putString("ServerUser", ServerUser);
        editor.putString("MyIMEI", MyIMEI);
        // An unchecked box overwrites any saved password with empty text, and InitViews then
        // leaves the box unchecked on the next start.
        if (SavePasswordChk.isChecked()){
            editor.putString("ServerPassword", ServerPassword);
        } else {
            editor.putString("ServerPassword", "");
        }
        // apply writes in the background, while the in-memory preferences update at once.
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    protected void InitViews(){
        // Resets every value first, so whatever loadSettings and the IMEI steps below do not set
        // stays empty or 0.
        MyIMEI = "";
        ServerAddress = "";
        ServerPort = 0;
        ServerUser = "";
        ServerPassword = "";
        AddressEdt = (EditText) findViewById(R.id.ServerAddressEdt);
        PortEdt = (EditText) findViewById(R.id.ServerPortEdt);
        UserEdt = (EditText) findViewById(R.id.ServerUserEdt);
        PasswordEdt = (EditText) findViewById(R.id.ServerPasswordEdt);
        SavePasswordChk = (CheckBox) findViewById(R.id.SavePasswordChk);
        Progress = (ProgressBar) findViewById(R.id.ConnectionProgress);
        Image = (ImageView) findViewById(R.id.ConnectionImage);
        ConnectBtn = (Button) findViewById(R.id.ConnectBtn);
        ConnectBtn.setOnClickListener(this);
        NextBtn = (Button) findViewById(R.id.NextBtn);
        NextBtn.setOnClickListener(this);
        IMEIBtn = (Button) findViewById(R.id.IMEIBtn);
        IMEIBtn.setOnClickListener(this);
        DebugBtn = (Button) findViewById(R.id.DebugBtn);
        DebugBtn.setOnClickListener(this);
        ConnectionStateTxt = (TextView) findViewById(R.id.ConnectionStateTxt);

        //Получаем ссылку на фрейм вывода ошибки подключения
        FailedFrm = (ConnectFailed)frmMan.findFragmentById(R.id.ConnectFaledFrm);
        // The failure frame starts hidden and is shown only by SetConnectionState after a failed
        // user-started connect.
        View v = FailedFrm.getView();
        v.setVisibility(View.GONE);

        loadSettings();

        // The device ID is read only when the phone-state permission is already granted and the
        // API level is below 29.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT < 29){
                MyIMEI = telephonyManager.getDeviceId();
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // A saved IMEI, for example one entered on the IMEI screen, overrides the one read from
        // the device.
        if (settings.contains("MyIMEI")){
            MyIMEI = settings.getString("MyIMEI", MyIMEI);
        }

        AddressEdt.setText(ServerAddress);
        if (ServerPort == 0){
            PortEdt.setText("");
        } else {
            PortEdt.setText(String.valueOf(ServerPort));
        }

        UserEdt.setText(ServerUser);
        PasswordEdt.setText(ServerPassword);

        // The checkbox is restored from whether a password was saved, which matches how
        // saveSettings stores it.
        if (!ServerPassword.equals("")){
            SavePasswordChk.setChecked(true);
        }
    }


    protected void BindToService() {
        // связываем активность с MirageService
        intent = new Intent(MainActivity.this, MirageService.class);
        sConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Binding completes asynchronously, so every use of Service in this class depends
                // on this assignment having run.
                Service = ((MirageService.ListenerBinder) binder).getService();

                bound = true;
                ConnectBtn.setEnabled(true);
                // In any other state the button keeps the caption from the layout.
                if (Service.State == MirageService.STATE_CONNECTED){
                    ConnectBtn.setText("Отключиться");
                }
                SetConnectionState(Service.State, Service.StateText);
                Service.SetListener(MainActivity.this);

                // Permissions are requested only after Service is set, because
                // onRequestPermissionsResult calls into the service.
                requestPermissions();
            }
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }
        };

        // bindService is called with flags 0, not BIND_AUTO_CREATE, so startService is what
        // creates the service and keeps it running after unbinding.
        startService(intent);
        boolean b = bindService(intent, sConn, 0);
        // If binding cannot be set up, the user is told and the map button is disabled, but the
        // Connect button remains disabled from onCreate.
        if (!b){
            //Если не удалось связаться с сервисом
            ConnectionStateTxt.setText("Приложение работает не правильно");
            NextBtn.setEnabled(false);
        }

    }

    @Override
    protected void onDestroy(){
        if (sConn != null){
            // Unbinding does not stop the service, because it was started with startService.
            unbindService(sConn);
        }
        // Releases the wake lock acquired in onCreate.
        wakelock.release();
        super.onDestroy();
    }

    /**
     * Only the three connection states change the views; any other value is only recorded in
     * CurrentState.
     * An empty StateText keeps the previous label. A null one throws inside the try and is only
     * logged.
     */
    public void SetConnectionState(int State, String StateText){
        try {
            // Recorded before the switch, so unknown values are still stored.
            CurrentState = State;
            switch (State){
                case MirageService.STATE_CONNECTING:
                    //Идет подключение
                    Progress.setVisibility(View.VISIBLE);
                    Image.setVisibility(View.GONE);
                    if (!StateText.equals("")){
                        ConnectionStateTxt.setText(StateText);
                    }

                    ConnectBtn.setEnabled(false);
                    break;
                case MirageService.STATE_CONNECTED:
                    //Подключено
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_connected);
                    if (!StateText.equals("")){
                        ConnectionStateTxt.setText(StateText);
                    }
                    ConnectBtn.setEnabled(true);

                    // The map opens automatically only after a connect the user started, and not
                    // while the crew is on an alarm or on an object.
                    if ((ConnectPressed) &&
                            (MainMapActivity.SelectedStatus != MainMapActivity.STATUS_ON_ALARM) &&
                            (MainMapActivity.SelectedStatus != MainMapActivity.STATUS_ON_OBJECT)){
                        Intent intent=new Intent(MainActivity.this, MainMapActivity.class);
                        startActivity(intent);
                    }
                    // Cleared after each connected and each disconnected outcome, so a later
                    // reconnect made by the service alone does not open the map.
                    ConnectPressed = false;

                    break;
                case MirageService.STATE_DISCONNECTED:
                    //Отключено
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_disconnected);
                    if (!StateText.equals("")){
                        ConnectionStateTxt.setText(StateText);
                    }
                    ConnectBtn.setEnabled(true);

                    // A disconnect the user did not start only updates the views.
                    if (ConnectPressed){
                        //Error connect, show menu
                        FailedFrm.getView().setVisibility(View.VISIBLE);
                        disableWhenFrame();
                    }
                    ConnectPressed = false;

                    break;
            }
        } catch (Exception ex){
            Log.e(CLASS_TAG, "Ошибка изменения SetConnectionState");
        }
    }

    @Override
    public void onClick(View v) {
        //Берем данные для подключения из полей
        ServerAddress = AddressEdt.getText().toString();
        if (PortEdt.getText().toString().equals("")){
            ServerPort = 0;
        } else try {
            ServerPort = Integer.parseInt(PortEdt.getText().toString());
        } catch (NumberFormatException e) {
            // A value that is no port number counts as no port set.
            ServerPort = 0;
        }
        ServerUser = UserEdt.getText().toString();
        ServerPassword = PasswordEdt.getText().toString();
        saveSettings();
        switch (v.getId()){
            case R.id.ConnectBtn:
                // While connecting neither branch breaks, so the click falls through and opens
                // the map.
                if (Service.State == MirageService.STATE_CONNECTED){
                    Service.Disconnect();
                    break;
                } else if (Service.State == MirageService.STATE_DISCONNECTED){
                    // Set before Connect so that the state changes which follow are handled as
                    // started by the user.
                    ConnectPressed = true;
                    Service.Connect(ServerAddress, ServerPort, MyIMEI, ServerUser, ServerPassword);
                    break;
                }
                //В остальных состояниях переходим на экран карты
            case R.id.NextBtn:
                //Переходим на экран карты
                Intent mapIntent=new Intent(MainActivity.this, MainMapActivity.class);
                startActivity(mapIntent);
                break;
            case R.id.IMEIBtn:
                Intent intent=new Intent(MainActivity.this, IMEIEdtActivity.class);
                intent.putExtra("IMEI", MyIMEI);
                // Request code 1 is checked in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.DebugBtn:
                startActivity(new Intent(MainActivity.this, ActivityDebug.class));
                break;
        }
    }

    @Override
    public void onStateChanged(int state, String stateText) {
        // arg2 is unused. Posting the message moves the view changes into handleMessage on the
        // activity's thread.
        Message msg = handler.obtainMessage(HE_STATE,state, 0, stateText);
        handler.sendMessage(msg);
    }

    @Override
    public void onEvent(MirageEvent ev) {
        //Выполняем переход на форму основного экрана
        Message msg = handler.obtainMessage(HE_EVENT,0, 0, ev);
        handler.sendMessage(msg);
    }

    @Override
    public void onGbrStatusChanged(int gbrStatus) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {return;}
        // A new IMEI is accepted only when the IMEI screen returns RESULT_CANCELED with data. Any
        // other result leaves MyIMEI unchanged.
        if ((requestCode == 1)&&(resultCode == RESULT_CANCELED)){
            MyIMEI = data.getStringExtra("IMEI");
            // Saving it makes it override the device ID on the next start.
            saveSettings();
        }
    }

    //Функция нажатия на кнопку "Подключиться" в окне вывода ошибки подключения
    @Override
    public void OnConnect() {
        //Переключаем видимость окна подключения в положение GONE
        FailedFrm.getView().setVisibility(View.GONE);
        //Включаем доступность элементов ввода данных
        enableWhenFrame();
    }

    //Нажатие кнопки "Выход"
    @Override
    public void OnExit() {
        //Переключаем видимость окна подключения в положение GONE
        FailedFrm.getView().setVisibility(View.GONE);
        //Включаем доступность элементов ввода данных
        enableWhenFrame();
        // finish leads to onDestroy, which unbinds the service and releases the wake lock.
        finish();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Runtime permission results are handled only from API level 23 up.
        if (Build.VERSION.SDK_INT > 22){
            switch (requestCode) {
                case 1: {
                    if (grantResults.length > 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {

                            // Index 0 is the location permission from requestPermissions. When it
                            // is granted, the service is told to start its location updates.
                            Service.requestLocationManagerUpdatesByPermission();

                        }
                        else {
                            Toast.makeText(this, "Разрешение определения местоположения не получено", Toast.LENGTH_SHORT).show();

                        }
                        // Index 2 is READ_PHONE_STATE, the third permission in the request.
                        if(grantResults[2] == PackageManager.PERMISSION_GRANTED){
                            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                            // As in onCreate, which ran before the grant: a stored IMEI still wins.
                            if (Build.VERSION.SDK_INT < 29 && !getPreferences(MODE_PRIVATE).contains("MyIMEI")){
                                MyIMEI = telephonyManager.getDeviceId();
                            }
                        }
                        else {
                            Toast.makeText(this, "Разрешение на запрос и использование IMEI не получено", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }
}
