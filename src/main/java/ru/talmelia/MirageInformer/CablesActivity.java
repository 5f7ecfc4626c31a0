/*
 * Lists an object's sensors, which arrive in the launch intent as parallel arrays of ids, numbers,
 * names and states, and colours each row by its state. The activity runs inside a parent activity:
 * its connection header views, the service start and the binding all go through getParent(). Once
 * bound, it registers itself as MirageService's listener. The service callbacks only post messages
 * to a Handler, whose handleMessage updates the header or reacts to events, and while bound the
 * activity can send events back through the service.
 */
package ru.talmelia.MirageInformer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CablesActivity extends Activity implements MirageService.OnMirageServiceListener {
	
	/**
	 * Message codes the Handler switches on; onStateChanged and onEvent post them.
	 */
	public final int HE_STATE = 0;
	public final int HE_EVENT = 3;
	
	MirageService Service;
	Intent intent;
	ServiceConnection sConn;

	Handler handler;
	
	public int ObjectID = 0;
	/**
	 * Parallel arrays read from the intent extras: entry i of each describes the same sensor, and
	 * CablesAdapter also reads SensorState by row position.
	 */
	public long[] Sensor_ID;
	public long[] SensorNumber;
	public String[] SensorName; 
	public long[] SensorState;
	
	/**
	 * One map per sensor, with keys Number, Name and State, which the adapter binds to the three
	 * row text views.
	 */
	ArrayList<Map<String, Object>> Sensors = new ArrayList<Map<String, Object>>(0); 
	
	public int CurrentState = MirageService.STATE_DISCONNECTED;
	boolean bound = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cables_activity);
        
        Intent intent = this.getIntent();
        ObjectID = intent.getIntExtra("ObjectID", 0);
		Sensor_ID = intent.getLongArrayExtra("ObjectSensorsIds");
		SensorNumber = intent.getLongArrayExtra("ObjectSensorsNumbers");
		SensorName = intent.getStringArrayExtra("ObjectSensorsNames");
		SensorState = intent.getLongArrayExtra("ObjectSensorsStates");

        // These header views belong to the parent activity's layout, so this activity needs a
        // parent that contains them.
        Progress = (ProgressBar)this.getParent().findViewById(R.id.ConnectionProgress);
        Image = (ImageView) this.getParent().findViewById(R.id.ConnectionImage);
        ConnectionStateTxt = (TextView) this.getParent().findViewById(R.id.ConnectionStateTxt);

        // Sensor_ID.length sets the row count, so the other three arrays must be at least that
        // long.
        for(int i = 0;i<Sensor_ID.length;i++){
        	Map<String, Object> el = new HashMap<String, Object>();
			el.put("Number", SensorNumber[i]);
        	el.put("Name", SensorName[i]);
        	// The state column shows the text from Dictionary.SensorStateToString, while
        	// CablesAdapter picks the row colour from the raw number.
        	el.put("State", Dictionary.SensorStateToString(SensorState[i]));
        	Sensors.add(el);
        }
        
		ListView sensorList = (ListView)findViewById(R.id.SensosListView);
		String[] from = { "Number", "Name", "State" };
		int[] to = { R.id.eliOne, R.id.eliTwo, R.id.eliThree  };


		
		SimpleAdapter adapter = new CablesAdapter(this, Sensors, R.layout.cables_list_item, from, to);
		sensorList.setAdapter(adapter);
		
		// The handler is created before binding, so callbacks registered in onServiceConnected
		// have somewhere to post.
		this.CreateHandler();
		this.BindToService();
    }
    
    @Override
	public void onBackPressed() {
		// Back is ignored while the crew is on an alarm.
		if ( MainMapActivity.SelectedStatus != MainMapActivity.STATUS_ON_ALARM)
        {
			super.onBackPressed();
        }
    }

    protected void CreateHandler() 
	{
		// Created on the main thread in onCreate, so the messages it handles run there and may
		// touch views.
		handler = new Handler() 
		{
			public void handleMessage(android.os.Message msg) 
			{
				try
				{
					switch (msg.what) 
					{
						case HE_STATE:
							SetConnectionState(msg.arg1, (String)msg.obj);
															
							break;
														
						case HE_EVENT:
							
							MirageEvent e = (MirageEvent)msg.obj;
							
							// On an alarm or on an object the second branch runs, which marks the
							// event handled. The first branch only reacts to type 2, subtype 29.
							if (MainMapActivity.SelectedStatus != MainMapActivity.STATUS_ON_ALARM &&
									MainMapActivity.SelectedStatus != MainMapActivity.STATUS_ON_OBJECT) 
							{
								if ((e.EventType == 2) && (e.EventSubType == 29))
								{	
									Intent intent = new Intent(getParent(), MainMapActivity.class);
							        getParent().startActivity(intent);
								}
							}
							else
							{
								Service.SetHandled(0);
								if ((e.EventType == 2) && (e.EventSubType == 45)) //отмена вызова назад
								{
									SendEvent(ObjectID, (byte)27, "Вызов отменен оператором");
									// The status is reset before the map activity opens, so it is
									// free on arrival.
									MainMapActivity.SelectedStatus = MainMapActivity.STATUS_FREE;
									Intent intent = new Intent(getParent(), MainMapActivity.class);
							        getParent().startActivity(intent);
								}
							} 
							
							break;
					}
				}
				catch(Exception e1) { }
			};
		};
	}
    
	/**
	 * Does nothing when the service is not bound, so the event is dropped rather than queued.
	 */
	public void SendEvent (long Object_ID, byte EvType, String Message)
	{		
		
		if (bound)
		{			
			Service.SendEventAsync(Object_ID, EvType, Message);								
		}
	}
	
	public class CablesAdapter extends SimpleAdapter {

		Context ctx;
		
		public CablesAdapter(Context c, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(c, data, resource, from, to);
			
			ctx = c;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass fills the three text views from the maps; this override only sets the
			// image and colours.
			View row = super.getView(position, convertView, parent);
			
			// set image based on sensor state
	        ImageView CableImage = (ImageView)row.findViewById(R.id.CableStateImage);			
	        
	        TextView eliOne = (TextView)row.findViewById(R.id.eliOne);			
	        TextView eliTwo = (TextView)row.findViewById(R.id.eliTwo);			
	        TextView eliThree = (TextView)row.findViewById(R.id.eliThree);

	        // Danger covers states 4-7, 10-13, 17, 20-21, 27-31 and 34. For example, state 5 gives
	        // a red row with white text, and state 8 gives a white row with grey text.
	        boolean Danger =
					(SensorState[position] >= 4 && SensorState[position] <= 7) ||
							(SensorState[position] >= 10 && SensorState[position] <= 13) || 
							(SensorState[position] == 17) || (SensorState[position] == 34) ||
							(SensorState[position] >= 20 && SensorState[position] <= 21) ||
							(SensorState[position] >= 27 && SensorState[position] <= 31);
			        	
		    // Both branches set the image, background and all three text colours, because a
		    // recycled convertView may still carry the other branch's look.
		    if (Danger)
		    {
				CableImage.setImageResource(R.drawable.ic_alarm_state);
		    	row.setBackgroundColor(0xFFD90000);				
		    	eliOne.setTextColor(0xFFFFFFFF);
		    	eliTwo.setTextColor(0xFFFFFFFF);
		    	eliThree.setTextColor(0xFFFFFFFF);
		    }
		    else
		    {
		    	CableImage.setImageResource(R.drawable.ic_normal_state);
		    	row.setBackgroundColor(0xFFFFFFFF);				
		    	eliOne.setTextColor(0xFF666666);
		    	eliTwo.setTextColor(0xFF666666);
		    	eliThree.setTextColor(0xFF666666);
		    }                  
	        return row;
		}
	}
	
	TextView ConnectionStateTxt;
	ImageView Image;
	ProgressBar Progress;
	
	/**
	 * Only the three connection states change the views. Any other value only updates
	 * CurrentState.
	 */
	public void SetConnectionState(int state, String text)
	{
		try
		{
			CurrentState = state;
			switch(state)
			{
				case MirageService.STATE_DISCONNECTED:
					Progress.setVisibility(View.GONE);
					Image.setVisibility(View.VISIBLE);
					Image.setImageResource(R.drawable.ic_connectionstate_disconnected);
					ConnectionStateTxt.setText(text);
				break;
					
				case MirageService.STATE_CONNECTING:
					Progress.setVisibility(View.VISIBLE);
					Image.setVisibility(View.GONE);
					ConnectionStateTxt.setText(text);
				break;
				
				case MirageService.STATE_CONNECTED:
					Progress.setVisibility(View.GONE);
					Image.setVisibility(View.VISIBLE);
					Image.setImageResource(R.drawable.ic_connectionstate_connected);
					ConnectionStateTxt.setText(text);
				break;		
			}
		}
		catch(Exception e)
		{
			
		}
		
	}	
	
	protected void BindToService()
	{
		intent = new Intent(this, MirageService.class);

        sConn = new ServiceConnection() 
	    {
	            // Shows the service's current state first, then registers as listener so later
	            // changes arrive through onStateChanged.
	            public void onServiceConnected(ComponentName name, IBinder binder) 
	            {
	            	Service = ((MirageService.ListenerBinder)binder).getService();
	    			bound = true;
	    			SetConnectionState(Service.State, Service.StateText);
	    			Service.SetListener(CablesActivity.this);                    
	            }

	            public void onServiceDisconnected(ComponentName name) 
	            {            	            	
	            	bound = false;	            
	            }
	        };			    
	    
	    // Starts the service before binding with flags 0, which does not create it. Both calls use
	    // the parent's context, matching the unbind in onDestroy.
	    getParent().startService(intent);		
		
	    if (!getParent().bindService(intent, sConn,  0))
	    {    	
	    	Log.d("---", "Something is wrong");            	    	
	    }
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();	
		
	}
	
	@Override
	protected void onResume()
	{		
		super.onResume();
		// Re-reads the state on return to the foreground. Before the first connection, bound is
		// false and the header is left as it is.
		if (bound)
		{
			SetConnectionState(Service.State, Service.StateText);
		}
	}	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();		
		
		if (sConn != null)
		{
			getParent().unbindService(sConn);
		}
	}
	@Override
	public void onStateChanged(int state, String text) 
	{             	
    	// Hands the state to the handler, with arg1 carrying the state and obj the text, so the
    	// views change only in handleMessage.
    	Message msg = handler.obtainMessage(HE_STATE, state, 0, text);
    	handler.sendMessage(msg);					
	}
	@Override
	public void onEvent(MirageEvent e) 
	{   
		// The same hand-off for events, with the MirageEvent carried in obj.
		Message msg = handler.obtainMessage(HE_EVENT, 0, 0,  e);
    	handler.sendMessage(msg);																										
	}
	/**
	 * Status changes are ignored by this screen.
	 */
	@Override
	public void onGbrStatusChanged(int gbrStatus) 
	{
				
	}
	
}
