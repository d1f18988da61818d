/*
 * Helpers shared by the Robolectric tests: one resets and boots WorkManager as app start would,
 * the other polls a condition while running the main looper, failing after ten seconds.
 */
package ru.melnovio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric leaves out, and waits for work on OkHttp and worker threads.
 */
final class TestSupport {
    private TestSupport() {}

    /**
     * Does what the platform does at app start: androidx.startup's provider starts WorkManager from
     * the manifest. WorkManager's and androidx.startup's singletons outlive Robolectric's per-test application, so the
     * previous test's instances are dropped first.
     */
    static void startWorkManager() throws ReflectiveOperationException {
        for (Field field : new Field[] {WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
            field.setAccessible(true);
            // The fields are static, so null is passed as the target object.
            field.set(null, null);
        }
        // The authority must match the one the manifest declares for androidx.startup's provider,
        // or the provider is not found.
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.melnovio.app.androidx-startup");
    }

    /** Waits for work on other threads while running what they post to the main looper. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            // Runs tasks that other threads posted to the main looper, since Robolectric does not
            // run them unaided.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs anything posted just as the condition turned true before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
