/*
 * Fragment for editing sound options: sound on or off, repeat, the sound file label and, in the
 * alarm layout, an alarm count. The public fields carry the values both ways. The owner sets them
 * and AlarmFrm before the view is created, then calls Init to copy them into the widgets. OK
 * copies the widgets back into the fields, capping the count at 240, and calls the owner's OnOK.
 * Browse and Cancel are passed to the owner untouched.
 */
package ru.talmelia.MirageInformer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SoundSettingsFrm extends Fragment implements OnClickListener{
	    /**
	     * Callbacks the host activity implements to learn about OK, Cancel and the file browse
	     * request.
	     */
	    public interface OnSoundSettingsListener
	    {
	        public void OnOK();
	        public void OnCancel();
	        public void BrowseFile();
	    }
   	   /**
   	    * Stays null when the inflated layout has no AlarmCountEdt, and every use checks for that.
   	    */
   	   public EditText AlarmCountEdt;
       public CheckBox UseSoundChk;
       public CheckBox RepeatSoundChk;
       public TextView SoundFileEdt;
       public Button BrowseFileBtn;
       public Button OKBtn;
       public Button CancelBtn;
       public Button SetDefaultBtn;
       public boolean UseSound = false;
       public boolean RepeatSound = false;
       public String SoundFile = "Звук по умолчанию";
       public String SoundFilePath = "";
       /**
        * 0 stands for an empty count field, because OK stores 0 when the field is blank.
        */
       public int AlarmCount = 5;
       /**
        * Chooses the alarm layout in onCreateView, so it must be set before the view is created.
        */
       public boolean AlarmFrm = false;
       
       /**
        * Host activity as listener; it stays null when the host does not implement the interface.
        */
       OnSoundSettingsListener Owner;
       
        // container Activity must implement this interface
 	    @Override
 	    public void onAttach(Activity activity) {
 	        super.onAttach(activity);
 	        try {
 	            // A host without the interface makes this cast throw ClassCastException, which is
 	            // swallowed.
 	            Owner = (OnSoundSettingsListener) activity;
 	        } catch (Exception e) {
 	        }
 	    }
 	    
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 	        Bundle savedInstanceState) {
 		View v;
 		if(AlarmFrm)
 			v = inflater.inflate(R.layout.alarm_sound_settings, container, false);
 		else
 			v = inflater.inflate(R.layout.sound_settings_frm, container, false);
 		try
 		{
 			// findViewById returns null for an id missing from the layout, and casting null does
 			// not throw, so the field just stays null.
 			AlarmCountEdt = (EditText)v.findViewById(R.id.AlarmCountEdt);
 		}
 		catch(Exception ex)
 		{}
 		UseSoundChk = (CheckBox)v.findViewById(R.id.UseSoundChk);
 		RepeatSoundChk = (CheckBox)v.findViewById(R.id.RepeatSoundChk);
 		SoundFileEdt = (TextView)v.findViewById(R.id.SoubdFileEdt);
 		BrowseFileBtn = (Button)v.findViewById(R.id.BrowseFileBtn);
 		SetDefaultBtn = (Button)v.findViewById(R.id.SetDefaultBtn);
 		OKBtn = (Button)v.findViewById(R.id.OkBtn);
 		CancelBtn = (Button)v.findViewById(R.id.CancelBtn);
 		
 		// Only the buttons get listeners; the checkboxes are read when OK is pressed.
 		BrowseFileBtn.setOnClickListener(this);
 		SetDefaultBtn.setOnClickListener(this);
 		OKBtn.setOnClickListener(this);
 		CancelBtn.setOnClickListener(this);
 		return v;
 	}
 	    /**
 	     * Copies the public fields into the widgets, so it must be called after onCreateView.
 	     */
 	    public void Init()
 	    {
 	    	if(AlarmCountEdt != null)
 	    	{
 	    		// A count of 0 leaves the field's text unchanged, and a count above 240 is shown
 	    		// as 240, e.g. 300 displays "240" while the field keeps 300 until OK.
 	    		if(AlarmCount != 0)
 	    			AlarmCountEdt.setText(Integer.toString(AlarmCount));
 	    		if(AlarmCount > 240)
 	    			AlarmCountEdt.setText("240");
 	    	}
 	    	UseSoundChk.setChecked(UseSound);
	        RepeatSoundChk.setChecked(RepeatSound);
	        SoundFileEdt.setText(SoundFile);
	        // The file label is disabled so the user cannot type in it; only code changes its
	        // text.
	        SoundFileEdt.setEnabled(false);
 	    }
 	    /**
 	     * Hides the soft keyboard tied to the focused view and does nothing when no view has
 	     * focus.
 	     */
 	    public void hideKeyboard() { 	       
 	       View view = getActivity().getCurrentFocus();
 	       if (view != null) { 	           
 	    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);    
 	    	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);   
 	    	  } 	    
 	    }
 	    
 	    @Override
 		public void onClick(View v) {
 			hideKeyboard();
 			switch (v.getId()) {
 				case R.id.SetDefaultBtn:
 					// Restores the defaults in the widgets only: default sound, sound on, repeat
 					// on only in the alarm form, count 5. The fields change only if OK follows.
 					SoundFileEdt.setText("Звук по умолчанию");
 					UseSoundChk.setChecked(true);
 					if(AlarmFrm)
 						RepeatSoundChk.setChecked(true);
 					else
 						RepeatSoundChk.setChecked(false);
 					if(AlarmCountEdt != null)
 	 	    			AlarmCountEdt.setText("5");
 					break;
 				case R.id.OkBtn:
	        	{
	        		UseSound = UseSoundChk.isChecked();
	        		RepeatSound = RepeatSoundChk.isChecked();
    				SoundFile = SoundFileEdt.getText().toString();
    				if(AlarmCountEdt != null)
    				{
	    				// A blank field stores 0, and values above 240 are capped, e.g. "500"
	    				// becomes 240.
	    				if(AlarmCountEdt.getText().toString().equals(""))
	    					AlarmCount = 0;
	    				else
	    					AlarmCount = Integer.parseInt(AlarmCountEdt.getText().toString());
	    				if(AlarmCount > 240)
	    					AlarmCount = 240;
    				}
    				// Called after the fields are updated, so the owner reads the new values here.
    				Owner.OnOK();	        	
	        	}
	        	break;
 				case R.id.BrowseFileBtn:
 					Owner.BrowseFile();
 					break;
 				case R.id.CancelBtn:
 					Owner.OnCancel();
 					break;
 				}
	}

}
