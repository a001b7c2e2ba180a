/*
 * Hosts an ImageFragment in image_container and passes it the patient key read from the launching
 * intent's "patientkey" extra, which is 0 when the extra is absent.
 */
package cn.com.ixvorix.m3.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.fragment.ImageFragment;
import cn.com.ixvorix.m3.language.LanguageUtil;
import cn.com.ixvorix.m3.theme.ThemeUtil;

/**
 * Shows the saved scan of the patient whose key comes in the intent's "patientkey".
 */
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, ahead of any view being inflated.
        LanguageUtil.setAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ThemeUtil.setTheme(this);
        // On a restore, the fragment manager brings the earlier fragment back, so adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            ImageFragment imageFragment = new ImageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("patientkey", getIntent().getIntExtra("patientkey", 0));
            imageFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.image_container, imageFragment).commit();
        }
    }
}
