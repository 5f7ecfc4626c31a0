/*
 * Fragment with reconnect and exit buttons that forwards each tap to its host activity through
 * OnConnectFailedListener. onAttach stores the host as Owner, and onCreateView inflates the layout
 * and wires both buttons. AdjustSizes can then shrink tagged views and the two texts on screens
 * under 7 inches.
 */
package ru.talmelia.MirageInformer;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ConnectFailed extends Fragment implements View.OnClickListener
{     
    Button ReconnectBtn;
    Button ExitBtn;
    TextView TextView1;
    TextView TextView2;
    double screenInches;
        
    public static interface OnConnectFailedListener
    {
        public void OnConnect();
        public void OnExit();
    }
    
    public ConnectFailed()
    {
        super();
    }
    
    OnConnectFailedListener Owner;
    
    @Override
    public void onAttach(Activity activity) 
    {
    	super.onAttach(activity);	
    	
    	try
    	{
    		// If the host does not implement the interface, the cast fails here and Owner stays
    		// null.
    		Owner = (OnConnectFailedListener)activity;
    	}
    	catch(Exception e)
    	{
    		
    	}
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
        
        View v = inflater.inflate(R.layout.connection_failed, container, false);
        ReconnectBtn = (Button)v.findViewById(R.id.ConnectBtn);
        ExitBtn = (Button)v.findViewById(R.id.ExitBtn);
                
        TextView1 = (TextView)v.findViewById(R.id.textView1);
        TextView2 = (TextView)v.findViewById(R.id.textView2);
        
        ReconnectBtn.setOnClickListener(this);
        ExitBtn.setOnClickListener(this);
        
        return v;
    }
            
	/**
	 * Walks the tree depth-first: only views with a tag are scaled, but every child ViewGroup is
	 * searched, tagged or not.
	 */
	public void ScaleItems(ViewGroup root, float Scale)
	{
		for (int i = 0; i < root.getChildCount(); ++i) 
		{
			View child = root.getChildAt(i);
			if (child.getTag() != null)
			{
				child.setScaleX(Scale);
				child.setScaleY(Scale);
			}
			
			if (child instanceof ViewGroup )
			{
				this.ScaleItems((ViewGroup)child, Scale);
			}
		}
	}
    
    public void AdjustSizes(ViewGroup root)
    {
    	try
       	{
       		Display display = ((Activity)Owner).getWindowManager().getDefaultDisplay();
       		DisplayMetrics dm = new DisplayMetrics();
       		display.getMetrics(dm);
       		
       		// Works out the diagonal in inches from pixels over dpi. For 1080 x 2340 px at 440
       		// dpi, sides of 2.45 and 5.32 inches give about 5.86, which is under 7.
       		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
       		double y = Math.pow(dm.heightPixels/dm.ydpi,2);
       		
       		screenInches = Math.sqrt(x+y);
       		              		
       		Log.d("debug", "Screen inches : " + screenInches);
       	}
       	catch(Exception e)
       	{
       		
       	}
	
       	// If reading the metrics throws, screenInches keeps its earlier value, 0 on a first call,
       	// and this branch runs.
       	if (screenInches < 7)
       	{
       		ScaleItems(root, (float)0.7);
       		
           	// Uses TextView1 and TextView2, so onCreateView must have run before this method.
           	TextView1.setTextAppearance((Activity)Owner, android.R.style.TextAppearance_Medium);
       		TextView2.setTextAppearance((Activity)Owner, android.R.style.TextAppearance_Medium);		
       	}

    }
    
	@Override
	public void onClick(View v) 
	{
		// Each button calls the matching Owner method; other ids do nothing.
		switch(v.getId())
		{
			case R.id.ConnectBtn:
				Owner.OnConnect();
			break;

			case R.id.ExitBtn:
				Owner.OnExit();
			break;			
		}
		
		
	}
}
