/*
 * Password gate whose behaviour depends on the "info" extra: "patients", "upload" or "admin".
 * Passwords are checked by OrmliteUtils.checkLoginAccess against the named setting. A match
 * records a login state and then returns result 1, opens UploadActivity, or opens
 * PasswordActivity; a mismatch swaps in a failed-lock image and shakes it. In admin mode a set of
 * fixed service codes is checked before the stored password and runs device commands or database
 * actions instead of logging in.
 */
package cn.com.ixvorix.m3.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.animation.MyAnimation;
import cn.com.ixvorix.m3.language.LanguageUtil;
import cn.com.ixvorix.m3.ormlite.DatabaseHelper;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.theme.ThemeUtil;
import cn.com.ixvorix.m3.utils.Equipment;
import cn.com.ixvorix.m3.utils.KeyboardUtils;
import cn.com.ixvorix.m3.wifi.TCPInstance;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView imageviewLoginLocck;
    TextView textviewPasswordName;
    EditText edtLoginPassword;
    Button btnCancel;
    Button btnLogin;
    /**
     * Read once in onCreate and reused by onClick to choose the mode; the caller must supply it,
     * since a missing extra gives null and equals on it throws.
     */
    String info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageUtil.setAppLanguage(this);
        super.onCreate(savedInstanceState);
        if(!Equipment.isTablet(this)){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        setContentView(R.layout.activity_login);
        ThemeUtil.setTheme(this);

        imageviewLoginLocck = findViewById(R.id.imageview_login_lock);
        textviewPasswordName = findViewById(R.id.textview_password_name);
        edtLoginPassword = findViewById(R.id.edt_login_password);
        btnCancel = findViewById(R.id.btn_cancel);
        btnLogin = findViewById(R.id.btn_login);
        imageviewLoginLocck.setOnClickListener(this);
        textviewPasswordName.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        Intent intent = getIntent();
        info = intent.getStringExtra("info");
        // A value outside the three modes leaves the label as the layout defines it.
        if (info.equals("patients"))
            textviewPasswordName.setText(R.string.history_info_password_title);
        if (info.equals("upload"))
            textviewPasswordName.setText(R.string.upload_password_title);
        if (info.equals("admin"))
            textviewPasswordName.setText(R.string.administrator_password_title);

    }

    @Override
    public void onClick(View v) {
        // The lock image and the password label are also registered as listeners, but no case
        // matches them, so tapping them does nothing.
        switch (v.getId()) {
            case R.id.btn_cancel:
                this.finish();
                break;
            case R.id.btn_login:
                if (info.equals("patients")) {
                    if (OrmliteUtils.checkLoginAccess(this, "history_password", edtLoginPassword.getText().toString())) {
                        // Result code 1 with no data tells the caller the history password was
                        // accepted; the saved login state records it in the settings table as
                        // well.
                        setResult(1, null);
                        OrmliteUtils.updateSettingsValue(this, "patients_history_login_state", "yes");
                        KeyboardUtils.hideSoftKeyboard(this);
                        finish();
                    } else {
                        imageviewLoginLocck.setImageResource(R.drawable.picture_lock_failed);
                        MyAnimation.startShakeByViewAnim(imageviewLoginLocck, 1, 1, 30, 400);
                    }
                } else if (info.equals("upload")) {
                    if (OrmliteUtils.checkLoginAccess(this, "upload_password", edtLoginPassword.getText().toString())) {
                        OrmliteUtils.updateSettingsValue(this, "upload_login_state", "yes");
                        // This screen finishes after opening UploadActivity, so going back does
                        // not return to the password prompt.
                        Intent intent = new Intent(this, UploadActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        imageviewLoginLocck.setImageResource(R.drawable.picture_lock_failed);
                        MyAnimation.startShakeByViewAnim(imageviewLoginLocck, 1, 1, 30, 400);
                    }
                } else if (info.equals("admin")) {
                    // service codes trigger device or database actions
                    if (edtLoginPassword.getText().toString().equals("99999")) {
                        // Each service code clears the field and keeps the screen open. Because
                        // the codes are compared before the stored admin password, an admin
                        // password equal to one of them would never open PasswordActivity.
                        TCPInstance.getInstance().send(35);
                        edtLoginPassword.setText("");
                    } else if (edtLoginPassword.getText().toString().equals("16217")) {
                        DatabaseHelper.getInstance(this).initDatabaseData();
                        edtLoginPassword.setText("");
                    } else if (edtLoginPassword.getText().toString().equals("28522")) {
                        TCPInstance.getInstance().send(36);
                        edtLoginPassword.setText("");
                    }else if (edtLoginPassword.getText().toString().equals("21650")) {
                        // This code sets all three password settings to "00000"; unlike the other
                        // codes it neither clears the field nor closes the screen.
                        OrmliteUtils.updateSettingsValue(this, "admin_password", "00000");
                        OrmliteUtils.updateSettingsValue(this, "upload_password", "00000");
                        OrmliteUtils.updateSettingsValue(this, "history_password", "00000");
                    } else if (OrmliteUtils.checkLoginAccess(this, "admin_password", edtLoginPassword.getText().toString())) {
                        Intent intent = new Intent(this, PasswordActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // A wrong password leaves the entered text in place and only changes and
                        // shakes the lock image.
                        imageviewLoginLocck.setImageResource(R.drawable.picture_lock_failed);
                        MyAnimation.startShakeByViewAnim(imageviewLoginLocck, 1, 1, 30, 400);
                    }
                }
                break;
        }
    }
}
