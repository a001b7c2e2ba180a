/*
 * Shows a centered modal dialog for editing a stored patient's ID, age and name. onCreateView
 * reads the PatientInfo passed under the "patientinfo" argument, loads the matching PatientBean by
 * its key and wires the buttons. onActivityCreated runs after it and fills the fields and gender
 * icon from that bean, so it relies on onCreateView having set both. Saving writes the three
 * values to the database, copies them into the PatientInfo argument and posts a REFRESH command
 * bundle on the default EventBus for whichever screens listen.
 */
package cn.com.ixvorix.m3.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.ormlite.PatientBean;
import cn.com.ixvorix.m3.ormlite.PatientDAO;
import cn.com.ixvorix.m3.patientinfo.PatientInfo;

import org.greenrobot.eventbus.EventBus;

public class EditDialogFragment extends DialogFragment {
    private EditText edtID;
    private EditText edtAge;
    private EditText edtName;
    private ImageButton btnGender;
    private Button btnCancel;
    private Button btnSave;

    private PatientInfo patientInfo;
    private PatientBean patientBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside keeps the dialog open; Cancel dismisses it without writing anything.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setWindowAnimations(R.style.dialogAnim);
        View view = inflater.inflate(R.layout.fragment_edit_dialog, container, false);

        patientInfo = (PatientInfo) getArguments().getSerializable("patientinfo");
        // The database row, not the passed PatientInfo, supplies the values shown, so the fields
        // start from what is stored.
        patientBean = new PatientDAO(getActivity()).queryBykey(patientInfo.key);

        edtID = view.findViewById(R.id.edt_id_in_edit_fragment);
        edtAge = view.findViewById(R.id.edt_age_in_edit_fragment);
        edtName = view.findViewById(R.id.edt_name_in_edit_fragment);
        btnGender = view.findViewById(R.id.btn_gender_in_edit_fragment);
        btnCancel = view.findViewById(R.id.btn_cancel_in_edit_fragment);
        btnSave = view.findViewById(R.id.btn_save_in_edit_fragment);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gender is shown but not edited here; Save writes only these three text values,
                // as typed and without checks, under the bean's key.
                String id = edtID.getText().toString();
                String age = edtAge.getText().toString();
                String name = edtName.getText().toString();
                OrmliteUtils.updatePatientInfo(getActivity(), patientBean.getKey(), id, age, name);
                patientInfo.id = id;
                patientInfo.age = age;
                patientInfo.name = name;
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "REFRESH");
                // Listeners receive a Bundle whose cmd is REFRESH; the dialog is dismissed only
                // after the event is posted.
                EventBus.getDefault().post(bundle);
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        edtID.setText(patientBean.getId());
        edtAge.setText(patientBean.getAge());
        edtName.setText(patientBean.getName());
        // Any gender value other than the five listed leaves the button with the image set by the
        // layout.
        String gender = patientBean.getGender();
        if (gender.equals("male")) {
            btnGender.setImageResource(R.drawable.ic_gender_male);
        }else if (gender.equals("female")) {
            btnGender.setImageResource(R.drawable.ic_gender_female);
        }else if (gender.equals("femaleH")) {
            btnGender.setImageResource(R.drawable.ic_gender_femaleh);
        }else if (gender.equals("child")) {
            btnGender.setImageResource(R.drawable.ic_gender_child);
        }else if (gender.equals("phantom")) {
            btnGender.setImageResource(R.drawable.ic_gender_phantom);
        }
    }
}
