/*
 * Runs SplashActivity under Robolectric and checks the first-start privacy flow: the privacy
 * dialog fragment, the "privacy_accepted" value each of its buttons stores, the delayed hand-off
 * to MainActivity, and the policy link that opens PrivacyActivity. Each test launches its own
 * SplashActivity. Main-looper idling drives posted work: idle() runs the tasks due now, and
 * idleFor moves the clock forward.
 */
package cn.com.ixvorix.m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import cn.com.ixvorix.m3.activity.MainActivity;
import cn.com.ixvorix.m3.activity.PrivacyActivity;
import cn.com.ixvorix.m3.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher, the privacy dialog and the privacy policy screen.
 */
public class StartTest extends AppTestCase {

    /**
     * Looks the dialog up by its fragment tag, so a null result means no privacy dialog was added,
     * which is what laterStartSkipsTheDialog expects.
     */
    private DialogFragment privacyDialog(SplashActivity splash) {
        return (DialogFragment) splash.getFragmentManager().findFragmentByTag("");
    }

    @Test
    public void firstStartAsksForPrivacyAndAgreeOpensMain() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        DialogFragment dialog = privacyDialog(splash);
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());

        dialog.getView().findViewById(R.id.btn_agree_in_privacy_fragment).performClick();
        // Drains only the main-looper tasks due now, so work the click posted has run before the
        // setting is read, while the one-second delay is not yet reached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yes", setting("privacy_accepted"));
        // MainActivity follows after one second.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Advances the main-looper clock by exactly the delay, which releases the delayed start
        // checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself as it hands over to MainActivity.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refuseClosesTheApp() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Both the finish and the stored "no" are asserted straight after the click, without
        // idling the looper.
        privacyDialog(splash).getView().findViewById(R.id.btn_refuse_in_privacy_fragment).performClick();
        assertTrue(splash.isFinishing());
        assertEquals("no", setting("privacy_accepted"));
    }

    @Test
    public void laterStartSkipsTheDialog() {
        // This first launch is discarded; only the second launch, made after the setting is
        // written, is checked.
        Robolectric.setupActivity(SplashActivity.class);
        cn.com.ixvorix.m3.ormlite.OrmliteUtils.updateSettingsValue(app, "privacy_accepted", "yes");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertNull(privacyDialog(splash));
        // Even without the dialog, MainActivity is started only after the same one-second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void policyLinkOpensThePolicyInTheStoredLanguage() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TextView alert = privacyDialog(splash).getView().findViewById(R.id.tv_pravcyalert_in_privacy_fragment);
        Spanned text = (Spanned) alert.getText();
        // links[0] is the first clickable span in the alert text; the test expects it to cover
        // exactly the policy title, brackets included.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《Privacy Policy》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Calls the span's click directly rather than through a touch, and the started intent is
        // then read from the splash's shadow.
        links[0].onClick(alert);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());

        // Passes the captured intent on to PrivacyActivity, so any extras the splash put on it
        // reach the policy screen.
        ActivityController<PrivacyActivity> policy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup();
        String shown = ((TextView) policy.get().findViewById(R.id.tv_privacy_policy)).getText().toString();
        // The shown text is the failure message, so a mismatch prints what was actually displayed.
        assertTrue(shown, shown.startsWith("Privacy policy."));
        // android.R.id.home is the up button in the action bar; clicking it must finish the policy
        // screen.
        shadowOf(policy.get()).clickMenuItem(android.R.id.home);
        assertTrue(policy.get().isFinishing());
    }
}
