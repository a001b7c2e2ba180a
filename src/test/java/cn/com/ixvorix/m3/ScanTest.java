package cn.com.ixvorix.m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvorix.m3.activity.CalibrateActivity;
import cn.com.ixvorix.m3.activity.MainActivity;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.bmp.BladderBMP;
import cn.com.ixvorix.m3.fragment.HomeFragment;
import cn.com.ixvorix.m3.fragment.UrineAlarmFragment;
import cn.com.ixvorix.m3.ormlite.BladderInfoDAO;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.ormlite.PatientBean;
import cn.com.ixvorix.m3.ormlite.PatientDAO;
import cn.com.ixvorix.m3.patientinfo.PatientInfo;
import cn.com.ixvorix.m3.wifi.WifiProtocol;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Probe;

/**
 * The live scan, Save, the gender button, the power read-out and the probe side of calibration: the app's probe link
 * (UILApplication → TCPInstance → EventBus → HomeFragment) against the stand-in probe on loopback.
 */
public class ScanTest extends AppTestCase {
    private Probe probe;
    private ActivityController<MainActivity> controller;
    private Activity main;
    private Events events;

    @Before
    public void connectToTheProbe() throws Exception {
        probe = new Probe(Probe.TCP_PORT).start();
        // Made before the screen is built, so its counts cover every message from start-up on.
        events = new Events();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Every test relies on this link; setup returns only once the probe reports the app
        // connected.
        idleUntil("the probe link", probe::isConnected);
    }

    @After
    public void closeTheProbe() throws Exception {
        probe.close();
    }

    private TextView text(int id) {
        return main.findViewById(id);
    }

    private void scan(int volume) throws Exception {
        // The count is taken before asking, so only this scan's three frames end the wait: a
        // second scan after a first waits for 6, not 3.
        int frames = events.count(Global.MESSAGE_IMAGE_DATA);
        probe.scan(volume);
        idleUntil("three frames", () -> events.count(Global.MESSAGE_IMAGE_DATA) == frames + 3);
    }

    private int count(int command) {
        int n = 0;
        // Counts repeats rather than presence, so a code sent twice shows as 2.
        for (int c : probe.commands()) {
            if (c == command) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aScanShowsItsVolumeAndIsAcknowledgedOnce() throws Exception {
        scan(250);
        assertEquals("250ml", text(R.id.tv_volume_in_home_fragment).getText().toString());
        assertEquals("01", text(R.id.tv_real_image_num).getText().toString());
        ImageView image = main.findViewById(R.id.imageview_realtime);
        assertEquals(500, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(main.findViewById(R.id.floatingActionButton).isEnabled());
        // The code the app sends to acknowledge image 1; once it appears, a 300 ms pause gives a
        // duplicate time to arrive before the count is checked again.
        int ack = WifiProtocol.getProtocolImageNum(1);
        idleUntil("the acknowledgement", () -> count(ack) == 1);
        Thread.sleep(300);
        assertEquals(1, count(ack));
    }

    @Test
    public void hiddenHomeKeepsItsScanAndTakesTheNextOne() throws Exception {
        scan(250);
        // Command 13 is counted before the tab switches; the same count later shows that hiding
        // and showing Home and a scan taken while hidden sent no more of it.
        int genderCommands = count(13);
        PatientsTest.tab(main, R.id.tab_settings);
        PatientsTest.tab(main, R.id.tab_home);
        assertEquals("250ml", text(R.id.tv_volume_in_home_fragment).getText().toString());
        assertTrue(main.findViewById(R.id.floatingActionButton).isEnabled());
        PatientsTest.tab(main, R.id.tab_settings);
        // This scan arrives while Settings is shown and Home is hidden; its acknowledgement still
        // goes out, making two for image 1.
        scan(275);
        int ack = WifiProtocol.getProtocolImageNum(1);
        idleUntil("the second acknowledgement", () -> count(ack) == 2);
        assertEquals(genderCommands, count(13));
        PatientsTest.tab(main, R.id.tab_home);
        assertEquals("275ml", text(R.id.tv_volume_in_home_fragment).getText().toString());
        ((EditText) main.findViewById(R.id.edt_name_in_home_fragment)).setText("Eve");
        main.findViewById(R.id.floatingActionButton).performClick();
        // Saving from the restored Home stores the volume of the scan taken while it was hidden.
        assertEquals("275ml", new PatientDAO(app).selectByName("Eve").get(0).getVolume());
    }

    @Test
    public void saveStoresThePatientWithTheStoredGenderAndListsIt() throws Exception {
        // Reopened with "child" stored and the history login remembered; the Patients list left in select mode.
        OrmliteUtils.updateSettingsValue(app, "gender", "child");
        OrmliteUtils.updateSettingsValue(app, "remember_history_password", "yes");
        OrmliteUtils.updateSettingsValue(app, "patients_history_login_state", "yes");
        // Destroyed and built again so the new screen reads the settings stored just above.
        controller.destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PatientsTest.tab(main, R.id.tab_patients);
        // A long press on the first card puts the list into select mode before the scan.
        PatientsTest.card(main, 0).performLongClick();
        PatientsTest.tab(main, R.id.tab_home);
        scan(250);
        ((EditText) main.findViewById(R.id.edt_id_in_home_fragment)).setText("P-7");
        ((EditText) main.findViewById(R.id.edt_name_in_home_fragment)).setText("Alice");
        ((EditText) main.findViewById(R.id.edt_age_in_home_fragment)).setText("33");
        View save = main.findViewById(R.id.floatingActionButton);
        save.performClick();

        // Exactly one patient is stored, with the form's fields, the scan's volume, the stored
        // gender and one bladder record linked by the patient's key.
        List<PatientBean> found = new PatientDAO(app).selectByName("Alice");
        assertEquals(1, found.size());
        assertEquals("P-7", found.get(0).getId());
        assertEquals("33", found.get(0).getAge());
        assertEquals("250ml", found.get(0).getVolume());
        assertEquals("child", found.get(0).getGender());
        assertEquals(1, new BladderInfoDAO(app).queryByForeignKey(found.get(0).getKey()).size());
        // A completed save clears the form and disables Save.
        assertEquals("", ((EditText) main.findViewById(R.id.edt_name_in_home_fragment)).getText().toString());
        assertFalse(save.isEnabled());
        // The first bundle the recorder caught is the REFRESH post that carries the new patient.
        PatientInfo posted = (PatientInfo) events.bundles.get(0).getSerializable("newpatient");
        assertEquals("REFRESH", events.bundles.get(0).getString("cmd"));
        assertEquals("Alice", posted.name);
        assertEquals("P-7", posted.id);
        PatientsTest.tab(main, R.id.tab_patients);
        // Two cards, the patient already in the database and Alice listed first; select mode stays
        // on, with her box shown and unchecked.
        assertEquals(2, PatientsTest.listed(main));
        View card = PatientsTest.card(main, 0);
        assertEquals("Alice", ((TextView) card.findViewById(R.id.tv_name_in_cardview)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.cbx_in_patient_card).getVisibility());
        assertFalse(((CheckBox) card.findViewById(R.id.cbx_in_patient_card)).isChecked());
    }

    @Test
    public void aVolumeAtTheThresholdRaisesTheAlarm() throws Exception {
        // With a 200ml threshold a scan of 85 shows no dialog while a scan of exactly 200 raises
        // the alarm and vibrates, so reaching the threshold is enough.
        OrmliteUtils.updateSettingsValue(app, "alertthreshold", "200ml");
        scan(85);
        assertNull(main.getFragmentManager().findFragmentByTag(""));
        scan(200);
        DialogFragment alarm = (DialogFragment) main.getFragmentManager().findFragmentByTag("");
        assertTrue(alarm instanceof UrineAlarmFragment);
        assertEquals("200ml", ((TextView) alarm.getView().findViewById(R.id.textVolume)).getText().toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void genderButtonCyclesAndTellsTheProbe() throws Exception {
        // genderNum is static and can outlive a test, so it is reset to start the cycle from a
        // known point.
        setStatic(HomeFragment.class, "genderNum", 0);
        View gender = main.findViewById(R.id.btn_gender_in_home_fragment);
        gender.performClick();
        assertEquals("female", setting("gender"));
        gender.performClick();
        assertEquals("femaleH", setting("gender"));
        // Each click stores the next gender and sends a command; 14 must reach the probe before
        // 15.
        idleUntil("two gender commands", () -> probe.commands().containsAll(Arrays.asList(14, 15)));
        List<Integer> commands = probe.commands();
        assertTrue(commands.indexOf(14) < commands.indexOf(15));
    }

    @Test
    public void theProbeGetsTheStoredGenderAndTheCycleGoesOnFromIt() throws Exception {
        setStatic(HomeFragment.class, "genderNum", 0);
        // With child stored and the screen rebuilt, start-up sends command 16 once and no further
        // 13, and the next click moves on to phantom with command 17.
        OrmliteUtils.updateSettingsValue(app, "gender", "child");
        int males = count(13);
        controller.destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("the stored gender", () -> count(16) == 1);
        assertEquals(males, count(13));
        main.findViewById(R.id.btn_gender_in_home_fragment).performClick();
        assertEquals("phantom", setting("gender"));
        idleUntil("phantom", () -> count(17) == 1);
    }

    @Test
    public void intelligentModeMarksTheBladderOnASavedScan() {
        // Reads the image bytes of the first stored patient's first scan, so this test relies on
        // the database already holding a patient.
        byte[] saved = new BladderInfoDAO(app).queryByForeignKey(new PatientDAO(app).selectAll().get(0).getKey()).get(0).getImageBytes();
        Bitmap scan = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        Bitmap marked = BladderBMP.createBladderIntelligentModeBitmap(scan, (char) 250, (char) 250, (char) 200, (char) 200);
        assertEquals(Color.rgb(4, 252, 4), marked.getPixel(250, 200));
    }

    @Test
    public void shortOrMalformedPacketsChangeNothing() throws Exception {
        scan(250);
        byte[] preScan = Probe.packet(0, 0, 0);
        byte[] badMagic = preScan.clone();
        badMagic[0] = 0;
        // Three bad packets: one byte short, a zeroed first byte, and empty. Each still reaches
        // the recorder, taking the count from the scan's 3 to 6, yet the shown volume and Save
        // stay as the good scan left them.
        probe.sendFrame(WifiProtocol.FRAME_SCAN, Arrays.copyOf(preScan, preScan.length - 1));
        probe.sendFrame(WifiProtocol.FRAME_SCAN, badMagic);
        probe.sendFrame(WifiProtocol.FRAME_SCAN, new byte[0]);
        idleUntil("the bad packets", () -> events.count(Global.MESSAGE_IMAGE_DATA) == 6);
        assertEquals("250ml", text(R.id.tv_volume_in_home_fragment).getText().toString());
        assertTrue(main.findViewById(R.id.floatingActionButton).isEnabled());
    }

    @Test
    public void calibrationFollowsTheProbeToSuccess() throws Exception {
        CalibrateActivity calibrate = Robolectric.setupActivity(CalibrateActivity.class);
        // Starting calibration sends command 34; the wait ends when the result image shows, and by
        // then the progress ring must be gone and the success picture set.
        calibrate.findViewById(R.id.btn_start).performClick();
        ImageView result = calibrate.findViewById(R.id.imageView_calibrate_result);
        idleUntil("the calibration result", () -> result.getVisibility() == View.VISIBLE);
        assertTrue(probe.commands().contains(34));
        RingProgressBar ring = calibrate.findViewById(R.id.progressbar_calibrate);
        assertEquals(View.GONE, ring.getVisibility());
        assertEquals(R.drawable.ic_status_calibrate_success, shadowOf(result.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void powerDatagramsShowOnTheMainScreen() throws Exception {
        // A static call rather than one on the connected probe; the wait ends when the read-out
        // ends with a space and 42%.
        Probe.sendPower(42);
        idleUntil("the power level", () -> text(R.id.tv_power).getText().toString().endsWith(" 42%"));
    }
}
