/*
 * Exercises the administrator side of Settings. adminLogin opens the password_management
 * preference and returns the LoginActivity intent it starts, and the tests submit passwords to
 * that login through PatientsTest.login. One test saves new admin and history passwords in
 * PasswordActivity and checks that the Patients login then accepts only the new history password.
 * The other enters four numeric codes at the admin login and checks their effects on the Probe,
 * the patient table, the language setting and the stored passwords.
 */
package cn.com.ixvorix.m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.com.ixvorix.m3.activity.LoginActivity;
import cn.com.ixvorix.m3.activity.MainActivity;
import cn.com.ixvorix.m3.activity.PasswordActivity;
import cn.com.ixvorix.m3.fragment.SettingsFragment;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.ormlite.PatientDAO;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Probe;

/**
 * Settings → password management → the administrator login, PasswordActivity and the service codes.
 */
public class PasswordTest extends AppTestCase {

    private Intent adminLogin() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PatientsTest.tab(main, R.id.tab_settings);
        // The settings screen sits in fragment_container, so it is fetched by container id.
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        android.preference.Preference preference = settings.findPreference("password_management");
        // The click listener is called directly, because a Preference row is not a view the test
        // can click.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("admin", intent.getStringExtra("info"));
        return intent;
    }

    @Test
    public void changedPasswordsGuardThePatientsTab() {
        // The default admin password leads straight to PasswordActivity.
        LoginActivity admin = PatientsTest.login(adminLogin(), "00000");
        Intent intent = shadowOf(admin).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
        PasswordActivity passwords = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((EditText) passwords.findViewById(R.id.edt_admin_password)).setText("24680");
        ((EditText) passwords.findViewById(R.id.edt_history_password)).setText("13579");
        ((CheckBox) passwords.findViewById(R.id.cbx_remember_history_password)).setChecked(true);
        passwords.findViewById(R.id.btn_save_password).performClick();
        assertTrue(passwords.isFinishing());
        // The upload password was not touched and keeps its default.
        assertEquals("00000", setting("upload_password"));
        assertEquals("yes", setting("remember_history_password"));

        Intent history = new Intent(app, LoginActivity.class).putExtra("info", "patients");
        // The old history password no longer opens the list, so the login screen stays open.
        assertFalse(PatientsTest.login(history, "00000").isFinishing());
        LoginActivity right = PatientsTest.login(history, "13579");
        // Result code 1 is what MainActivity receives before it shows the list.
        assertEquals(1, shadowOf(right).getResultCode());
        // Remembered: the next time the tab opens without a login.
        assertTrue(OrmliteUtils.checkLoginState(app, "patients_history_login_state"));
    }

    @Test
    public void serviceCodes() throws Exception {
        Probe probe = new Probe(Probe.TCP_PORT).start();
        try {
            // MainActivity makes the probe connection that these codes need.
            Robolectric.buildActivity(MainActivity.class).setup();
            idleUntil("the probe link", probe::isConnected);
            Intent intent = adminLogin();
            // These two codes make the app send commands 35 and 36 to the probe, which the wait
            // below checks.
            PatientsTest.login(intent, "99999");
            PatientsTest.login(intent, "28522");
            idleUntil("commands 35 and 36", () -> probe.commands().contains(35) && probe.commands().contains(36));
        } finally {
            probe.close();
        }

        PatientsTest.addPatient("Bob");
        OrmliteUtils.updateSettingsValue(app, "language", "german");
        // With a second patient added and the language set to german, this code leaves one patient
        // and puts the language back to chinese.
        PatientsTest.login(new Intent(app, LoginActivity.class).putExtra("info", "admin"), "16217");
        assertEquals(1, new PatientDAO(app).selectAll().size());
        assertEquals("chinese", setting("language"));

        OrmliteUtils.updateSettingsValue(app, "admin_password", "1");
        OrmliteUtils.updateSettingsValue(app, "history_password", "2");
        OrmliteUtils.updateSettingsValue(app, "upload_password", "3");
        // This code resets all three passwords to 00000, and the login screen stays open.
        LoginActivity reset = PatientsTest.login(new Intent(app, LoginActivity.class).putExtra("info", "admin"), "21650");
        assertFalse(reset.isFinishing());
        assertEquals("00000", setting("admin_password"));
        assertEquals("00000", setting("history_password"));
        assertEquals("00000", setting("upload_password"));
    }
}
