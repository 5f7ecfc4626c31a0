/*
 * A fragment that shows one alarm's object name, address and comment, and passes the Confirm and
 * Cancel presses back to the hosting activity through OnNewAlarmEventListener. onAttach takes the
 * activity as the listener, onCreateView binds the text views and buttons, and setText fills them,
 * so setText only works once the view has been created.
 */
package ru.talmelia.MirageInformer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class NewAlarmEvent extends Fragment implements View.OnClickListener {

    OnNewAlarmEventListener Owner;

    Button ConfirmBtn;
    Button CancelBtn;
    TextView TextView1;

    TextView ObjectNameTextView;
    TextView ObjectAddressTextView;
    TextView CommentTextView;

    public interface OnNewAlarmEventListener{
        void OnReversal();
        void OnConfirm();
    }

    /**
     * If the activity does not implement OnNewAlarmEventListener, the cast exception is swallowed
     * and Owner stays null.
     */
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try {
            Owner = (NewAlarmEvent.OnNewAlarmEventListener)activity;

        }catch (Exception ex){
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ret = inflater.inflate(R.layout.new_alarm_event_frm, container, false);

        ConfirmBtn = (Button) ret.findViewById(R.id.ConfirmBtn);
        CancelBtn = (Button) ret.findViewById(R.id.CancelBtn);
        TextView1 = (TextView) ret.findViewById(R.id.textView1);
        ObjectNameTextView = (TextView) ret.findViewById(R.id.textView2);
        ObjectAddressTextView = (TextView) ret.findViewById(R.id.textView3);
        CommentTextView = (TextView) ret.findViewById(R.id.textView4);

        ConfirmBtn.setOnClickListener(this);
        CancelBtn.setOnClickListener(this);

        return ret;
    }

    /**
     * Both strings must be non-null, because equals is called on them. An empty address or comment
     * hides its row.
     */
    public  void setText(String objectName, String addressName, String commentName)
    {
        // Visibility is restored first because an earlier call may have hidden a row. Without
        // this, a row hidden for one alarm would stay hidden for the next.
        resetTextViewsState();

        ObjectNameTextView.setText("Объект: " + objectName);

        if (addressName.equals(""))
            ObjectAddressTextView.setVisibility(View.GONE);
        else
            ObjectAddressTextView.setText("Адрес: " + addressName);

        if (commentName.equals(""))
            CommentTextView.setVisibility(View.GONE);
        else
            CommentTextView.setText("Комментарий: " + commentName);
    }

    public void resetTextViewsState()
    {
        ObjectAddressTextView.setVisibility(View.VISIBLE);
        CommentTextView.setVisibility(View.VISIBLE);
    }


    /**
     * The button id picks the callback: Cancel goes to OnReversal and Confirm goes to OnConfirm.
     * Clicks from any other view id are ignored.
     */
    @Override
    public void onClick(View v) {
        // Ещё один способ узнать, какая кнопка нажата.

        switch (v.getId()) {

            case R.id.CancelBtn:
                Owner.OnReversal();
                break;
            case R.id.ConfirmBtn:
                Owner.OnConfirm();
                break;

        }
    }
}
