/*
 * Runs the app end to end in Robolectric on a 360×640 dp screen. A Probe listening on its TCP port
 * feeds the app, and SplashActivity shows the privacy dialog; agreeing starts MainActivity, which
 * connects to the probe and then receives a 250 ml scan and an 85% power reading. The privacy
 * dialog and the home screen are each saved as a PNG under target/screens.
 */
package cn.com.ixvorix.m3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.com.ixvorix.m3.activity.MainActivity;
import cn.com.ixvorix.m3.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import standin.Probe;

/**
 * The start command (README): starts the stand-in probe, launches SplashActivity in Robolectric with
 * UILApplication, agrees to the privacy policy, lets the probe scan, and writes a screenshot of each screen
 * under target/screens.
 */
@Config(qualifiers = "w360dp-h640dp")
public class LaunchApp extends AppTestCase {

    @Test
    public void launch() throws Exception {
        Probe probe = new Probe(Probe.TCP_PORT).start();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The privacy dialog is added under an empty tag, so it is found by that tag.
        DialogFragment dialog = (DialogFragment) splash.getFragmentManager().findFragmentByTag("");
        // The dialog lives in its own window, so it is drawn separately over the splash screen.
        screenshot("1-privacy-dialog", splash.getWindow().getDecorView(), dialog.getDialog().getWindow().getDecorView());

        dialog.getView().findViewById(R.id.btn_agree_in_privacy_fragment).performClick();
        // Advancing the main looper by one second lets the agree click start the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idleUntil("the probe link", probe::isConnected);
        // The home screen must show this scan as 250ml and the power reading as text ending in
        // 85%.
        probe.scan(250);
        Probe.sendPower(85);
        TextView volume = main.findViewById(R.id.tv_volume_in_home_fragment);
        idleUntil("the scan", () -> volume.getText().toString().equals("250ml"));
        TextView power = main.findViewById(R.id.tv_power);
        idleUntil("the power level", () -> power.getText().toString().endsWith("85%"));
        screenshot("2-home", main.getWindow().getDecorView());
        probe.close();
    }

    /**
     * Draws the windows, one over the other (a dialog centred), into target/screens/name.png.
     */
    private static void screenshot(String name, View screen, View... windowsOnTop) throws Exception {
        // The bitmap takes the size of the bottom view. Each view on top is centred by offsetting
        // it by half the size difference; for example, a 300-pixel-wide dialog on a 360-pixel-wide
        // screen shifts right by 30.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (View window : windowsOnTop) {
            // save and restore keep each translation from adding onto the next window's.
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use. PNG is lossless, so the quality of 100 has no
        // effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
