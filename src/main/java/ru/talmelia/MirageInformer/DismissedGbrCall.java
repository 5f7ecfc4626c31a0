/*
 * Shows a dismissal message with an OK button, and pressing OK hides the fragment's view. The
 * message text is set through setText once the layout has been inflated. Hiding sets the view to
 * GONE rather than removing the fragment, so the host can fill the same instance with new text and
 * show it again.
 */
package ru.talmelia.MirageInformer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class DismissedGbrCall extends Fragment implements OnClickListener
{
    Button OkBtn;
    TextView Comment;

    @SuppressLint("MissingInflatedId")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dismissed_gbr_call_frm, container, false);
        Comment = layout.findViewById(R.id.textView2);
        OkBtn = layout.findViewById(R.id.OkBtn);
        OkBtn.setOnClickListener(this);
        return layout;
    }
    /**
     * Works only after onCreateView, because Comment is assigned there and is null before it.
     */
    public void setText(String AText)
    {
        Comment.setText(AText);
    }
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.OkBtn:
                // The fragment is looked up by its container id in the activity's manager, so OK
                // hides whichever instance sits at R.id.DismissedGbrCall.
                DismissedGbrCall dg = (DismissedGbrCall)getActivity().getSupportFragmentManager().findFragmentById(R.id.DismissedGbrCall); // поиск фрагмента
                View fv = dg.getView(); // выделение у фрагмента View
                fv.setVisibility(View.GONE); // скрытие объекта View
                break;
        }
    }
}
