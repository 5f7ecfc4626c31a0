/*
 * A four-tab card for one object (map, description, loops, plan) with a connection-status bar
 * above the tabs. onCreate copies the object's extras from the launching intent into a separate
 * child-activity intent for each tab and sets a canceled result that carries ObjectID. It then
 * adds the tabs with Map first. onTabChanged restyles the four indicator views whenever the tab
 * changes. SetConnectionState can be called from outside to update the status bar and
 * CurrentState.
 */
package ru.talmelia.MirageInformer;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

public class ObjectTabCardActivity extends TabActivity implements TabHost.OnTabChangeListener {

    /**
     * These are the indicator views inflated from tab_control, one per tab. onTabChanged reaches
     * back into them to recolor them, so they must stay set after onCreate.
     */
    View CommonTab, CablesTab, SchemeTab, MapTab;
    ProgressBar Progress;
    ImageView Image;
    TextView ConnectionStateTxt;
    TextView ObjNameTxt;

    /**
     * Last stateid passed to SetConnectionState. It starts as connected.
     */
    public int CurrentState=MirageService.STATE_CONNECTED;

    /**
     * Each spec pairs a tab tag with its indicator and its content intent. The tags "Info",
     * "Cables", "Scheme" and "Map" are the strings that onTabChanged compares against.
     */
    public TabHost.TabSpec infospec;
    public TabHost.TabSpec cablesspec;
    public TabHost.TabSpec schemespec;
    public TabHost.TabSpec mapspec;
    public TabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.object_tab_card_activity);

        Progress = (ProgressBar)findViewById(R.id.ConnectionProgress);
        Image = (ImageView)findViewById(R.id.ConnectionImage);
        ConnectionStateTxt = (TextView)findViewById(R.id.ConnectionStateTxt);
        ObjNameTxt = (TextView)findViewById(R.id.ObjNameTxt);

        tabHost = getTabHost();

        // This is the intent that launched the card; a missing ObjectID reads as 0 everywhere
        // below.
        Intent intent = getIntent();
        // The callers read ObjectID from the card's result to mark that object's events handled.
        setResult(RESULT_CANCELED, new Intent().putExtra("ObjectID", intent.getIntExtra("ObjectID", 0)));

        infospec = tabHost.newTabSpec("Info");

        CommonTab = LayoutInflater.from(this).inflate(R.layout.tab_control, null);
        TextView tv = (TextView) CommonTab.findViewById(R.id.textView1);
        tv.setText("Описание");

        infospec.setIndicator(CommonTab);

        // The Info tab gets every descriptive extra plus the four sensor arrays. The arrays are
        // forwarded as received and are null if the caller left them out.
        Intent i = new Intent(ObjectTabCardActivity.this, InfoActivity.class);

        ObjNameTxt.setText(intent.getStringExtra("ObjectName"));

        i.putExtra("ObjectID", intent.getIntExtra("ObjectID", 0));
        i.putExtra("ObjectName", intent.getStringExtra("ObjectName"));

        i.putExtra("ObjectDescription", intent.getStringExtra("ObjectDescription"));

        i.putExtra("ObjectNumber", intent.getStringExtra("ObjectNumber"));
        i.putExtra("ObjectPhone", intent.getStringExtra("ObjectPhone"));
        i.putExtra("ObjectAddress", intent.getStringExtra("ObjectAddress"));

        i.putExtra("ObjectSensorsIds", intent.getLongArrayExtra("ObjectSensorsIds"));
        i.putExtra("ObjectSensorsNumbers", intent.getLongArrayExtra("ObjectSensorsNumbers"));
        i.putExtra("ObjectSensorsNames", intent.getStringArrayExtra("ObjectSensorsNames"));
        i.putExtra("ObjectSensorsStates", intent.getLongArrayExtra("ObjectSensorsStates"));


        infospec.setContent(i);

        cablesspec = tabHost.newTabSpec("Cables");

        CablesTab = LayoutInflater.from(this).inflate(R.layout.tab_control, null);
        tv = (TextView) CablesTab.findViewById(R.id.textView1);
        tv.setText("Шлейфы");

        cablesspec.setIndicator(CablesTab);

        // The Cables tab gets only the object ID and the sensor arrays.
        Intent i2 = new Intent(ObjectTabCardActivity.this, CablesActivity.class);

        i2.putExtra("ObjectID", intent.getIntExtra("ObjectID", 0));

        i2.putExtra("ObjectSensorsIds", intent.getLongArrayExtra("ObjectSensorsIds"));
        i2.putExtra("ObjectSensorsNumbers", intent.getLongArrayExtra("ObjectSensorsNumbers"));
        i2.putExtra("ObjectSensorsNames", intent.getStringArrayExtra("ObjectSensorsNames"));
        i2.putExtra("ObjectSensorsStates", intent.getLongArrayExtra("ObjectSensorsStates"));

        cablesspec.setContent(i2);

        schemespec = tabHost.newTabSpec("Scheme");

        SchemeTab = LayoutInflater.from(this).inflate(R.layout.tab_control, null);
        tv = (TextView) SchemeTab.findViewById(R.id.textView1);
        tv.setText("План");

        schemespec.setIndicator(SchemeTab);

        // The Scheme tab gets only the object number and ID.
        Intent i3 = new Intent(ObjectTabCardActivity.this, SchemeActivity.class);
        i3.putExtra("ObjectNumber", intent.getStringExtra("ObjectNumber"));
        i3.putExtra("ObjectID", intent.getIntExtra("ObjectID", 0));

        schemespec.setContent(i3);

        mapspec= tabHost.newTabSpec("Map");


        MapTab = LayoutInflater.from(this).inflate(R.layout.tab_control, null);
        tv = (TextView) MapTab.findViewById(R.id.textView1);
        tv.setText("Карта");

        mapspec.setIndicator(MapTab);

        Intent i4 = new Intent(ObjectTabCardActivity.this, MapActivity.class);

        // The coordinates are read as floats and default to 0. If the caller stored them as
        // another type, the float default is returned instead.
        float objectLat = intent.getFloatExtra("ObjectLat", 0);
        float objectLon = intent.getFloatExtra("ObjectLon", 0);



        i4.putExtra("ObjectID", intent.getIntExtra("ObjectID", 0));
        i4.putExtra("ObjectLat", objectLat);
        i4.putExtra("ObjectLon", objectLon);
        i4.putExtra("ObjectName", intent.getStringExtra("ObjectName"));
        i4.putExtra("ObjectDescription", intent.getStringExtra("ObjectDescription"));

        mapspec.setContent(i4);
        // The order of addTab calls sets the tab order, so Map becomes the first tab and the one
        // shown at start. If adding fails, the exception is only logged, and any tabs already
        // added remain.
        try {
            tabHost.addTab(mapspec);

            tabHost.addTab(infospec);

            tabHost.addTab(cablesspec);

            tabHost.addTab(schemespec);

        }catch (Exception ex)
        {
            Log.d("---", "exc");
        }

        // The listener is registered after the tabs are added, so the automatic selection of the
        // first tab does not reach it.
        tabHost.setOnTabChangedListener(this);

        // This explicit call paints the initial highlight for Map, which is the tab shown at
        // start, because the listener was not yet set when it was selected.
        onTabChanged("Map");

    }

    //обработчик перехода фокуса с одной вкладки на другую
    @Override
    public void onTabChanged(String tabId) {
        // Each branch gives the selected indicator background 0xFFFFFFFF with text 0xFF0066CD and
        // the colored icon. The other three get background 0xFF0066CD, text 0xFFB3D1F0 and the
        // grey icon, so the selected tab's text takes the others' background color. A tag that
        // matches no branch changes nothing.
        if(tabId.equals("Info")) {
            CommonTab.setBackgroundColor(0xFFFFFFFF);
            CablesTab.setBackgroundColor(0xFF0066CD);
            SchemeTab.setBackgroundColor(0xFF0066CD);
            MapTab.setBackgroundColor(0xFF0066CD);

            TextView tv = (TextView) CommonTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFF0066CD);

            tv = (TextView) CablesTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            tv = (TextView) SchemeTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            tv = (TextView) MapTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            ImageView iv1 = (ImageView) CommonTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_icon));

            iv1 = (ImageView) CablesTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_cables_icon_grey));

            iv1 = (ImageView) SchemeTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheme_icon_grey));

            iv1 = (ImageView) MapTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_avto_icon_grey));

        }

        // Same pattern as above, with Cables selected.
        if(tabId.equals("Cables")) {
            CommonTab.setBackgroundColor(0xFF0066CD);
            CablesTab.setBackgroundColor(0xFFFFFFFF);
            SchemeTab.setBackgroundColor(0xFF0066CD);
            MapTab.setBackgroundColor(0xFF0066CD);

            TextView tv = (TextView) CommonTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            tv = (TextView) CablesTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFF0066CD);

            tv = (TextView) SchemeTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            tv = (TextView) MapTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            ImageView iv1 = (ImageView) CommonTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_icon_grey));

            iv1 = (ImageView) CablesTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_cables_icon));

            iv1 = (ImageView) SchemeTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheme_icon_grey));

            iv1 = (ImageView) MapTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_avto_icon_grey));
        }

        // Same pattern, with Scheme selected.
        if(tabId.equals("Scheme")) {
            CommonTab.setBackgroundColor(0xFF0066CD);
            CablesTab.setBackgroundColor(0xFF0066CD);
            SchemeTab.setBackgroundColor(0xFFFFFFFF);
            MapTab.setBackgroundColor(0xFF0066CD);

            TextView tv = (TextView) CommonTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            tv = (TextView) CablesTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            tv = (TextView) SchemeTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFF0066CD);

            tv = (TextView) MapTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            ImageView iv1 = (ImageView) CommonTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_icon_grey));

            iv1 = (ImageView) CablesTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_cables_icon_grey));

            iv1 = (ImageView) SchemeTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheme_icon));

            iv1 = (ImageView) MapTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_avto_icon_grey));
        }

        // Same pattern, with Map selected; this branch also runs once from onCreate.
        if(tabId.equals("Map")) {
            CommonTab.setBackgroundColor(0xFF0066CD);
            CablesTab.setBackgroundColor(0xFF0066CD);
            SchemeTab.setBackgroundColor(0xFF0066CD);
            MapTab.setBackgroundColor(0xFFFFFFFF);

            TextView tv = (TextView) CommonTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            tv = (TextView) CablesTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            tv = (TextView) SchemeTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFFB3D1F0);

            tv = (TextView) MapTab.findViewById(R.id.textView1);
            tv.setTextColor(0xFF0066CD);

            ImageView iv1 = (ImageView) CommonTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_icon_grey));

            iv1 = (ImageView) CablesTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_cables_icon_grey));

            iv1 = (ImageView) SchemeTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheme_icon_grey));

            iv1 = (ImageView) MapTab.findViewById(R.id.imageView1);
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.ic_avto_icon));
        }

    }

    /**
     * Takes a connection state: disconnected and connected show their icons, connecting shows the
     * progress spinner. Any other value only updates CurrentState. Exceptions are swallowed, for example if this is
     * called before onCreate has bound the views.
     */
    public void SetConnectionState(int stateid, String description)
    {
        try {
            // CurrentState is assigned before the switch, so it records the new value even for ids
            // no case handles, or if a later view call throws.
            CurrentState = stateid;

            switch (stateid)
            {
                case MirageService.STATE_DISCONNECTED:
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_disconnected);
                    // The description text is shown exactly as passed.
                    ConnectionStateTxt.setText(description);
                    break;
                // The image is only hidden, not replaced, so the previous icon reappears unchanged
                // if visibility is later restored without going through the disconnected or
                // connected case.
                case MirageService.STATE_CONNECTING:
                    Progress.setVisibility(View.VISIBLE);
                    Image.setVisibility(View.GONE);

                    ConnectionStateTxt.setText(description);
                    break;
                case MirageService.STATE_CONNECTED:
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_connected);
                    ConnectionStateTxt.setText(description);
                    break;
            }
        }catch (Exception ex)
        {

        }
    }


    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected  void onStart()
    {
        super.onStart();
    }

    @Override
    protected  void onResume()
    {
        super.onResume();
    }

    @Override
    protected  void onPause()
    {
        super.onPause();
    }

    @Override
    protected  void onStop()
    {
        super.onStop();
    }

}
