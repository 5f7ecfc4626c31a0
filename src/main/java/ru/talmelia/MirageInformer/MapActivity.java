/*
 * Shows the object from the intent's extras on an osmdroid map and relays service callbacks to the
 * UI thread. The service calls onStateChanged and onEvent, which post HE_STATE and HE_EVENT
 * messages to handler. handleMessage then updates the parent card's connection state, or acts on
 * the event according to MainMapActivity.SelectedStatus, a static shared with the other screens.
 * Binding goes through the parent activity, and Service may be used only after onServiceConnected
 * has set bound.
 */
package ru.talmelia.MirageInformer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Map tab of the object card: the object on a map, the crew's status, and the report and
 * rejection dialogs. Like the other tabs it runs inside ObjectTabCardActivity, binds the service
 * through getParent() and shows the connection state on the card's views.
 */
public class MapActivity extends FragmentActivity implements View.OnClickListener, MirageService.OnMirageServiceListener {

    /**
     * The msg.what codes that the callbacks post and handleMessage switches on; they must stay
     * distinct.
     */
    public final int HE_STATE = 0;
    public final int HE_EVENT = 3;

    /**
     * Filled in onCreate from extras of the same names. Missing numbers give 0, and missing
     * strings give null.
     */
    public int ObjectID = 0;
    public float ObjectLat = 0;
    public float ObjectLon = 0;
    public String ObjectName = "";
    public String ObjectDescription = "";

    MirageService Service;
    ServiceConnection sConn;
    Intent intent;
    /**
     * Guards every use of Service: set in onServiceConnected and cleared on disconnection.
     */
    boolean bound = false;
    Handler handler;

    MapView mMapView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);

        Intent intent = getIntent();
        ObjectID = intent.getIntExtra("ObjectID", 0);
        ObjectLat = intent.getFloatExtra("ObjectLat", 0);
        ObjectLon = intent.getFloatExtra("ObjectLon", 0);
        ObjectName = intent.getStringExtra("ObjectName");
        ObjectDescription = intent.getStringExtra("ObjectDescription");

        // The map is centred on the object, which is marked with its name and description.
        GeoPoint objectPoint = new GeoPoint(ObjectLat, ObjectLon);
        mMapView = findViewById(R.id.ObjectMapView);
        mMapView.setMultiTouchControls(true);
        mMapView.getController().setZoom(16);
        mMapView.getController().setCenter(objectPoint);

        Marker objectMarker = new Marker(mMapView);
        objectMarker.setPosition(objectPoint);
        objectMarker.setTitle(ObjectName);
        objectMarker.setSnippet(ObjectDescription);
        mMapView.getOverlays().add(objectMarker);

        // ReportDialog sets the status in the layout's StatusText.
        findViewById(R.id.ReportBtn).setOnClickListener(this);
        findViewById(R.id.RejectBtn).setOnClickListener(this);

        // The handler is created before binding, because the listener registered on connection
        // posts to it.
        CreateHandler();
        BindToService();
    }

    @Override
    public void onClick(View v) {
        // On an alarm the tabs ignore Back, so these dialogs are the way out of the card.
        switch (v.getId()) {
            // Both buttons open the same dialog class under the same fragment tag; only the type
            // passed decides between a report and a rejection.
            case R.id.ReportBtn:
                ReportDialog.newInstance(ObjectID, ReportDialog.TYPE_REPORT).show(getSupportFragmentManager(), "reportText");
                break;
            case R.id.RejectBtn:
                ReportDialog.newInstance(ObjectID, ReportDialog.TYPE_REJECTION_ON_ALARM).show(getSupportFragmentManager(), "reportText");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the crew is on an alarm.
        if (MainMapActivity.SelectedStatus == MainMapActivity.STATUS_ON_ALARM)
            return;
        super.onBackPressed();
    }

    protected void CreateHandler() {
        // Same event handling as InfoActivity.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                try {
                    switch (msg.what) {
                        // arg1 holds the state and obj holds its text, as onStateChanged packs
                        // them.
                        case HE_STATE:
                            ((ObjectTabCardActivity) getParent()).SetConnectionState(msg.arg1, (String) msg.obj);
                            break;
                        case HE_EVENT:
                            MirageEvent Event = (MirageEvent) msg.obj;

                            // While on an alarm or at the object, every event calls SetHandled(0).
                            // Only type 2 with subtype 45 also sends code 27, sets the crew free
                            // and brings back the main map.
                            if ((MainMapActivity.SelectedStatus == MainMapActivity.STATUS_ON_ALARM)
                                    || (MainMapActivity.SelectedStatus == MainMapActivity.STATUS_ON_OBJECT)) {
                                Service.SetHandled(0);
                                if ((Event.EventType == 2) && (Event.EventSubType == 45)) {
                                    // The event is sent before the status changes, and SendEvent
                                    // sends nothing if the binding has gone.
                                    SendEvent(ObjectID, (byte) 27, "Вызов отменен оператором");
                                    MainMapActivity.SelectedStatus = MainMapActivity.STATUS_FREE;
                                    // Started from the parent, since this activity is embedded in
                                    // the card's tab host.
                                    Intent intent = new Intent(getParent(), MainMapActivity.class);
                                    getParent().startActivity(intent);
                                }
                            } else {
                                // In any other status only type 2 with subtype 29 acts, bringing
                                // back the main map without sending anything.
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
     * Called by ReportDialog. Events sent before binding are dropped.
     */
    public void SendEvent(long ObjectID, byte EventCode, String Description) {
        if (bound)
            Service.SendEventAsync(ObjectID, EventCode, Description);
    }

    protected void BindToService() {
        intent = new Intent(this, MirageService.class);

        sConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Service = ((MirageService.ListenerBinder) binder).getService();
                bound = true;
                ((ObjectTabCardActivity) getParent()).SetConnectionState(Service.State, Service.StateText);
                Service.SetListener(MapActivity.this);
            }

            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }
        };

        // bindService below is called with flags 0, without BIND_AUTO_CREATE, so the startService
        // call here is what creates the service and keeps it running.
        getParent().startService(intent);
        if (!getParent().bindService(intent, sConn, 0))
            Log.d("---", "Something is wrong");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // osmdroid's MapView follows the activity's resume and pause.
        mMapView.onResume();
        // The card's state line is refreshed from the service's current values each time this tab
        // resumes, once it is bound.
        if (bound)
            ((ObjectTabCardActivity) getParent()).SetConnectionState(Service.State, Service.StateText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds through the parent, the context the binding was made with.
        if (sConn != null)
            getParent().unbindService(sConn);
    }

    public void onStateChanged(int NewState, String NewStateText) {
        // Posted to handler, so the views are touched only on the handler's thread.
        Message msg = handler.obtainMessage(HE_STATE, NewState, 0, NewStateText);
        handler.sendMessage(msg);
    }

    /**
     * Crew status changes are ignored on this tab.
     */
    public void onGbrStatusChanged(int Status) {

    }

    public void onEvent(MirageEvent Event) {
        Message msg = handler.obtainMessage(HE_EVENT, 0, 0, Event);
        handler.sendMessage(msg);
    }
}
