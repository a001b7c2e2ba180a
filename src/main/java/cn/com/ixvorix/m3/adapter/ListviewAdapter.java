/*
 * Feeds a ListView of Bluetooth devices from a caller-supplied list of BluetoothInfo rows. getView
 * binds each row to a recycled item view through a ViewHolder, picking an icon from the device's
 * major class and a text color from its pairing flag. A tap on a row only forwards that device's
 * address to the OnBlutoothClickListenner set through the setter; the adapter never acts on the
 * selection itself.
 */
package cn.com.ixvorix.m3.adapter;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvorix.m3.R;

import java.util.List;

public class ListviewAdapter extends BaseAdapter {

    /**
     * Holds the caller's list by reference; getCount and getView read it on every call, so it must
     * be non-null before the ListView first asks for a count.
     */
    private List<BluetoothInfo> listBluetoothInfo = null;
    private Context context;
    /**
     * Stays null until setOnBlutoothClickListenner is called; row taps before that are ignored.
     */
    private OnBlutoothClickListenner onBlutoothClickListenner;

    public ListviewAdapter(Context context, List<BluetoothInfo> listBluetoothInfo){
        this.context = context;
        this.listBluetoothInfo = listBluetoothInfo;
    }

    /**
     * One row's data; bluetoothType is compared in getView against the BluetoothClass.Device.Major
     * constants.
     */
    public static class BluetoothInfo{
        public String bluetoothName; //蓝牙设备名称
        public String bluetoothAddress; //蓝牙mac地址
        public int bluetoothType;   //蓝牙设备类型
        public boolean isLinked;    //true：已配对，false：未配对
        public BluetoothInfo(String bluetoothName, String bluetoothAddress, int bluetoothType, boolean isLinked){
            this.bluetoothName = bluetoothName;
            this.bluetoothAddress = bluetoothAddress;
            this.bluetoothType   = bluetoothType;
            this.isLinked        = isLinked;
        }
    }

    @Override
    public int getCount() {
        return listBluetoothInfo.size();
    }

    /**
     * Returns the position itself, boxed as an Integer, not the BluetoothInfo entry; read the list
     * to get the entry.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * The id equals the position, so ids shift whenever rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnBlutoothClickListenner(OnBlutoothClickListenner onBlutoothClickListenner){
        this.onBlutoothClickListenner = onBlutoothClickListenner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled view is available, so a fresh layout is inflated
        // and its child views are cached in a tag to avoid repeated findViewById calls.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context , R.layout.item_listview_bluetooth, null);
            viewHolder.imageView = convertView.findViewById(R.id.list_item_image);
            viewHolder.textView  = convertView.findViewById(R.id.list_item_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Final so the click listener below can capture it; position must be below the list size.
        final BluetoothInfo bi = listBluetoothInfo.get(position);
        // A major class with no case, for example any value outside the listed constants, falls
        // through to the default icon, while UNCATEGORIZED has its own icon.
        switch (bi.bluetoothType){
            case BluetoothClass.Device.Major.MISC:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_misc);
                break;
            case BluetoothClass.Device.Major.IMAGING:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_imaging);
                break;
            case BluetoothClass.Device.Major.TOY:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_toy);
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_computer);
                break;
            case BluetoothClass.Device.Major.PHONE:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_phone);
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_network);
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_peripheral);
                break;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_audio);
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_wearable);
                break;
            case BluetoothClass.Device.Major.HEALTH:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_health);
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_unrecognized);
                break;
            default:
                viewHolder.imageView.setImageResource(R.drawable.ic_bluetooth_type_defaut);
                break;
        }
        // Shown as "name: address"; a null name is rendered as the text "null" by string
        // concatenation.
        String info = bi.bluetoothName + ": " + bi.bluetoothAddress;
        viewHolder.textView.setText(info);
        // Both colors are set explicitly because a recycled view would otherwise keep the previous
        // row's color.
        if (bi.isLinked)
            viewHolder.textView.setTextColor(context.getResources().getColor(R.color.limegreen));
        else
            viewHolder.textView.setTextColor(context.getResources().getColor(R.color.black));

        // Each bind replaces the recycled view's listener with one that captures this row's bi, so
        // a tap reports the row now shown rather than an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after binding still receives
                // taps.
                if (onBlutoothClickListenner != null){
                    onBlutoothClickListenner.onClick(bi.bluetoothAddress);
                }
            }
        });

        return convertView;
    }

    class ViewHolder {
        private ImageView imageView;
        private TextView textView;
    }

    /**
     * Receives the tapped device's address string.
     */
    public interface OnBlutoothClickListenner{
        void onClick(String addr);
    }
}
