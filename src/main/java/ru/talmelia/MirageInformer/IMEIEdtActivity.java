/*
 * Lets the user view, edit or fetch a device IMEI and hand it back to the calling activity.
 * onCreate puts the caller's "IMEI" extra into the edit field. onClick either finishes with a
 * result for OK or Cancel, or reads the device id into the field. Reading the device id needs the
 * READ_PHONE_STATE permission; if it is missing, onClick requests it with code 2 and
 * onRequestPermissionsResult handles the user's answer.
 */
package ru.talmelia.MirageInformer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class IMEIEdtActivity extends Activity implements View.OnClickListener {

    public EditText IMEIEdt;
    public Button OKBtn;
    public Button GetImeiBtn;
    public Button CancelBtn;
    /**
     * Holds the caller's value at first, then whatever was last read from the device or taken from
     * the field on OK.
     */
    public String IMEI;

    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.imei_edt_activity);

        IMEIEdt = findViewById(R.id.IMEIEdt);
        OKBtn = findViewById(R.id.OKBtn);
        GetImeiBtn = findViewById(R.id.GetImeiBtn);
        CancelBtn = findViewById(R.id.CancelBtn);

        OKBtn.setOnClickListener(this);
        GetImeiBtn.setOnClickListener(this);
        CancelBtn.setOnClickListener(this);

        Intent intent = getIntent();
        // If the caller sent no "IMEI" extra, getStringExtra gives null here.
        IMEI = intent.getStringExtra("IMEI");
        IMEIEdt.setText(IMEI);

        setTitle("IMEI");


    }



    public void onClick(View v)
    {

        switch (v.getId()) {
            case R.id.OKBtn:
                IMEI = IMEIEdt.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("IMEI", IMEI);
                // The caller tells the buttons apart by result code: RESULT_CANCELED for OK, which
                // carries the edited IMEI as typed (possibly empty), and RESULT_FIRST_USER for
                // Cancel, which carries no data.
                setResult(RESULT_CANCELED,intent);
                finish();
                break;

            case R.id.CancelBtn:
                setResult(RESULT_FIRST_USER,null);
                finish();
                break;

            case R.id.GetImeiBtn:

                // Without READ_PHONE_STATE the field is left alone and the permission is requested
                // with code 2. The answer arrives later in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // On Android 10 (Q) and later the device id is not read at all, so the field
                    // keeps its current text even when the permission is granted.
                    if (Build.VERSION.SDK_INT< Build.VERSION_CODES.Q) {
                        IMEI = telephonyManager.getDeviceId();
                        IMEIEdt.setText(IMEI);
                    }
                }
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches the request code 2 passed to requestPermissions in onClick; any other code
            // falls through and is ignored.
            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.
                            TELEPHONY_SERVICE);

                } else {
                    // A denied or cancelled request shows a short toast saying the IMEI permission
                    // was not obtained, and the field stays unchanged.
                    Toast.makeText(IMEIEdtActivity.this, "Разрешение на запрос и использование IMEI не получено", Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }
}
