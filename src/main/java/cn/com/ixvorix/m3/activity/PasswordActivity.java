/*
 * Lets the administrator replace the administrator, history and upload passwords and set the two
 * remember flags, all stored as settings rows through OrmliteUtils. The check boxes start from the
 * stored flags. Save writes each non-blank password, always writes both flags as VALUE_YES or
 * VALUE_NO, hides the keyboard, shows a one-second toast and closes. Cancel closes without writing
 * anything.
 */
package cn.com.ixvorix.m3.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.language.LanguageUtil;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.ormlite.SettingsConstant;
import cn.com.ixvorix.m3.theme.ThemeUtil;
import cn.com.ixvorix.m3.utils.KeyboardUtils;
import cn.com.ixvorix.m3.widget.CustomToast;

/**
 * 密码管理 (opened after the administrator login): new administrator, history and upload passwords, and whether the
 * history and upload passwords are remembered. A password box left empty keeps that password.
 */
public class PasswordActivity extends AppCompatActivity {
    EditText edtAdminPassword;
    EditText edtHistoryPassword;
    EditText edtUploadPassword;
    CheckBox cbxRememberHistory;
    CheckBox cbxRememberUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageUtil.setAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        ThemeUtil.setTheme(this);
        setTitle(R.string.password_management);

        edtAdminPassword = findViewById(R.id.edt_admin_password);
        edtHistoryPassword = findViewById(R.id.edt_history_password);
        edtUploadPassword = findViewById(R.id.edt_upload_password);
        cbxRememberHistory = findViewById(R.id.cbx_remember_history_password);
        cbxRememberUpload = findViewById(R.id.cbx_remember_upload_password);
        // A box is checked only when its stored value is exactly VALUE_YES; any other value leaves
        // it unchecked.
        cbxRememberHistory.setChecked(isYes(SettingsConstant.NAME_REMEMBER_PATIENTS_HISTORY_PASSWORD));
        cbxRememberUpload.setChecked(isYes(SettingsConstant.NAME_REMEMBER_UPLOAD_PASSWORD));

        findViewById(R.id.btn_cancel_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_save_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword(edtAdminPassword, SettingsConstant.NAME_ADMIN_PASSWORD);
                savePassword(edtHistoryPassword, SettingsConstant.NAME_PATIENTS_HISTORY_PASSWORD);
                savePassword(edtUploadPassword, SettingsConstant.NAME_UPLOAD_PASSWORD);
                OrmliteUtils.updateSettingsValue(PasswordActivity.this, SettingsConstant.NAME_REMEMBER_PATIENTS_HISTORY_PASSWORD,
                        cbxRememberHistory.isChecked() ? SettingsConstant.VALUE_YES : SettingsConstant.VALUE_NO);
                OrmliteUtils.updateSettingsValue(PasswordActivity.this, SettingsConstant.NAME_REMEMBER_UPLOAD_PASSWORD,
                        cbxRememberUpload.isChecked() ? SettingsConstant.VALUE_YES : SettingsConstant.VALUE_NO);
                // Hides the keyboard of whichever box has focus, and does nothing when none has.
                KeyboardUtils.hideSoftKeyboard(PasswordActivity.this);
                // After 1000 ms CustomToast cancels its long toast.
                CustomToast.showToast(PasswordActivity.this, getString(R.string.saved), 1000);
                finish();
            }
        });
    }

    private boolean isYes(String name) {
        return OrmliteUtils.getSettingValueByName(this, name).equals(SettingsConstant.VALUE_YES);
    }

    private void savePassword(EditText editText, String name) {
        // The text is trimmed first, so a box holding only spaces counts as empty and keeps the
        // stored password; surrounding spaces are never saved.
        String password = editText.getText().toString().trim();
        if (!password.isEmpty()) {
            OrmliteUtils.updateSettingsValue(this, name, password);
        }
    }
}
