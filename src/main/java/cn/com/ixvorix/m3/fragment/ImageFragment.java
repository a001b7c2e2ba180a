/*
 * Shows the first stored bladder image of one patient. The patient key comes from the arguments
 * under "patientkey", so the fragment must be created with that argument set. BladderInfoDAO then
 * loads that patient's records by foreign key, and the first record's image bytes are decoded into
 * the view.
 */
package cn.com.ixvorix.m3.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.ormlite.BladderInfoBean;
import cn.com.ixvorix.m3.ormlite.BladderInfoDAO;

import java.util.List;

public class ImageFragment extends Fragment {
    private ImageView imageviewHistory;
    private int patientKey;
    private List<BladderInfoBean> listBladderInfoBeans;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        // getInt gives 0 when the key is missing, which then queries patient key 0.
        patientKey = getArguments().getInt("patientkey");
        BladderInfoDAO dao = new BladderInfoDAO(getActivity());
        listBladderInfoBeans = dao.queryByForeignKey(patientKey);
        imageviewHistory = view.findViewById(R.id.imageviw_history);
        // Shows only the first stored image for the patient. A patient without stored images, or
        // bytes that cannot be decoded, leave the view empty.
        if (!listBladderInfoBeans.isEmpty()) {
            byte[] bytes = listBladderInfoBeans.get(0).getImageBytes();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            imageviewHistory.setImageBitmap(bitmap);
        }
        return view;
    }
}
