package cn.com.ixvorix.m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvorix.m3.activity.BluetoothActivity;
import cn.com.ixvorix.m3.activity.BluetoothConnectingActivity;
import cn.com.ixvorix.m3.activity.MainActivity;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.bluetooth.WorkService;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.Probe;

/**
 * Pairing the Bluetooth printer and printing reports. Robolectric's Bluetooth stands in for the radio
 * and the printer's socket.
 */
public class PrinterTest extends AppTestCase {
    private static final String PRINTER = "00:11:22:33:44:55";
    private Activity main;
    private ServiceController<WorkService> service;
    private final Sink printed = new Sink();

    /**
     * What the app writes to the printer's socket.
     */
    static class Sink extends PipedOutputStream {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            bytes.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            bytes.write(b, off, len);
        }

        synchronized String text() {
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    @Before
    public void startMainAndItsService() {
        WorkService.shutdownClient();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WorkService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(WorkService.class, started).create();
    }

    @After
    public void stopTheService() {
        service.destroy();
    }

    private void found(String name, String address, int major) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(major));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Printer button, discovery, a tap on the printer: returns the Bluetooth screen once the printer is linked.
     */
    private BluetoothActivity pairPrinter() throws Exception {
        main.findViewById(R.id.btn_printer).performClick();
        BluetoothActivity bluetooth = Robolectric.buildActivity(BluetoothActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        found("Printer", PRINTER, BluetoothClass.Device.Major.IMAGING);
        found("Printer", PRINTER, BluetoothClass.Device.Major.IMAGING);
        found(null, "00:11:22:33:44:66", BluetoothClass.Device.Major.PHONE);
        found("00:11:22:33:44:77", "00:11:22:33:44:77", BluetoothClass.Device.Major.PHONE);
        ListAdapter rows = ((ListView) bluetooth.findViewById(R.id.listview_in_bluetooth_activity)).getAdapter();
        assertEquals(1, rows.getCount());
        rows.getView(0, null, null).performClick();
        Activity connecting = Robolectric.buildActivity(BluetoothConnectingActivity.class, shadowOf(bluetooth).getNextStartedActivity()).setup().get();
        idleUntil("the printer link", connecting::isFinishing);
        shadowOf((BluetoothSocket) getStatic(WorkService.class, "btSocket")).setOutputStream(printed);
        return bluetooth;
    }

    @Test
    public void discoveredPrintersAreListedAndATapLinksOne() throws Exception {
        BluetoothActivity bluetooth = pairPrinter();
        assertTrue(WorkService.isConnected());
        View row = ((ListView) bluetooth.findViewById(R.id.listview_in_bluetooth_activity)).getAdapter().getView(0, null, null);
        TextView text = row.findViewById(R.id.list_item_text);
        assertEquals("Printer: " + PRINTER, text.getText().toString());
        assertEquals(app.getResources().getColor(R.color.limegreen), text.getCurrentTextColor());
        ImageView icon = row.findViewById(R.id.list_item_image);
        assertEquals(R.drawable.ic_bluetooth_type_imaging, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Printer connected", ShadowToast.getTextOfLatestToast());
        // The location request dismissed: an empty answer.
        bluetooth.onRequestPermissionsResult(1, new String[0], new int[0]);
    }

    @Test
    public void aStoppedServiceNeitherConnectsNorReports() throws Exception {
        service.destroy();
        assertFalse(EventBus.getDefault().isRegistered(service.get()));
        Events events = new Events();
        Thread.sleep(1200);
        assertEquals(0, events.count(Global.MESSAGE_PRINTER_DISCONNECTTED));
    }

    private void scanOnHome() throws Exception {
        for (int frame = 0; frame < 2; frame++) {
            Message msg = new Message();
            msg.what = Global.MESSAGE_IMAGE_DATA;
            Bundle bundle = new Bundle();
            bundle.putByteArray("datapacket", Probe.packet(frame, 250, 110));
            msg.setData(bundle);
            EventBus.getDefault().post(msg);
        }
        idleUntil("the scan", () -> main.findViewById(R.id.imagebutton_print).isEnabled());
        // A new scan drops the printer link; wait until that is done.
        idleUntil("the printer link dropped", () -> !WorkService.isConnected());
    }

    private void assertReport(String name) throws Exception {
        // Each text part ends with ESC @, the last one after the paper feed.
        idleUntil("the report", () -> printed.text().endsWith("\r\n\r\n\r\n\u001b@"));
        String report = printed.text();
        assertTrue(report, report.contains("Name:" + name + "\r\n"));
        assertTrue(report, report.contains("Volume:"));
        // GS v 0, then 32 bytes (250 dots) by 200 rows.
        assertTrue(report.contains("\u001dv0\u0000\u0020\u0000\u00c8\u0000"));
    }

    @Test
    public void homePrintSendsTheScanReport() throws Exception {
        scanOnHome();
        pairPrinter();
        ((EditText) main.findViewById(R.id.edt_name_in_home_fragment)).setText("Alice");
        main.findViewById(R.id.imagebutton_print).performClick();
        assertReport("Alice");
    }

    @Test
    public void aPatientCardPrintsItsReport() throws Exception {
        pairPrinter();
        Activity patients = PatientsTest.openPatients();
        PatientsTest.card(patients, 0).findViewById(R.id.btn_print_in_cardview).performClick();
        assertReport("Demo");
    }

    @Test
    public void withoutAPrinterBothPrintsOnlySaySo() throws Exception {
        scanOnHome();
        main.findViewById(R.id.imagebutton_print).performClick();
        assertEquals("Printer disconnected", ShadowToast.getTextOfLatestToast());
        Activity patients = PatientsTest.openPatients();
        ShadowToast.reset();
        PatientsTest.card(patients, 0).findViewById(R.id.btn_print_in_cardview).performClick();
        assertEquals("Printer disconnected", ShadowToast.getTextOfLatestToast());
    }
}
