/*
 * Tests the Patients tab of MainActivity and supplies static helpers that the other tests reuse.
 * openPatients marks the history login as remembered so the tab opens without LoginActivity,
 * addPatient saves an image-less patient through OrmliteUtils, and login fills in and submits a
 * LoginActivity built from a given intent. The RecyclerView and fragments update through posted
 * main-looper work, so UI steps are followed by layout() before views are read. The tests cover
 * the password gate, whole-name search, selection and deletion, editing through the EDIT dialog,
 * and opening a card's image.
 */
package cn.com.ixvorix.m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.ixvorix.m3.activity.ImageActivity;
import cn.com.ixvorix.m3.activity.LoginActivity;
import cn.com.ixvorix.m3.activity.MainActivity;
import cn.com.ixvorix.m3.fragment.PatientsFragment;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.ormlite.PatientDAO;
import cn.com.ixvorix.m3.patientinfo.BladderImageInfo;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Patients tab behind the history password, search, select and delete, edit, and a card's image.
 */
public class PatientsTest extends AppTestCase {

    /**
     * MainActivity with the Patients tab open through a remembered login.
     */
    static Activity openPatients() {
        // Both settings are set, a remembered password and a stored login state, so the tab opens
        // without the password screen.
        OrmliteUtils.updateSettingsValue(org.robolectric.RuntimeEnvironment.getApplication(), "remember_history_password", "yes");
        OrmliteUtils.updateSettingsValue(org.robolectric.RuntimeEnvironment.getApplication(), "patients_history_login_state", "yes");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.tab_patients);
        return main;
    }

    static void layout() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, so posted layout
        // and adapter updates happen before any assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void tab(Activity main, int id) {
        main.findViewById(id).performClick();
        layout();
    }

    static View card(Activity main, int position) {
        // getChildAt indexes rows currently attached on screen, so position is a view position and
        // is valid only for laid-out rows.
        return ((RecyclerView) main.findViewById(R.id.recyclerView_Patients)).getChildAt(position);
    }

    static int listed(Activity main) {
        // Counts adapter items, which can include rows not on screen, unlike card.
        return ((RecyclerView) main.findViewById(R.id.recyclerView_Patients)).getAdapter().getItemCount();
    }

    static void addPatient(String name) {
        // Each added patient gets ID- plus its name, fixed age, sex, volume and time, and an empty
        // image list, so its card opens an empty image screen.
        OrmliteUtils.savePatientInfo(org.robolectric.RuntimeEnvironment.getApplication(), "ID-" + name, name, "50", "female", "300ml", "2026/12/01 10:00", new ArrayList<BladderImageInfo>());
    }

    static LoginActivity login(Intent intent, String password) {
        // setup takes the activity through create, start and resume, so its views exist before the
        // password is typed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_password)).setText(password);
        // Returns the activity after the click so callers can check isFinishing, its result code
        // or the next started activity.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void historyPasswordGuardsTheList() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a remembered login, the tab click starts LoginActivity with info=patients
        // instead of switching tabs.
        main.findViewById(R.id.tab_patients).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("patients", intent.getStringExtra("info"));

        LoginActivity wrong = login(intent, "12345");
        ImageView lock = wrong.findViewById(R.id.imageview_login_lock);
        // A wrong password swaps the lock image to picture_lock_failed and keeps the screen open.
        assertEquals(R.drawable.picture_lock_failed, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertFalse(wrong.isFinishing());

        LoginActivity right = login(intent, "00000");
        assertTrue(right.isFinishing());
        assertEquals(1, shadowOf(right).getResultCode());
        // Robolectric does not route the result back by itself, so the test hands result code 1 to
        // MainActivity.
        shadowOf(main).receiveResult(intent, 1, null);
        layout();
        assertTrue(main.getFragmentManager().findFragmentByTag(PatientsFragment.class.getName()).isVisible());
        assertEquals(1, listed(main));
        assertEquals("Demo", ((TextView) card(main, 0).findViewById(R.id.tv_name_in_cardview)).getText().toString());
        // Only the seeded Demo patient exists, so the total reads 1.
        assertEquals("Total:1", ((TextView) main.findViewById(R.id.tv_total)).getText().toString());
    }

    @Test
    public void searchMatchesWholeNamesAndAnEmptyBoxReloadsAll() {
        addPatient("Bob");
        addPatient("Carol");
        Activity main = openPatients();
        assertEquals(3, listed(main));
        EditText search = main.findViewById(R.id.edittext_search);
        search.setText("Bob");
        // Search runs on the IME search action, not while typing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, listed(main));
        search.setText("Bo");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Bo finds nothing, because search matches whole names, not prefixes.
        assertEquals(0, listed(main));
        search.setText("");
        // Clearing the box reloads all three rows without any search action.
        assertEquals(3, listed(main));
    }

    @Test
    public void selectAllAndDeleteRemovesFromListAndDatabase() {
        addPatient("Bob");
        Activity main = openPatients();
        // A long click enters selection mode, which shows the select-all bar and a checkbox on
        // every card.
        card(main, 0).performLongClick();
        layout();
        assertEquals(View.VISIBLE, main.findViewById(R.id.constrain_selectall).getVisibility());
        assertEquals(View.VISIBLE, card(main, 1).findViewById(R.id.cbx_in_patient_card).getVisibility());
        main.findViewById(R.id.checkbox_select_all).performClick();
        main.findViewById(R.id.button_delete_selected).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion happens only after the confirm dialog's positive button is clicked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layout();
        assertEquals(0, listed(main));
        // Both rows are gone from the database as well as from the list.
        assertEquals(0, new PatientDAO(app).selectAll().size());
        assertEquals("Total:0", ((TextView) main.findViewById(R.id.tv_total)).getText().toString());
    }

    @Test
    public void anUntickedPatientStaysWhenTheTickedOnesAreDeleted() {
        addPatient("Bob");
        Activity main = openPatients();
        card(main, 0).performLongClick();
        layout();
        // Both cards are ticked. Since Demo survives the delete, card 1 is Demo and card 0 is Bob.
        card(main, 0).findViewById(R.id.cbx_in_patient_card).performClick();
        card(main, 1).findViewById(R.id.cbx_in_patient_card).performClick();
        layout();
        // Unticking Demo leaves only Bob selected for deletion.
        card(main, 1).findViewById(R.id.cbx_in_patient_card).performClick();
        layout();
        main.findViewById(R.id.button_delete_selected).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layout();
        assertEquals(1, listed(main));
        assertEquals("Demo", new PatientDAO(app).selectAll().get(0).getName());
    }

    @Test
    public void editingAPatientChangesItsRow() {
        Activity main = openPatients();
        card(main, 0).findViewById(R.id.btn_modify_in_cardview).performClick();
        layout();
        // The edit dialog is shown under the tag EDIT.
        DialogFragment edit = (DialogFragment) main.getFragmentManager().findFragmentByTag("EDIT");
        EditText name = edit.getView().findViewById(R.id.edt_name_in_edit_fragment);
        // The name box must be at least 200 dp wide; density converts dp to pixels, so at density
        // 2 that is 400 px.
        assertTrue(name.getWidth() >= 200 * app.getResources().getDisplayMetrics().density);
        assertEquals("Demo", name.getText().toString());
        name.setText("Dana");
        edit.getView().findViewById(R.id.btn_save_in_edit_fragment).performClick();
        layout();
        assertEquals("Dana", new PatientDAO(app).selectAll().get(0).getName());
        // The card shows the new name without the tab being reopened.
        assertEquals("Dana", ((TextView) card(main, 0).findViewById(R.id.tv_name_in_cardview)).getText().toString());
    }

    @Test
    public void aCardOpensItsSavedImageAndOneWithoutAnImageAnEmptyScreen() {
        addPatient("Bob");
        Activity main = openPatients();
        // Card 1 is Demo, whose seeded frame opens as a 500-pixel-wide bitmap.
        card(main, 1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ImageView view = image.findViewById(R.id.imageviw_history);
        assertEquals(500, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        card(main, 0).performClick();
        ImageActivity none = Robolectric.buildActivity(ImageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Bob has no images, so ImageActivity opens with no drawable.
        assertNull(((ImageView) none.findViewById(R.id.imageviw_history)).getDrawable());
    }
}
