/*
 * Shows the service's debug lines in a scrolling list. onCreate sets up an empty RecyclerView and
 * starts and binds MirageService, and once the binding connects, updateAdapter fills the list from
 * MirageService.debugList. Tapping a row shows a toast with its text and position.
 */
package ru.talmelia.MirageInformer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ActivityDebug extends AppCompatActivity implements MyRecyclerViewAdapter.ItemClickListener
{
	MirageService Service;
	boolean bound = false;

	Intent intent;
	ServiceConnection sConn;

	RecyclerView debugList;
	List<String> debugData;
	MyRecyclerViewAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_activity);
		 debugData = new ArrayList<String>();

		 debugList = (RecyclerView) findViewById(R.id.debugList);
		debugList.setHasFixedSize(true);

		LinearLayoutManager llmDebug = new LinearLayoutManager(this);
		debugList.setLayoutManager(llmDebug);

		this.BindToService();
	}

	/**
	 * Called only from onServiceConnected, so the list stays empty until the service is bound.
	 * Each call points debugData at the static MirageService.debugList and builds a new adapter
	 * over it.
	 */
	public void updateAdapter(){
		this.debugData = MirageService.debugList;
		adapter = new MyRecyclerViewAdapter(this, debugData);

		adapter.setClickListener(this);
		debugList.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void BindToService()
	{
		intent = new Intent(this, MirageService.class);

        sConn = new ServiceConnection() {


            public void onServiceConnected(ComponentName name, IBinder binder) {
                Service = ((MirageService.ListenerBinder) binder).getService();
				bound = true;
				updateAdapter();
			}

			public void onServiceDisconnected(ComponentName name) {
				bound = false;
			}
		};

		// bindService below passes flags 0, not BIND_AUTO_CREATE, so binding does not create the
		// service by itself; starting it here first lets onServiceConnected fire.
		startService(intent);

		if (!bindService(intent, sConn, 0))
		{
			Log.d("---", "Something is wrong");
		}
	}

	@Override
	protected void onStart() {
		Log.d("---", "Messages Start");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d("---", "Messages Resume");
		super.onResume();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// BindToService runs in every onCreate, so sConn is set here and this unbinds the
		// connection made there.
		if (sConn != null)
		{
			unbindService(sConn);
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		Toast.makeText(this, "You clicked " + adapter.getItem(position) + " on row number " + position, Toast.LENGTH_SHORT).show();
	}
}
