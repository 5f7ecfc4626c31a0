/*
 * Shows a dialog for sending a report or a refusal to respond for one object, whose number and
 * dialog type come from the arguments set by newInstance. The report type lists two ready-made
 * reports above a text field. Every other type shows only the text field for a reason. A list tap
 * or OK sends an event through the host activity's SendEvent, with code 27 for reports and 31 for
 * refusals, then sets the status label and MainMapActivity.SelectedStatus. Depending on the type,
 * it then reopens MainMapActivity or restyles the status buttons on the current screen, so the
 * host must be the MapActivity or MainMapActivity that the chosen type casts to.
 */
package ru.talmelia.MirageInformer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

// Диалоговое окно отправки рапорта и отказа от реагирования
public class ReportDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Inflated custom layout holding the reportText field; onClick reads it, so it depends on
     * onCreateDialog having filled it first.
     */
    private  View form = null;
    /**
     * Dialog type values passed as the "type" argument; TYPE_REPORT selects the list dialog and
     * any other value the reason dialog, where only these listed values act on OK.
     */
    public final static int TYPE_REJECTION = 1;
    public final static int TYPE_REPORT = 2;
    public final static int TYPE_REJECTION_ON_ALARM = 3;
    public final static int TYPE_REJECTION_BY_REQUEST = 4;

    /**
     * Object number from the "num" argument, sent as the target of every SendEvent call.
     */
    int ObjID;
    int DialogType;
    boolean bound = false;
    ServiceConnection sConn;
    Intent intent;

    MirageService Service;


    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {

        String[] items = new String[]{"Событие подтверждено", "Ложный вызов"};

        // Bundle.getInt returns 0 for a missing key, so both fields read 0 when newInstance did
        // not supply them.
        ObjID = getArguments().getInt("num");
        DialogType = getArguments().getInt("type");

        // Inflated with no parent because the AlertDialog supplies its own container through
        // setView.
        form = getActivity().getLayoutInflater().inflate(R.layout.report_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The report dialog combines a tap list with the text field: a tap sends that item at once
        // and closes the dialog, while OK sends whatever was typed.
        if (DialogType == TYPE_REPORT) return builder
                .setTitle("Варианты отчетов для отправки на сервер:")
                .setView(form)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items, and the string sent is that same item
                        // text, e.g. index 1 sends "Ложный вызов".
                        switch (which) {
                            case 0:
                                ((MapActivity)getActivity()).SendEvent(ObjID, (byte) 27, "Событие подтверждено");
                                break;
                            case 1:
                                ((MapActivity)getActivity()).SendEvent(ObjID, (byte) 27, "Ложный вызов");
                                break;
                        }
                        ((TextView)getActivity().findViewById(R.id.StatusText)).setText("Свободен");
                        MainMapActivity.SelectedStatus = MainMapActivity.STATUS_FREE;
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainMapActivity to the
                        // front and finishes the activities above it instead of stacking a new
                        // copy.
                        Intent i = new Intent(getActivity(), MainMapActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                        // Finishes the activity that contains the host activity, not the host
                        // itself.
                        getActivity().getParent().finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        else
            return builder.setTitle("Описание причины отказа реагирования")
                    .setView(form)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this)
                    .create();
    }

    /**
     * Shared click handler for both dialogs; only the positive button acts, and the Cancel button
     * routed here in the reason dialog falls through with no effect.
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {

        if (id == Dialog.BUTTON_POSITIVE) {
            // The typed text is sent as it stands, including an empty string when nothing was
            // entered.
            String reportText = ((EditText)form.findViewById(R.id.reportText)).getText().toString();
            switch (DialogType) {
                // Refusal on the main map: stays on the current screen, sets both status labels,
                // makes Free and Meal clickable again and shows Defect as pressed and unclickable,
                // then hides the status pane.
                case TYPE_REJECTION:    // отказ от реагирования
                    ((MainMapActivity)getActivity()).SendEvent(ObjID, (byte) 31, reportText);
                    ((TextView)getActivity().findViewById(R.id.StatusText)).setText("Отказ реагирования");
                    ((TextView)getActivity().findViewById(R.id.StatusTextBottom)).setText("Отказ реагирования");
                    Button Free	= (Button)getActivity().findViewById(R.id.StatusFreeBtn);
                    Button Meal	= (Button)getActivity().findViewById(R.id.StatusMealBtn);
                    Button Defect = (Button)getActivity().findViewById(R.id.StatusDefectBtn);
                    View StatusPane = getActivity().findViewById(R.id.StatusPane);
                    Free.setClickable(true);
                    Free.setBackgroundResource(R.drawable.blue_btn);
                    Meal.setClickable(true);
                    Meal.setBackgroundResource(R.drawable.blue_btn);
                    Defect.setClickable(false);
                    Defect.setBackgroundResource(R.drawable.blue_btn_pressed);
                    StatusPane.setVisibility(View.GONE);

                    // Status text "Отказ реагирования" is always paired with STATUS_REJECT.
                    MainMapActivity.SelectedStatus = MainMapActivity.STATUS_REJECT;
                    break;
                // Typed report from OK, following the same free-and-return path as a tapped list
                // item.
                case TYPE_REPORT:
                	
                    ((MapActivity)getActivity()).SendEvent(ObjID, (byte) 27, reportText);
                    ((TextView)getActivity().findViewById(R.id.StatusText)).setText("Свободен");
                    MainMapActivity.SelectedStatus = MainMapActivity.STATUS_FREE;
                    Intent i = new Intent(getActivity(), MainMapActivity.class);
		            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            startActivity(i);
		            getActivity().getParent().finish();
                    break;
                // Refusal raised from an alarm screen hosted by MapActivity; it marks the reject
                // status and goes back to MainMapActivity.
                case TYPE_REJECTION_ON_ALARM:
                        ((MapActivity)getActivity()).SendEvent(ObjID, (byte) 31, reportText);
                        ((TextView)getActivity().findViewById(R.id.StatusText)).setText("Отказ реагирования");
                        MainMapActivity.SelectedStatus = MainMapActivity.STATUS_REJECT;
                        Intent i1 = new Intent(getActivity(), MainMapActivity.class);
                        i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i1);
                        getActivity().getParent().finish();
                    break;
                // Same screen changes as TYPE_REJECTION, plus hiding the NewAlarmEvent fragment's
                // view and calling SetHandled on the host.
                case TYPE_REJECTION_BY_REQUEST:
                    ((MainMapActivity)getActivity()).SendEvent(ObjID, (byte) 31, reportText);
                    ((TextView)getActivity().findViewById(R.id.StatusText)).setText("Отказ реагирования");
                    ((TextView)getActivity().findViewById(R.id.StatusTextBottom)).setText("Отказ реагирования");
                    // These locals are declared under the TYPE_REJECTION case and remain in scope
                    // here, but are unassigned on this path, so they are looked up again.
                    Free	= (Button)getActivity().findViewById(R.id.StatusFreeBtn);
                    Meal	= (Button)getActivity().findViewById(R.id.StatusMealBtn);
                    Defect = (Button)getActivity().findViewById(R.id.StatusDefectBtn);
                    StatusPane = getActivity().findViewById(R.id.StatusPane);
                    Free.setClickable(true);
                    Free.setBackgroundResource(R.drawable.blue_btn);
                    Meal.setClickable(true);
                    Meal.setBackgroundResource(R.drawable.blue_btn);
                    Defect.setClickable(false);
                    Defect.setBackgroundResource(R.drawable.blue_btn_pressed);
                    StatusPane.setVisibility(View.GONE);

                    MainMapActivity.SelectedStatus = MainMapActivity.STATUS_REJECT;
                    ((NewAlarmEvent)getActivity().getSupportFragmentManager().findFragmentById(R.id.NewAlarmEventFrm)).getView().setVisibility(View.GONE);
                    ((MainMapActivity)getActivity()).SetHandled();
                    break;
            }
        }

    }

    /**
     * Only delegates to the framework.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    /**
     * Called when the dialog is cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Only delegates to the framework.
        super.onCancel(dialog);

    }

    /**
     * Builds the fragment with num and type stored in its arguments, which onCreateDialog reads
     * back.
     */
    public static ReportDialog newInstance(int num, int type) {
        ReportDialog frag = new ReportDialog();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("type", type);
        frag.setArguments(args);

        return frag;
    }



}
