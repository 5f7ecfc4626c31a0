/*
 * Edits two GPS settings, an on/off flag and a period, held in public fields. The host sets UseGPS
 * and GPSPeriod, then calls Init after the view exists to show them. After OnOK the host reads the
 * fields back, while Cancel reports through OnCancel without reading the view. Every button press
 * first hides the soft keyboard.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class GPSSettingsFrm extends Fragment implements OnClickListener
{
    public boolean UseGPS=false;
    public long GPSPeriod=10;
    public CheckBox UseGPSChk;
    public EditText GPSPeriodEdt;
    public Button OKBtn;
    public Button CancelBtn;
    OnGPSSettingsListener Owner;
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Owner stays null if the activity does not implement OnGPSSettingsListener, because
            // the failed cast is caught and ignored.
            Owner = (OnGPSSettingsListener)activity;
        }
        catch (Exception e)
        {
        }
    }
    // Создание view, загрузка интерфейса и настройка листенеров
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.gps_settings_frm, container, false);
        UseGPSChk = layout.findViewById(R.id.SendGPSChk);
        GPSPeriodEdt = layout.findViewById(R.id.PeriodEdt);
        OKBtn = layout.findViewById(R.id.OkBtn);
        CancelBtn = layout.findViewById(R.id.CancelBtn);
        OKBtn.setOnClickListener(this);
        CancelBtn.setOnClickListener(this);
        return layout;
    }
    /**
     * Requires onCreateView to have run, since it writes into the views found there.
     */
    public void Init()
    {
        UseGPSChk.setChecked(UseGPS);
        GPSPeriodEdt.setText(Long.toString(GPSPeriod));
    }
    public void hideKeyboard()
    {
        View view = getActivity().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    // Обработка нажатий на кнопки интерфейса
    public void onClick(View v)
    {
        hideKeyboard();
        switch(v.getId())
        {
            case R.id.OkBtn:
                // UseGPS is updated before the period is parsed, so a rejected period still leaves
                // the new checkbox value in the field. Example: "15" parses to 15, while empty
                // text or "abc" throws, shows a toast and returns without OnOK, keeping the old
                // GPSPeriod.
                UseGPS=UseGPSChk.isChecked();
                try
                {
                    GPSPeriod=Long.valueOf(GPSPeriodEdt.getText().toString());
                }
                catch(Exception ex)
                {
                    Toast.makeText(getActivity(), "Не верный формат периода", Toast.LENGTH_LONG).show();
                    return;
                }
                Owner.OnOK();
                break;
            case R.id.CancelBtn:
                Owner.OnCancel();
                break;
        }
    }

    public interface OnGPSSettingsListener
    {
        public void OnCancel();
        public void OnOK();
    }
}
