/*
 * Shows one object's details, passed in as intent extras, and mirrors the connection state of
 * MirageService in views that belong to the parent activity. onCreate reads the extras and fills
 * the text views. It then creates the handler and starts and binds the service through the parent.
 * Once connected, the activity registers itself as the service's listener. The onStateChanged and
 * onEvent callbacks post messages to the handler, which either updates the connection views or
 * reacts to events according to MainMapActivity's static SelectedStatus.
 */
package ru.talmelia.MirageInformer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class InfoActivity extends Activity implements MirageService.OnMirageServiceListener {

    /**
     * Used as msg.what so the handler can tell state messages (HE_STATE) from event messages
     * (HE_EVENT).
     */
    public final int HE_STATE = 0;
    public final int HE_EVENT = 3;

    /**
     * Stays 0 when the extra is absent; this is the id passed to SendEvent when an event is
     * answered.
     */
    public int ObjectID = 0;
    public String ObjectName = "";
    public String ObjectDescription = "";
    public String ObjectNumber = "";
    public String ObjectPhone = "";
    public String ObjectAddress = "";

    public int CurrentState = MirageService.STATE_DISCONNECTED;

    MirageService Service;
    ServiceConnection sConn;
    Intent intent;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; SendEvent and onResume
     * check it before touching Service.
     */
    boolean bound = false;
    Handler handler;

    ProgressBar Progress;
    ImageView Image;
    TextView ConnectionStateTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.info_activity);

        Intent intent = getIntent();

        ObjectID = intent.getIntExtra("ObjectID", 0);
        ObjectName = intent.getStringExtra("ObjectName");
        ObjectDescription = intent.getStringExtra("ObjectDescription");
        ObjectNumber = intent.getStringExtra("ObjectNumber");
        ObjectPhone = intent.getStringExtra("ObjectPhone");
        ObjectAddress = intent.getStringExtra("ObjectAddress");

        // This activity runs embedded in a parent activity, and the connection indicators live in
        // the parent's layout, not in info_activity.
        Progress = getParent().findViewById(R.id.ConnectionProgress);
        Image = getParent().findViewById(R.id.ConnectionImage);
        ConnectionStateTxt = getParent().findViewById(R.id.ConnectionStateTxt);

        ((TextView) findViewById(R.id.ObjectNameTxt)).setText(ObjectName);
        ((TextView) findViewById(R.id.ObjectNumberTxt)).setText(ObjectNumber);
        ((TextView) findViewById(R.id.ObjectPhoneTxt)).setText(ObjectPhone);
        ((TextView) findViewById(R.id.ObjectAddressTxt)).setText(ObjectAddress);
        ((TextView) findViewById(R.id.ObjectDescriptionTxt)).setText(ObjectDescription);

        // The handler must exist before binding, because the connection registers this activity as
        // listener and every listener callback posts to the handler.
        CreateHandler();
        BindToService();

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the crew is on an alarm.
        if (MainMapActivity.SelectedStatus == MainMapActivity.STATUS_ON_ALARM)
            return;
        super.onBackPressed();
    }

    // handler for Mirage Service messages

    protected void CreateHandler(){
        // Created on the main thread in onCreate, so handleMessage runs there and may touch views,
        // whichever thread the listener callbacks come from.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                try {
                    switch (msg.what) {
                        // if connection state changes
                        case HE_STATE:
                            // onStateChanged packs the state into arg1 and its text into obj.
                            SetConnectionState(msg.arg1, (String) msg.obj);
                            break;
                        // if event received by service
                        case HE_EVENT:

                            // onEvent puts the MirageEvent in obj; arg1 and arg2 are unused.
                            MirageEvent Event = (MirageEvent) msg.obj;

                            // On an alarm or on an object, every event is marked with
                            // SetHandled(0). Event 2/45 also sends event code 27, sets the status
                            // free and brings up MainMapActivity. In other statuses, only event
                            // 2/29 opens the map.
                            if((MainMapActivity.SelectedStatus==MainMapActivity.STATUS_ON_ALARM)
                                    ||(MainMapActivity.SelectedStatus==MainMapActivity.STATUS_ON_OBJECT)) {
                                Service.SetHandled(0);
                                if ((Event.EventType == 2) && (Event.EventSubType == 45)) {
                                    SendEvent(ObjectID, (byte) 27, "Вызов отменен оператором");
                                    // SelectedStatus is static and shared with MainMapActivity, so
                                    // after this later events take the else branch here too.
                                    MainMapActivity.SelectedStatus=MainMapActivity.STATUS_FREE;
                                    // The map is started through the parent because this activity
                                    // runs inside it.
                                    Intent intent = new Intent(getParent(), MainMapActivity.class);
                                    getParent().startActivity(intent);
                                }
                            } else {
                                if ((Event.EventType == 2) && (Event.EventSubType == 29)) {
                                    Intent intent = new Intent(getParent(), MainMapActivity.class);
                                    getParent().startActivity(intent);
                                }
                            }
                            break;
                    }
                } catch (Exception E) {
                }
            }

        };
    }

    /**
     * When not bound the event is silently dropped; the int ObjectID widens to long on the way in.
     */
    public void  SendEvent(long ObjectID, byte EventCode, String Message){

        if (bound)
            Service.SendEventAsync(ObjectID, EventCode, Message);

    }


// function for changing progress bar and connection state
    public void SetConnectionState(int State, String StateText) {
        try {
            CurrentState = State;

            // Disconnected shows its icon, connecting shows the spinner, connected shows its icon.
            // Any other value only updates CurrentState.
            switch (State) {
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
                case MirageService.STATE_CONNECTED:
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_connected);

                    ConnectionStateTxt.setText(StateText);

                    break;
            }
        } catch (Exception E) {
        }
    }


    protected void BindToService()
    {
        intent = new Intent(this, MirageService.class);

        sConn = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder binder) {

                // The views are synced to the service's current state before listening starts, so
                // they are correct even if no further change arrives.
                Service = ((MirageService.ListenerBinder) binder).getService();
                bound = true;

                SetConnectionState(Service.State,Service.StateText);

                // Register for message handler
                Service.SetListener(InfoActivity.this);
            }

            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }
        };

        // bindService is given flags 0, which does not create the service, so the startService
        // call just before it is what brings the service up. A failed bind is only logged.
        getParent().startService(intent);
        if (!getParent().bindService(intent, sConn, 0))
            Log.d("---", "Something is wrong");

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Before the connection completes, bound is false and the first sync happens in
        // onServiceConnected instead.
        if (bound)
            SetConnectionState(Service.State,Service.StateText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbind from service, so that it can be stopped
        if(sConn != null)
            getParent().unbindService(sConn);
    }



    public void onStateChanged(int NewState, String NewStateText)
    {
        // Hands the change to the handler rather than touching views here, so SetConnectionState
        // runs on the handler's thread.
        Message msg = handler.obtainMessage(HE_STATE,NewState,0,NewStateText);
        handler.sendMessage(msg);
    }


    /**
     * Status changes from the service are ignored by this activity.
     */
    public void onGbrStatusChanged(int Status)
    {

    }

    public void onEvent(MirageEvent Event)
    {
        // Only obj carries data; the event is handled later in the handler's HE_EVENT case.
        Message msg = handler.obtainMessage(HE_EVENT,0,0,Event);
        handler.sendMessage(msg);
    }
}
