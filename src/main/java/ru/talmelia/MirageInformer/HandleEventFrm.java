/*
 * Action panel for a selected event with four buttons, each forwarded one-to-one to a callback on
 * the host activity: handle, delete, card and exit. The fragment holds no event state, so what
 * each action does is decided entirely by the activity that implements OnHandleEventListener,
 * obtained in onAttach.
 */
package ru.talmelia.MirageInformer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

@SuppressLint("ValidFragment")
public class HandleEventFrm extends Fragment implements OnClickListener
{

    Button HandleBtn;
    Button DeleteBtn;
    Button CardBtn;
    Button ExitBtn;

    OnHandleEventListener Owner;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the failed cast is caught and
            // ignored and Owner stays null.
            Owner = (HandleEventFrm.OnHandleEventListener)activity;
        }
        catch(Exception e)
        {}
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.handle_event_frm, container, false);
        HandleBtn = layout.findViewById(R.id.HandleBtn);
        DeleteBtn = layout.findViewById(R.id.DeleteBtn);
        CardBtn = layout.findViewById(R.id.CardBtn);
        ExitBtn = layout.findViewById(R.id.ExitBtn);
        HandleBtn.setOnClickListener(this);
        DeleteBtn.setOnClickListener(this);
        CardBtn.setOnClickListener(this);
        ExitBtn.setOnClickListener(this);

        return layout;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.HandleBtn:
                Owner.OnHandle();
                break;
            case R.id.DeleteBtn:
                Owner.OnDelete();
                break;
            case R.id.CardBtn:
                Owner.OnCard();
                break;
            case R.id.ExitBtn:
                Owner.OnExit();
                break;
        }
    }
    /**
     * Each callback is a bare notification with no arguments, so the activity has to track for
     * itself which event the panel refers to.
     */
    public interface OnHandleEventListener
    {
        public void OnHandle();
        public void OnDelete();
        public void OnCard();
        public void OnExit();
    }
}
