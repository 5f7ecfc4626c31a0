/*
 * Lets the user choose which of six event-list columns are shown and in what order. Column state
 * lives in three parallel arrays indexed by display position. The host fills these arrays and
 * calls Init after onCreateView to copy them into the six rows, then reads them back after OnOK.
 * Toggling a checkbox writes straight into the flags through onCheckedChanged, and dropping one
 * row on another moves that column and redraws the rows through Init.
 */
package ru.talmelia.MirageInformer;

import android.app.Activity;
import android.content.ClipData;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class EventSettingsFrm extends Fragment  implements OnClickListener, OnCheckedChangeListener
{
    Button OKBtn;
    Button ResetBtn;
    View []Items = new View[6];
    OnEventSettingsListener Owner;
    /**
     * Columns, ColumnsF and ColumnsC are parallel: slot i holds the displayed title, the
     * identifier string and the shown flag of the column at position i, and a reorder moves all
     * three together.
     */
    String []Columns = new String[6];
    String []ColumnsF = new String[6];
    boolean []ColumnsC = new boolean[6];
    CheckBox[]Checks = new CheckBox[6];
    TextView[]Texts = new TextView[6];

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Owner stays null when the activity does not implement OnEventSettingsListener,
            // because the failed cast is caught and ignored.
            Owner = (OnEventSettingsListener)activity;
        }
        catch(Exception e)
        {}
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.event_settings_frm, container, false);
        ResetBtn = layout.findViewById(R.id.ResetColumnsBtn);
        OKBtn = layout.findViewById(R.id.OKBtn);
        ResetBtn.setOnClickListener(this);
        OKBtn.setOnClickListener(this);

        Button btn = layout.findViewById(R.id.SetDefaultBtn);
        btn.setOnClickListener(this);

        // Установка флажков и текстов
        Checks[0] = layout.findViewById(R.id.checkBox1);
        Texts[0] = layout.findViewById(R.id.textView1);
        Checks[1] = layout.findViewById(R.id.checkBox2);
        Texts[1] = layout.findViewById(R.id.textView2);
        Checks[2] = layout.findViewById(R.id.checkBox3);
        Texts[2] = layout.findViewById(R.id.textView3);
        Checks[3] = layout.findViewById(R.id.checkBox4);
        Texts[3] = layout.findViewById(R.id.textView4);
        Checks[4] = layout.findViewById(R.id.checkBox5);
        Texts[4] = layout.findViewById(R.id.textView5);
        Checks[5] = layout.findViewById(R.id.checkBox6);
        Texts[5] = layout.findViewById(R.id.textView6);

        Items[0] = layout.findViewById(R.id.Item1);
        Items[1] = layout.findViewById(R.id.Item2);
        Items[2] = layout.findViewById(R.id.Item3);
        Items[3] = layout.findViewById(R.id.Item4);
        Items[4] = layout.findViewById(R.id.Item5);
        Items[5] = layout.findViewById(R.id.Item6);
        // Each row gets its own touch and drag listener, while the checkbox listener is shared and
        // tells rows apart by the tag that Init assigns.
        for(int i=0;i<6;i++)
        {
            Items[i].setOnTouchListener(new ChoiceTouchListener());
            Items[i].setOnDragListener(new ChoiceDragListener());
            Checks[i].setOnCheckedChangeListener(this);
        }
        return layout;
    }



    /**
     * Pushes the array state into the views and stamps each checkbox and row with its index as a
     * tag. The drop handler and onCheckedChanged read those tags, so Init must run before any
     * toggle or drag. Any exception, such as views not yet inflated, is caught and only logged.
     */
    public void Init()
    {
        try {
            for (int i = 0; i < 6; i++) {
                Checks[i].setTag(new Integer(i));
                Checks[i].setChecked(ColumnsC[i]);
                Texts[i].setText(Columns[i]);
                Items[i].setTag(new Integer(i));
            }
        }
        catch(Exception e)
        {

            Log.d("---","");
        }
    }
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.OKBtn:
                // Copies the checkbox states into ColumnsC before notifying the owner, as a final
                // sync with what onCheckedChanged has already been recording.
                for(int i=0;i<6;i++)
                {
                    if(Checks[i].isChecked())
                    {
                        ColumnsC[i] = true;
                    }
                    else
                    {
                        ColumnsC[i] = false;
                    }
                }
                Owner.OnOK();
                break;
            case R.id.ResetColumnsBtn:
                // Toggle-all: if any column is hidden, every box gets checked, and only when all
                // six are shown are all unchecked. Each setChecked fires onCheckedChanged, which
                // updates ColumnsC.
                boolean AFlag = false;
                for(int i=0;i<ColumnsC.length;i++)
                {
                    if(!ColumnsC[i])
                    {
                        AFlag = true;
                        break;
                    }
                }
                for(int i=0;i<ColumnsC.length;i++)
                {
                    Checks[i].setChecked(AFlag);
                }
                break;
            // Restores the default order, shows all six columns and redraws through Init.
            case R.id.SetDefaultBtn:
                ColumnsF[0]="time";
                Columns[0]="Время";
                ColumnsC[0]=true;
                ColumnsF[1]="object";
                Columns[1]="Объект";
                ColumnsC[1]=true;
                ColumnsF[2]="objectn";
                Columns[2]="№ Объекта";
                ColumnsC[2]=true;
                ColumnsF[3]="subtype";
                Columns[3]="Событие";
                ColumnsC[3]=true;
                ColumnsF[4]="sensor";
                Columns[4]="Шлейф";
                ColumnsC[4]=true;
                ColumnsF[5]="sensorn";
                Columns[5]="№ Шлейфа";
                ColumnsC[5]=true;

                Init();
                break;
        }
    }
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the position that Init stamped on the checkbox, so this listener depends on
        // Init having run.
        int ATag = (int)buttonView.getTag();
        ColumnsC[ATag] = isChecked;
    }

    private final class ChoiceTouchListener implements OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            // Only a press starts a drag. The row view itself travels as the local state, and the
            // clip data stays empty because the drop handler reads only that local state.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // setup drag
                ClipData data = ClipData.newPlainText("", "");
                DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                v.startDrag(data, shadowBuilder, v, 0);
                return true;
            } else {
                return false;
            }
        }
    }

    private class ChoiceDragListener implements OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // do nothing
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    // Dropped: move the dragged column to the target position
                    View view = (View) event.getLocalState();
                    // The source and target positions come from the tags Init set on the dragged
                    // row and on the row it was dropped on.
                    int old_idx = (int)view.getTag();
                    int new_idx = (int)v.getTag();
                    String tmp_columns_name = Columns[old_idx];
                    String tmp_columnsf_name = ColumnsF[old_idx];
                    boolean tmp_columns_c = ColumnsC[old_idx];
                    // Removes the dragged column by shifting everything after it one slot left,
                    // which leaves slot 5 duplicated; the next loop then shifts right from the end
                    // down to the target to open a gap. Example: for A B C D E F, moving position
                    // 1 to 4, the left shift gives A C D E F F, the right shift gives A C D E F F,
                    // and writing B at 4 yields A C D E B F.
                    for (int i=old_idx; i<5; i++)
                    {
                        Columns[i] = Columns[i+1];
                        ColumnsF[i] = ColumnsF[i+1];
                        ColumnsC[i] = ColumnsC[i+1];
                    }
                    for (int i=5; i> new_idx; i--)
                    {
                        Columns[i] = Columns[i-1];
                        ColumnsF[i] = ColumnsF[i-1];
                        ColumnsC[i] = ColumnsC[i-1];
                    }
                    Columns[new_idx] = tmp_columns_name;
                    ColumnsF[new_idx] = tmp_columnsf_name;
                    ColumnsC[new_idx] = tmp_columns_c;
                    Init();
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
            default:
                    break;
            }
            return true;
        }
    }

    /**
     * Implemented by the host activity; OnOK is the only signal that the arrays hold a new
     * selection.
     */
    public interface OnEventSettingsListener
    {
        public void OnOK();
    }
}
