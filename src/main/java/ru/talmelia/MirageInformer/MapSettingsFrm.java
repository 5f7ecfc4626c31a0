/*
 * A settings panel for the map's night mode. Init copies the fields (mode, start hour, end hour)
 * into the checkboxes and editors, and it can run only after onCreateView has bound the views. The
 * three night-mode checkboxes act as one choice: each change sets MapNightMode and then calls
 * Init, which checks only the matching box. OK parses the hour editors into the fields and calls
 * OnOK on the owner activity, Cancel calls OnCancel, and Set Default restores the defaults in the
 * fields and views without telling the owner.
 */
package ru.talmelia.MirageInformer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class MapSettingsFrm extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The owner activity must implement this interface for the buttons to work.
     */
    public interface OnMapSettingsListener{
        void OnOK();
        void OnCancel();
    }

    //Режим ночной обстановки: 0 - выключен, 1 - включен, 2 - автоматически
    int SourceType = 1;
    int MapNightMode = 0;
    /**
     * Default hours, restored by SetDefaultBtn.
     */
    int MapNightModeStartTime = 22;
    int MapNightModeEndTime = 8;

    CheckBox UseCacheChk;
    CheckBox UseConnectionChk;
    CheckBox UseBothChk;

    CheckBox NightModeIsOff;
    CheckBox NightModeIsOn;
    CheckBox NightModeIsAuto;

    Button SetDefaultBtn;
    Button OKBtn;
    Button CancelBtn;

    EditText StartNightModeEdt;
    EditText EndNightModeEdt;

    LinearLayout Item4;
    LinearLayout Item5;

    OnMapSettingsListener Owner;

    /**
     * True while Init runs, so its own setChecked calls do not re-enter onCheckedChanged, which
     * would call Init again.
     */
    boolean DontReact = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //Проверяем, поддерживает ли владелец интерфейс OnMapSettingsListener
        try {
            // If the activity does not implement the interface, the cast fails, the error is
            // caught, and Owner stays null.
            Owner = (OnMapSettingsListener) activity;
        } catch (Exception ex){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewMain = inflater.inflate(R.layout.map_settings_frm, container, false);

        SetDefaultBtn = (Button)viewMain.findViewById(R.id.SetDefaultBtn);
        CancelBtn = (Button)viewMain.findViewById(R.id.CancelBtn);
        OKBtn = (Button)viewMain.findViewById(R.id.OKBtn);

        SetDefaultBtn.setOnClickListener(this);
        CancelBtn.setOnClickListener(this);
        OKBtn.setOnClickListener(this);

        NightModeIsOff = (CheckBox)viewMain.findViewById(R.id.NightModeIsOff);
        NightModeIsOn = (CheckBox)viewMain.findViewById(R.id.NightModeIsOn);
        NightModeIsAuto = (CheckBox)viewMain.findViewById(R.id.NightModeIsAuto);

        NightModeIsOff.setOnCheckedChangeListener(this);
        NightModeIsOn.setOnCheckedChangeListener(this);
        NightModeIsAuto.setOnCheckedChangeListener(this);

        StartNightModeEdt = (EditText) viewMain.findViewById(R.id.StartNightModeEdt);
        EndNightModeEdt = (EditText) viewMain.findViewById(R.id.EndNightModeEdt);
        Item4 = (LinearLayout) viewMain.findViewById(R.id.Item4);
        Item5 = (LinearLayout) viewMain.findViewById(R.id.Item5);

        return viewMain;
    }

    public void Init(){
        // Guards against the checkbox listener until the end of this method.
        DontReact = true;

        //Заполняем начальной время
        if (StartNightModeEdt != null){
            // An hour of 0 leaves the editor's text as it is.
            if (MapNightModeStartTime != 0){
                StartNightModeEdt.setText(Integer.toString(MapNightModeStartTime));
            }
            // The editor shows at most 23. For example, a start hour clamped to 24 by OK is shown
            // as "23", while the field itself keeps 24.
            if (MapNightModeStartTime > 23){
                StartNightModeEdt.setText("23");
            }
        }

        //Заполняем конечное время
        if (EndNightModeEdt != null){
            if (MapNightModeEndTime != 0){
                EndNightModeEdt.setText(Integer.toString(MapNightModeEndTime));
            }
            if (MapNightModeEndTime > 23){
                EndNightModeEdt.setText("23");
            }
        }

        //Определяем режим показа ночной обстановки
        NightModeIsOff.setChecked(false);
        NightModeIsOn.setChecked(false);
        NightModeIsAuto.setChecked(false);
        try {
            // The hour rows Item4 and Item5 are visible only in the automatic mode 2. Any other
            // value leaves every box unchecked and the rows unchanged.
            switch (MapNightMode) {
                case 2:
                    NightModeIsAuto.setChecked(true);
                    Item4.setVisibility(View.VISIBLE);
                    Item5.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    NightModeIsOff.setChecked(true);
                    Item4.setVisibility(View.GONE);
                    Item5.setVisibility(View.GONE);
                    break;
                case 1:
                    NightModeIsOn.setChecked(true);
                    Item4.setVisibility(View.GONE);
                    Item5.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception ex){
            Log.d("---","");
        }

        DontReact = false;
    }

    //Методы по скрытию клавиатуры при нажатии кнопок
    public void hideKeyboard() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        switch (v.getId()){
            case R.id.CancelBtn:
                Owner.OnCancel();
                break;
            case R.id.OKBtn:
                //Забираем время старта из редактора
                if (StartNightModeEdt != null){
                    // Empty text counts as hour 0.
                    if (StartNightModeEdt.getText().toString().equals("")){
                        MapNightModeStartTime = 0;
                    } else {
                        MapNightModeStartTime = Integer.parseInt(StartNightModeEdt.getText().toString());
                    }
                    // Start hours above 24 are clamped to 24. For example, "30" becomes 24.
                    if (MapNightModeStartTime > 24){
                        MapNightModeStartTime = 24;
                    }
                }
                if (EndNightModeEdt != null){
                    if (EndNightModeEdt.getText().toString().equals("")){
                        MapNightModeEndTime = 0;
                    } else {
                        MapNightModeEndTime = Integer.parseInt(EndNightModeEdt.getText().toString());
                    }
                    // End hours above 24 fall back to the default of 8 instead. For example, "30"
                    // becomes 8.
                    if (MapNightModeEndTime > 24){
                        MapNightModeEndTime = 8;
                    }
                }

                // Called after the fields are updated, so the owner sees the new hours.
                // MapNightMode was already set by the checkboxes.
                Owner.OnOK();
                break;
            case R.id.SetDefaultBtn:
                // Only the fields and views are reset. The owner learns of the change only on a
                // later OK.
                SourceType = 1;
                MapNightMode = 0;
                MapNightModeStartTime = 22;
                MapNightModeEndTime = 8;

                Init();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (DontReact){
            return;
        }
        // Any change, unchecking included, selects that box's mode. For example, unchecking "on"
        // sets mode 1 again, and Init then checks it again, so one box always stays checked.
        switch (buttonView.getId()){
            case R.id.NightModeIsAuto:
                MapNightMode = 2;
                break;
            case R.id.NightModeIsOff:
                MapNightMode = 0;
                break;
            case R.id.NightModeIsOn:
                MapNightMode = 1;
                break;
        }

        Init();
    }
}
