/*
 * Shows the stored patients in a scrolling list, with a search box, a running total and a
 * multi-select mode for deleting or uploading several patients at once. onCreateView fills
 * patientsList through OrmliteUtils and hands that same list to the adapter, so every handler
 * changes the list or the showCheckBox and isSelected flags of its items, then notifies the
 * adapter and rewrites the total. A long press on a card calls selectMode to enter multi-select
 * and show the operation bar; cancel and upload leave it. Upload copies the selected patients into
 * the static exportList before starting the upload or login screen. Bundles posted on EventBus
 * with cmd "REFRESH" add a newly saved patient at the top.
 */
package cn.com.ixvorix.m3.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.activity.ImageActivity;
import cn.com.ixvorix.m3.activity.LoginActivity;
import cn.com.ixvorix.m3.activity.UploadActivity;
import cn.com.ixvorix.m3.adapter.SwipDragableAdapter;
import cn.com.ixvorix.m3.bluetooth.BTPrinter;
import cn.com.ixvorix.m3.bluetooth.WorkService;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.ormlite.PatientBean;
import cn.com.ixvorix.m3.ormlite.PatientDAO;
import cn.com.ixvorix.m3.patientinfo.PatientInfo;
import cn.com.ixvorix.m3.utils.KeyboardUtils;
import cn.com.ixvorix.m3.widget.CustomToast;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PatientsFragment extends Fragment {
    private RecyclerView patientsRecyclerView;
    private SwipDragableAdapter patientsAdapter;
    /**
     * The adapter is built on this instance and the field is never reassigned, so searches refill
     * it through OrmliteUtils rather than replacing it, and the adapter keeps seeing current data.
     */
    private List<PatientInfo> patientsList = new ArrayList<>();

    /**
     * Static, so it outlives this fragment. It is cleared and refilled with the selected patients'
     * beans on each upload click, before the next activity starts.
     */
    public static List<PatientBean> exportList = new ArrayList<>();

    private EditText edittextSearch;
    private TextView tvTotal;
    private CheckBox cbxSelectAll;
    private ImageButton btnDeleteSelected;
    private ImageButton btnUploadSelected;
    private ImageButton btnCancelSelected;
    private ConstraintLayout constrainGroupOperation;

    private AlertDialog.Builder builder;

    /**
     * Lets onEvent give a newly added patient a visible, unchecked checkbox while the rest of the
     * list is in multi-select.
     */
    private boolean isSelectMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered on every view creation and unregistered in onDestroyView, so events only
        // reach a fragment that has its views.
        EventBus.getDefault().register(this);
        //初始化布局
        View v = inflater.inflate(R.layout.fragment_patients, container, false);
        //从数据库获取数据
        OrmliteUtils.getPatientInfoList(getActivity(), "", patientsList);
        //显示总数
        tvTotal = getActivity().findViewById(R.id.tv_total);
        // The total label is looked up in the activity's layout, not in v, so it belongs to the
        // hosting activity. The text is the total string, a colon and the count; 12 patients gives
        // the string followed by ":12".
        tvTotal.setText(getResources().getString(R.string.total) + ":" + patientsList.size());
        //设置搜索病人
        edittextSearch = v.findViewById(R.id.edittext_search);
        //设置病人列表
        patientsRecyclerView = v.findViewById(R.id.recyclerView_Patients);
        patientsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //选择病人按钮
        constrainGroupOperation = v.findViewById(R.id.constrain_selectall);
        // Hidden until a long press on a card enters multi-select.
        constrainGroupOperation.setVisibility(View.GONE);
        cbxSelectAll = v.findViewById(R.id.checkbox_select_all);
        btnDeleteSelected = v.findViewById(R.id.button_delete_selected);
        btnUploadSelected = v.findViewById(R.id.button_upload_selected);
        btnCancelSelected = v.findViewById(R.id.button_cancel_selected);

        edittextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a query and consumes the event. Other
                // actions return false so their default handling still happens.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    searchPatientByName(edittextSearch.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        edittextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String kw = edittextSearch.getText().toString().trim();
                // Clearing the field restores the full list, because an empty keyword is what
                // onCreateView loads with. Non-empty text waits for the search action.
                if (kw.equals("")) searchPatientByName(edittextSearch.getText().toString().trim());
            }
        });

        //全选按钮
        cbxSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Select-all sets every item's isSelected to match the checkbox. showCheckBox
                // stays true in both branches because this checkbox is only reachable in
                // multi-select.
                if (cbxSelectAll.isChecked()) {
                    for (PatientInfo p : patientsList) {
                        p.showCheckBox = true;
                        p.isSelected = true;
                    }
                }else {
                    for (PatientInfo p : patientsList) {
                        p.showCheckBox = true;
                        p.isSelected = false;
                    }
                }
                patientsAdapter.notifyDataSetChanged();
            }
        });

        //删除按钮
        btnDeleteSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //提示是否删除病人
                builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(R.string.are_you_sure);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Uses the iterator's remove so items can be dropped while walking the
                        // list; calling remove on the list inside a for-each would throw
                        // ConcurrentModificationException. Each selected patient is deleted from
                        // the database by key before leaving the list.
                        Iterator<PatientInfo> it = patientsList.iterator();
                        while (it.hasNext()) {
                            PatientInfo patientInfo = it.next();
                            if (patientInfo.isSelected) {
                                OrmliteUtils.deletePatientInfo(getActivity(), patientInfo.key);
                                it.remove();
                            }
                        }
                        patientsAdapter.notifyDataSetChanged();
                        //显示总数
                        tvTotal.setText(getResources().getString(R.string.total) + ":" + patientsList.size());
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                dialog.show();

                //更改对话框大小
                float scale = getActivity().getResources().getDisplayMetrics().density;
                // Sizes the dialog to 300 x 150 dp converted to pixels, with +0.5f rounding. At
                // density 2.0 this gives 600 x 300 px.
                dialog.getWindow().setLayout((int) (300 * scale + 0.5f), (int) (150 * scale + 0.5f));
            }
        });

        //发送按钮
        btnUploadSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first so a previous upload's selection does not carry over. Each
                // selected patient is then queried again by key as a full PatientBean.
                exportList.clear();
                for (PatientInfo patientInfo : patientsList) {
                    if (patientInfo.isSelected) {
                        //查询选中的病人
                        PatientBean patientBean = new PatientDAO(getActivity()).queryBykey(patientInfo.key);
                        exportList.add(patientBean);
                    }
                }
                //点击上传按钮后即可退出选择状态
                selectMode(SelectMode.OUT);
                //检查登录状态
                if (OrmliteUtils.checkLoginState(getActivity(), "upload_login_state")) {
                    //已登录,直接进入上传界面
                    startActivity(new Intent(getActivity(), UploadActivity.class));
                } else {
                    //未登录,进入登录界面,参数: 登录后跳转至上传界面
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("info", "upload");
                    startActivity(intent);
                }
            }

        });

        //取消按钮
        btnCancelSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMode(SelectMode.OUT);
            }
        });

        //初始化adapter
        patientsAdapter = new SwipDragableAdapter(patientsList);
        //禁用滑动,拖动
        patientsAdapter.disableSwipeItem();
        patientsAdapter.disableDragItem();
        patientsRecyclerView.setAdapter(patientsAdapter);

        patientsAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent;
                switch (view.getId()) {
                    case R.id.constrain_patient_card:
                        intent = new Intent(getActivity(), ImageActivity.class);
                        // The adapter's item id, cast to int, is sent as "patientkey". The print
                        // case passes the same value to BTPrinter.
                        intent.putExtra("patientkey", (int) patientsAdapter.getItemId(position));
                        startActivity(intent);
                        // Opening a card resets its color to the default, and only that row is
                        // redrawn.
                        patientsList.get(position).color = PatientInfo.CARD_DEFAULT_COLOR;
                        patientsAdapter.notifyItemChanged(position);
                        break;

                    case R.id.btn_modify_in_cardview:
                        EditDialogFragment editDialogFragment = new EditDialogFragment();
                        Bundle bundle = new Bundle();
                        // PatientInfo is Serializable; onEvent relies on the same when reading
                        // "newpatient".
                        bundle.putSerializable("patientinfo", patientsList.get(position));
                        editDialogFragment.setArguments(bundle);
                        editDialogFragment.show(getActivity().getFragmentManager(), "EDIT");
                        break;

                    case R.id.btn_print_in_cardview:
                        // Prints only while WorkService reports a connection. Otherwise it shows a
                        // longer, 2000 ms warning toast.
                        if (WorkService.isConnected()) {
                            CustomToast.showToast(getActivity(), getActivity().getString(R.string.print), 1000);
                            BTPrinter.printReport(getActivity(), (int) patientsAdapter.getItemId(position));
                        } else {
                            CustomToast.showToast(getActivity(), getActivity().getString(R.string.printer_disconnected), 2000);
                        }
                        break;

                    case R.id.cbx_in_patient_card:
                        // A checkbox click toggles the patient's selection.
                        patientsList.get(position).isSelected = !patientsList.get(position).isSelected;
                        patientsAdapter.notifyItemChanged(position);
                        break;

                    default:
                        break;
                }
            }
        });

        patientsAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.constrain_patient_card:
                        // A long press on a card enters multi-select, which clears any earlier
                        // selection.
                        selectMode(SelectMode.IN);
                        break;
                }
                // Returns false, so the long click is reported as not consumed.
                return false;
            }
        });

        return v;
    }

    //查找病人,结果显示在列表上
    private void searchPatientByName(String name) {
        // Refills the shared list in place with patients matching the name. An empty name gives
        // the unfiltered list. The keyboard is hidden after every search, including when the field
        // is cleared.
        OrmliteUtils.getPatientInfoList(getActivity(), name, patientsList);
        patientsAdapter.notifyDataSetChanged();
        //显示总数
        tvTotal.setText(getResources().getString(R.string.total) + ":" + patientsList.size());
        KeyboardUtils.hideSoftKeyboard(getActivity());
    }


    //Eventbus接收方法
    @Subscribe
    public void onEvent(Bundle bundle) {
        String cmd = bundle.getString("cmd");
        //刷新病人列表
        if (cmd.equals("REFRESH")) {
            // If the bundle has no "newpatient", the list is still redrawn and the total refreshed
            // without adding anything.
            PatientInfo patientInfo = (PatientInfo) bundle.getSerializable("newpatient");
            if (patientInfo != null) {
                // Matches the new item to the current mode: in multi-select it shows an unchecked
                // checkbox like the others.
                if (isSelectMode) {
                    patientInfo.isSelected = false;
                    patientInfo.showCheckBox = true;
                }
                patientsList.add(0, patientInfo);
            }
            patientsAdapter.notifyDataSetChanged();
            //显示总数
            tvTotal.setText(getString(R.string.total) + ": " + patientsList.size());
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView. EventBus throws if the same subscriber is
        // registered twice, and without this call events would keep reaching a fragment whose
        // views are gone.
        EventBus.getDefault().unregister(this);
    }

    //选择模式
    enum SelectMode {
        IN,
        OUT
    }

    //进入退出多选模式
    private void selectMode(SelectMode mode) {
        // Both branches clear every selection and uncheck select-all, so each mode starts with
        // nothing chosen. IN shows the checkboxes and the operation bar, OUT hides them.
        if (mode == SelectMode.IN) {
            for (PatientInfo p : patientsList) {
                p.showCheckBox = true;
                p.isSelected = false;
            }
            isSelectMode = true ;
            cbxSelectAll.setChecked(false);
            constrainGroupOperation.setVisibility(View.VISIBLE);
        } else if (mode == SelectMode.OUT) {
            for (PatientInfo p : patientsList) {
                p.showCheckBox = false ;
                p.isSelected = false;
            }
            isSelectMode = false ;
            cbxSelectAll.setChecked(false);
            constrainGroupOperation.setVisibility(View.GONE);
        }
        patientsAdapter.notifyDataSetChanged();
    }

}
