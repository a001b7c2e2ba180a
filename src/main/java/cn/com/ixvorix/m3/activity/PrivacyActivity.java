/*
 * Displays a privacy policy read from a raw JSON resource and picks the text by the app's stored
 * language setting. onCreate does the work in order: it fixes the orientation by device type,
 * enables the action bar's up button, reads the first line of the resource, parses it as a JSON
 * object and copies one of its content fields into the text view. onOptionsItemSelected closes the
 * screen when that up button is tapped.
 */
package cn.com.ixvorix.m3.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.utils.Equipment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrivacyActivity extends AppCompatActivity {

    TextView tvPrivacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are held to portrait and tablets to landscape. The request is made only when the
        // current orientation is the other one: a phone opened in landscape is switched, while a
        // phone already in portrait gets no request.
        if (!Equipment.isTablet(this)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
            }
        }
        setContentView(R.layout.activity_privacy);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here is what produces the android.R.id.home item that
        // onOptionsItemSelected handles.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.privacy_policy);
        tvPrivacyPolicy=findViewById(R.id.tv_privacy_policy);
        InputStream inputStream=getResources().openRawResource(R.raw.privacy_policy);
        InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
        BufferedReader buffreader=new BufferedReader(inputStreamReader);

        String line=null;
        try {
            // Only one line is read, so the whole JSON object must sit on the first line of the
            // raw file, and any text after the first line break is ignored.
            line=buffreader.readLine();
            buffreader.close();
            inputStreamReader.close();
            inputStream.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        JSONObject jsonObject= JSON.parseObject(line);
        String language=OrmliteUtils.getSettingValueByName(this,"language");
        // The stored language value selects the field. "chinese" uses content_cn and "chineseC"
        // uses content_cn_rtw. Every other listed language, such as spanish or german, shows
        // content_en. A value that is not listed sets no text at all.
        switch (language){
            case "english":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "chinese":
               tvPrivacyPolicy.setText(jsonObject.getString("content_cn"));
                break;
            case "spanish":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "german":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "french":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "italian":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "portuguese":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "danish":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "dutch":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "finnish":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "swedish":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "norwegian":
                tvPrivacyPolicy.setText(jsonObject.getString("content_en"));
                break;
            case "chineseC":
                tvPrivacyPolicy.setText(jsonObject.getString("content_cn_rtw"));
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the home tap as handled, and any other item goes to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
