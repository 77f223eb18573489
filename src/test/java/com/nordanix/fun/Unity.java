/*
 * Reads, by tag, what the code under test logged to Robolectric's captured log, and pumps the main
 * looper until an expected message shows up.
 */
package com.nordanix.fun;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** What Unity and the other stand-ins received (each logs it under its tag), and waiting for it. */
public final class Unity {

    /** Each message as "Object.method(text)", in order. */
    public static List<String> messages() {
        return log("Unity");
    }

    /** What was logged under the tag, in order: a stand-in logs each call that it takes. */
    public static List<String> log(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The failure lists every Unity message received, to show what arrived instead.
                throw new AssertionError("timed out; Unity got " + messages());
            }
            // Runs the tasks posted to the main thread, where callbacks land; the short sleep
            // gives background threads, such as HTTP calls, time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until Unity has received this message. */
    public static void await(String message) {
        // The whole message must match exactly, arguments included.
        await(() -> messages().contains(message));
    }
}
