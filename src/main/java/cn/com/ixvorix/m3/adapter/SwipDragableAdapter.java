/*
 * Binds patient records to draggable, swipeable cards built from the item_patient_card layout.
 * convert fills one card from a PatientInfo: a gender icon, the checkbox and button states for
 * selection mode, and text fields with placeholders when they are empty. It then registers child
 * click ids so the base adapter's child click and long-click listeners receive taps. getItemId
 * reports each patient's key.
 */
package cn.com.ixvorix.m3.adapter;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.patientinfo.PatientInfo;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class SwipDragableAdapter extends BaseItemDraggableAdapter<PatientInfo, BaseViewHolder> {

    /**
     * The same list handed to the base adapter; getItemId reads entries from it by position.
     */
    private List<PatientInfo> dataList;

    public SwipDragableAdapter(List data) {
        super(R.layout.item_patient_card, data);
        dataList = data;
    }

    @Override
    protected void convert(BaseViewHolder helper, PatientInfo item) {
        // Gender strings are matched exactly, so a value outside these five sets no image and a
        // recycled card keeps the icon it last showed.
        if (item.gender.equals("male")){
            helper.setImageResource(R.id.imageview_genderImage, R.drawable.ic_gender_male);
        }
        else if (item.gender.equals("female")){
            helper.setImageResource(R.id.imageview_genderImage, R.drawable.ic_gender_female);
        }
        else if (item.gender.equals("femaleH")){
            helper.setImageResource(R.id.imageview_genderImage, R.drawable.ic_gender_femaleh);
        }
        else if (item.gender.equals("child")){
            helper.setImageResource(R.id.imageview_genderImage, R.drawable.ic_gender_child);
        }
        else if (item.gender.equals("phantom")){
            helper.setImageResource(R.id.imageview_genderImage, R.drawable.ic_gender_phantom);
        }

        // In selection mode the checkbox is shown and the print and modify buttons are disabled;
        // both branches reset all three views because cards are recycled.
        if (item.showCheckBox) {
            helper.setVisible(R.id.cbx_in_patient_card, true);
            helper.getView(R.id.btn_print_in_cardview).setEnabled(false);
            helper.getView(R.id.btn_modify_in_cardview).setEnabled(false);
        }
        else {
            helper.setVisible(R.id.cbx_in_patient_card, false);
            helper.getView(R.id.btn_print_in_cardview).setEnabled(true);
            helper.getView(R.id.btn_modify_in_cardview).setEnabled(true);
        }

        if (item.isSelected)
            helper.setChecked(R.id.cbx_in_patient_card, true);
        else
            helper.setChecked(R.id.cbx_in_patient_card, false);

        // An empty age shows "00" and an empty volume shows "000 ml", while empty id, name and
        // datetime show blank text.
        if (item.age.isEmpty())
            helper.setText(R.id.tv_age_in_cardview, "00");
        else
            helper.setText(R.id.tv_age_in_cardview, item.age);

        if (item.id.isEmpty())
            helper.setText(R.id.tv_id_in_cardview, "");
        else
            helper.setText(R.id.tv_id_in_cardview, item.id);

        if (item.name.isEmpty())
            helper.setText(R.id.tv_name_in_cardview, "");
        else
            helper.setText(R.id.tv_name_in_cardview, item.name);

        if (item.datetime.isEmpty())
            helper.setText(R.id.tv_datetime_in_cardview, "");
        else
            helper.setText(R.id.tv_datetime_in_cardview, item.datetime);

        if (item.volume.isEmpty())
            helper.setText(R.id.tv_volume_in_cardview, "000 ml");
        else
            helper.setText(R.id.tv_volume_in_cardview, item.volume);

        // These ids only report taps if registered here; the card's container gets both a click
        // and a long-click registration.
        helper.addOnClickListener(R.id.cbx_in_patient_card)
                .addOnClickListener(R.id.constrain_patient_card)
                .addOnClickListener(R.id.btn_modify_in_cardview)
                .addOnClickListener(R.id.btn_print_in_cardview)
                .addOnLongClickListener(R.id.constrain_patient_card);
    }

    @Override
    public long getItemId(int position) {
        // Uses the patient's key instead of the position, so an item keeps its id after a drag
        // reorders it.
        return dataList.get(position).key;
    }
}
