/*
 * Base class for Robolectric tests of the app. Before each test it clears EventBus's default
 * instance and closes and clears the DatabaseHelper singleton through reflection, then takes the
 * application. Subclasses read settings with setting(), wait for work posted from background
 * threads with idleUntil, and record posted messages with Events. Events should be created after
 * this reset so that it registers on the fresh bus.
 */
package cn.com.ixvorix.m3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import cn.com.ixvorix.m3.ormlite.DatabaseHelper;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app as Robolectric starts it (UILApplication from the manifest), with real pixels. Singletons that outlive
 * a test in the same sandbox (the EventBus, the database helper) start afresh.
 */
@RunWith(M3TestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
    protected Application app;

    @Before
    public void freshSingletons() throws Exception {
        // With defaultInstance set to null, the next EventBus.getDefault() builds a new bus, which
        // drops the subscribers of earlier tests.
        setStatic(EventBus.class, "defaultInstance", null);
        DatabaseHelper helper = (DatabaseHelper) getStatic(DatabaseHelper.class, "instance");
        // The old helper is closed before being dropped so its database connection is not left
        // open.
        if (helper != null) {
            helper.close();
        }
        setStatic(DatabaseHelper.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    protected String setting(String name) {
        return OrmliteUtils.getSettingValueByName(app, name);
    }

    /**
     * Runs the main looper until condition holds; the app's threads post to it.
     */
    protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // Waits at most 10 seconds, checking about every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the messages queued on the main looper, so main-thread deliveries and handler
            // posts from other threads take effect before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Records the what codes of the Messages and the Bundles posted on the EventBus.
     */
    public static class Events {
        public final List<Integer> whats = new CopyOnWriteArrayList<>();
        public final List<Bundle> bundles = new CopyOnWriteArrayList<>();

        public Events() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onMessage(Message message) {
            whats.add(message.what);
        }

        @Subscribe
        public void onBundle(Bundle bundle) {
            bundles.add(bundle);
        }

        /**
         * Counts how many recorded messages had this what code; it is 0 when none did.
         */
        public int count(int what) {
            int n = 0;
            for (int w : whats) {
                if (w == what) {
                    n++;
                }
            }
            return n;
        }
    }
}
