/*
 * Drives the three export routes for patients queued in the static PatientsFragment.exportList.
 * ClientInstance pushes them to a socket on UploadReceiver.PORT, FolderInstance writes one
 * uuid.json file per patient under the external-storage export folder, and USBServerInstance
 * writes length-prefixed frames to an attached USB accessory. Each route reports through a
 * TransferListener whose onProgress count the tests poll with idleUntil, and a patient that has
 * been sent leaves the shared list, so tests that start an exporter directly clear and refill that
 * list first. The UI tests reach the same exporters through the PatientsTest helpers, the upload
 * login and UploadActivity.
 */
package cn.com.ixvorix.m3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvorix.m3.activity.LoginActivity;
import cn.com.ixvorix.m3.activity.UploadActivity;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.export.TransferListener;
import cn.com.ixvorix.m3.export.folder.FolderInstance;
import cn.com.ixvorix.m3.export.usb.USBServerInstance;
import cn.com.ixvorix.m3.export.wifi.ClientInstance;
import cn.com.ixvorix.m3.fragment.PatientsFragment;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.ormlite.PatientBean;
import cn.com.ixvorix.m3.ormlite.PatientDAO;
import cn.com.ixvorix.m3.sdcard.SDOperator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.UploadReceiver;

/**
 * Selected patients go to the PC over Wi-Fi (stand-in receiver), to a folder, or over USB.
 */
public class ExportTest extends AppTestCase {

    /**
     * Selects all patients (the demo patient and Bob) and taps upload; returns the activity this started.
     */
    private Intent uploadAll() {
        // Bob joins the seeded Demo patient, so the upload covers two rows.
        PatientsTest.addPatient("Bob");
        Activity main = PatientsTest.openPatients();
        // A long click on a card enters selection mode, which shows the select-all box and the
        // upload button used next.
        PatientsTest.card(main, 0).performLongClick();
        main.findViewById(R.id.checkbox_select_all).performClick();
        main.findViewById(R.id.button_upload_selected).performClick();
        // Upload does not export by itself; it starts another activity, and the caller checks that
        // intent.
        return shadowOf(main).getNextStartedActivity();
    }

    private static int background(ImageView view) {
        // Reads which drawable resource the background was inflated from, so tests compare
        // R.drawable ids rather than pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void uploadSendsTheSelectedPatientsToThePc() throws Exception {
        // Auto-connect is switched on so the test can see UploadActivity pause it and resume it
        // through the MESSAGE_WIFI_AUTOCONNECT messages.
        OrmliteUtils.updateSettingsValue(app, "wifi_auto_connect", "yes");
        Events events = new Events();
        // The receiver keeps received patients in memory and also writes each one as uuid.json
        // under target/received, which the isFile check below relies on.
        UploadReceiver receiver = new UploadReceiver(UploadReceiver.PORT, new File("target/received")).start();
        try {
            Intent intent = uploadAll();
            assertEquals("upload", intent.getStringExtra("info"));
            // The upload login accepts the default password and then starts UploadActivity.
            LoginActivity login = PatientsTest.login(intent, "00000");
            Intent upload = shadowOf(login).getNextStartedActivity();
            assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());

            ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class, upload).setup();
            TextView progress = controller.get().findViewById(R.id.tv_progress);
            // The last progress leaves the export list empty: "Finished".
            idleUntil("both patients", () -> progress.getText().toString().equals("Finished") && receiver.received().size() == 2);
            // Once both patients have arrived, the transfer icon must show the connected Wi-Fi
            // drawable.
            assertEquals(R.drawable.ic_wifi_connected, background(controller.get().findViewById(R.id.imageview_transfer_state)));
            List<JSONObject> received = receiver.received();
            assertEquals(2, received.size());
            // Arrival order is not fixed, so the Demo record is picked by name from either slot.
            JSONObject demo = received.get(0).getString("name").equals("Demo") ? received.get(0) : received.get(1);
            // The record reports a total of 2 for this two-patient upload, and image1 carries
            // Demo's frame bytes.
            assertEquals("2", demo.getString("total"));
            assertNotNull(demo.getBytes("image1"));
            assertTrue(new File("target/received/" + demo.getString("uuid") + ".json").isFile());

            // Wi-Fi auto-connect pauses while the screen is open.
            assertEquals(1, events.count(Global.MESSAGE_WIFI_AUTOCONNECT_NO));
            // Destroying the activity is what sends the YES message, so its count moves from 0 to
            // 1 only here.
            controller.destroy();
            assertEquals(1, events.count(Global.MESSAGE_WIFI_AUTOCONNECT_YES));
        } finally {
            // Closing in finally frees the port for later tests even when an assertion fails.
            receiver.close();
        }
    }

    /**
     * How many export threads of this class run.
     */
    private static long running(Class<?> exporter) {
        // Matches any frame whose class name starts with the exporter's name, so nested and
        // anonymous classes such as ClientInstance$1 count too; each matching thread counts once.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(exporter.getName()))).count();
    }

    /**
     * Stores the latest done count in current[0] and runs onFirst when the first patient
     * completes, on whatever thread calls onProgress; the array lets the callback and the test
     * share the value.
     */
    private static TransferListener progress(int[] current, Runnable onFirst) {
        return new TransferListener() {
            public void onConnected() {
            }

            public void onDisconnected() {
            }

            public void onReceive(byte[] buffer, int length) {
            }

            public void onProgress(int done, int total) {
                if (done == 1) {
                    onFirst.run();
                }
                current[0] = done;
            }

            public void onError(String error) {
            }
        };
    }

    @Test
    public void aPcThatDropsTheLinkGetsThePatientItMissedAfterTheReconnect() throws Exception {
        PatientsTest.addPatient("Bob");
        PatientsTest.addPatient("Carol");
        // The list is static and shared across tests, so it is cleared before being filled with
        // all three patients.
        PatientsFragment.exportList.clear();
        PatientsFragment.exportList.addAll(new PatientDAO(app).selectAll());
        int[] sent = new int[1];
        // The test itself plays the PC with a plain ServerSocket on the receiver's port, so it can
        // read raw frames.
        try (ServerSocket pc = new ServerSocket(UploadReceiver.PORT)) {
            // After the first patient the PC resets the link.
            ClientInstance.getInstance().init(app).setTransferListener(progress(sent, () -> {
                // Runs inside onProgress after the first patient: it accepts that connection and
                // closes it with linger 0, which sends a TCP reset instead of a normal close. The
                // 300 ms sleep holds the exporter's thread before it goes on.
                try (Socket first = pc.accept()) {
                    first.setSoLinger(true, 0);
                    first.close();
                    Thread.sleep(300);
                } catch (Exception e) {
                    // Wrapped unchecked because the listener method cannot throw checked
                    // exceptions.
                    throw new IllegalStateException(e);
                }
            })).startApTransfer();
            // sent reaches 3 only if Bob and Carol are also reported after the reset.
            idleUntil("all three patients", () -> sent[0] == 3);
            assertTrue(PatientsFragment.exportList.isEmpty());
            // The reconnect waits in the socket backlog until this accept, and it must carry the
            // two patients after the first, in order.
            DataInputStream second = new DataInputStream(pc.accept().getInputStream());
            for (String name : new String[]{"Bob", "Carol"}) {
                // Each frame opens with a 4-byte big-endian length that counts itself, so the JSON
                // body is that value minus 4; for example, a prefix of 104 leaves 100 bytes.
                byte[] frame = new byte[second.readInt() - 4];
                second.readFully(frame);
                assertEquals(name, JSON.parseObject(new String(frame, StandardCharsets.UTF_8)).getString("name"));
            }
        }
    }

    @Test
    public void anUploadStoppedWhileWaitingForThePcEndsBeforeTheNextStarts() throws Exception {
        PatientsFragment.exportList.clear();
        PatientsFragment.exportList.addAll(new PatientDAO(app).selectAll());
        // No PC listens: the transfer waits to reconnect when it is stopped and started again.
        ClientInstance wifi = ClientInstance.getInstance().init(app).setTransferListener(progress(new int[1], () -> {
        })).startApTransfer();
        // Gives the first transfer time to reach its wait for a connection before it is stopped.
        Thread.sleep(300);
        // Stop and start are chained on the same instance with no pause, so the old thread may
        // still be waiting when the new one begins.
        wifi.stopAPTrasfer().startApTransfer();
        Thread.sleep(1500);
        // After 1.5 s, exactly one ClientInstance thread may remain, meaning the stopped one has
        // ended.
        assertEquals(1, running(ClientInstance.class));
        // Stops the remaining thread so it does not keep retrying during later tests.
        wifi.stopAPTrasfer();
    }

    @Test
    public void aPatientThatCannotBeSavedStaysForTheNextExportAndTheRestAreSaved() throws Exception {
        PatientsTest.addPatient("Bob");
        PatientsTest.addPatient("Carol");
        List<PatientBean> patients = new PatientDAO(app).selectAll();
        PatientsFragment.exportList.clear();
        PatientsFragment.exportList.addAll(patients);
        File folder = new File(Environment.getExternalStorageDirectory(), SDOperator.EXPORT_FOLDER);
        // Bob's file cannot be written: a folder stands in its place.
        assertTrue(new File(folder, patients.get(1).getUuid() + ".json").mkdirs());
        // Counts successful saves; Bob's failed write must not add to it.
        int[] saved = new int[1];
        FolderInstance.getInstance().init(app).setTransferListener(progress(saved, () -> {
        })).startCopy2Folder();
        // Waits both for two successes and for the exporter thread to end, so the checks below see
        // the final export list.
        idleUntil("the folder export to end", () -> saved[0] == 2 && running(FolderInstance.class) == 0);
        assertEquals(2, saved[0]);
        assertTrue(new File(folder, patients.get(2).getUuid() + ".json").isFile());
        // Only Bob is left in the export list, so the next export tries him again.
        assertEquals("Bob", PatientsFragment.exportList.get(0).getName());
    }

    @Test
    public void theIconSwitchesToFolderExport() throws Exception {
        // A remembered upload password together with a stored login state lets the upload button
        // start UploadActivity directly, skipping LoginActivity.
        OrmliteUtils.updateSettingsValue(app, "remember_upload_password", "yes");
        OrmliteUtils.updateSettingsValue(app, "upload_login_state", "yes");
        Intent upload = uploadAll();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        ImageView icon = activity.findViewById(R.id.imageview_transfer_state);
        // The click switches the route from Wi-Fi to folder, and the folder export then runs until
        // the progress text reads Finished.
        icon.performClick();
        assertEquals(R.drawable.ic_folder, background(icon));
        TextView progress = activity.findViewById(R.id.tv_progress);
        idleUntil("both files", () -> progress.getText().toString().equals("Finished"));
        File folder = new File(Environment.getExternalStorageDirectory(), SDOperator.EXPORT_FOLDER);
        // Each selected patient must have a uuid.json file whose uuid field equals its file name.
        for (String uuid : new String[]{new PatientDAO(app).selectAll().get(0).getUuid(), new PatientDAO(app).selectAll().get(1).getUuid()}) {
            JSONObject file = JSON.parseObject(new String(Files.readAllBytes(new File(folder, uuid + ".json").toPath()), StandardCharsets.UTF_8));
            assertEquals(uuid, file.getString("uuid"));
        }
        // A second click switches back: the tag becomes WIFI and the icon shows the disconnected
        // Wi-Fi drawable, as no receiver listens in this test.
        icon.performClick();
        assertEquals("WIFI", icon.getTag());
        assertEquals(R.drawable.ic_wifi_disconnected, background(icon));
    }

    @Test
    public void usbSendsLengthPrefixedPatientsAndPassesOnWhatItReceives() throws Exception {
        // Robolectric's UsbManager shadow backs an opened accessory with this file, so its initial
        // content is what the app reads and anything the app writes lands after it.
        File accessoryFile = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        Files.write(accessoryFile.toPath(), "hello".getBytes(StandardCharsets.US_ASCII));
        UsbAccessory accessory = new UsbAccessory("ixvorix", "M3 PC", "export", "1", null, "0001");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        // With permission granted, init can open the accessory without a permission prompt.
        shadowOf(usb).grantPermission(accessory);

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int[] progress = new int[1];
        USBServerInstance.getInstance().init(app).setTransferListener(new TransferListener() {
            public void onConnected() {
            }

            public void onDisconnected() {
            }

            // Synchronized so chunks handed over by the reader thread are appended whole.
            public synchronized void onReceive(byte[] buffer, int length) {
                received.write(buffer, 0, length);
            }

            public void onProgress(int current, int total) {
                progress[0] = current;
            }

            public void onError(String error) {
            }
        });
        // Runs main-looper tasks posted during init for up to one simulated second before waiting
        // for the read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The app reads the file's initial hello bytes and passes them to onReceive.
        idleUntil("the accessory's bytes", () -> received.toString().startsWith("hello"));

        PatientsFragment.exportList.clear();
        PatientsFragment.exportList.add(new PatientDAO(app).selectAll().get(0));
        USBServerInstance.getInstance().startUsbTransfer();
        idleUntil("the patient sent", () -> progress[0] == 1);

        // The file now holds the 5 bytes of hello followed by what the app wrote, so the frame
        // begins at offset 5.
        byte[] written = Files.readAllBytes(accessoryFile.toPath());
        // The 4-byte big-endian length at offsets 5 to 8 counts itself, so it equals the file
        // length minus 5, and the JSON body runs from offset 9 for length minus 4 bytes. For
        // example, a 1009-byte file gives a length of 1004 and a 1000-byte body.
        int length = ByteBuffer.wrap(written, 5, 4).getInt();
        assertEquals(written.length - 5, length);
        JSONObject patient = JSON.parseObject(new String(written, 9, length - 4, StandardCharsets.UTF_8));
        assertEquals("Demo", patient.getString("name"));
        // image1 must be byte-for-byte the patient's first stored frame.
        assertArrayEquals(new PatientDAO(app).selectAll().get(0).getBladerFringes().iterator().next().getImageBytes(), patient.getBytes("image1"));
        // Stops the USB transfer so its threads do not outlive the test.
        USBServerInstance.getInstance().stopUsbTrasfer();
    }
}
