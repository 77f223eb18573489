/*
 * Checks that AdjustFactory builds the real or the dummy Adjust implementation from the
 * properties. It also checks that the real one passes events, revenue, lifecycle calls and the
 * device id on to the SDK. The sdk() list is read by index, so each assertion depends on how many
 * calls creation and the earlier steps have logged. Creation logs onCreate and then onResume, at
 * indexes 0 and 1, before any event.
 */
package com.nordanix.plugins.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nordanix.fun.Unity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustFactoryTest {

    private final AdjustFactory factory = new AdjustFactory(RuntimeEnvironment.getApplication());

    /**
     * The mapping is a pipe-separated list of event-name and token pairs joined by a semicolon, as
     * in "a;t1|b;t2", and the app token is always "app1".
     */
    private IAdjust create(String mapping, boolean isDebug) {
        Map<String, String> properties = new HashMap<>();
        properties.put("ASTATS_ADJUST_APP_TOKEN", "app1");
        properties.put("ASTATS_ADJUST_EVENT_MAPPING", mapping);
        return factory.createAdjust(properties, isDebug);
    }

    /** What the Adjust SDK was told. */
    private static List<String> sdk() {
        return Unity.log("Adjust");
    }

    @Test
    public void createsTheImplementationThatThePropertiesAskFor() {
        // Without an app token the dummy is created.
        assertTrue(factory.createAdjust(new HashMap<String, String>(), true) instanceof DummyAdjustImpl);
        assertTrue(create("a;t1|b;t2", true) instanceof AdjustImpl);
        // isDebug true selects the sandbox environment and false selects production, as the two
        // onCreate entries show.
        assertTrue(sdk().get(0), sdk().get(0).startsWith("onCreate token=app1 environment=sandbox"));
        assertEquals("onResume", sdk().get(1));
        create("a;t1", false);
        assertTrue(sdk().get(2).startsWith("onCreate token=app1 environment=production"));
        // A pair with no token, such as "b" in "a;t1|b", makes creation fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> create("a;t1|b", false));
        assertEquals("context == null",
                assertThrows(IllegalArgumentException.class, () -> new AdjustFactory(null)).getMessage());
    }

    @Test
    public void tracksMappedEventsOnly() {
        IAdjust adjust = create("a;t1|b;t2", false);
        adjust.logEvent("b");
        adjust.logEvent("unmapped");
        assertEquals("trackEvent token=t2", sdk().get(sdk().size() - 1));
        // Only one trackEvent follows onCreate and onResume, so the unmapped name never reached
        // the SDK.
        assertEquals(3, sdk().size());
    }

    @Test
    public void tracksRevenueInUsdAsAPurchase() {
        create("purchase;p1", false).trackRevenueInUsd(1.99);
        // Revenue is tracked under the token of the "purchase" event, with the amount and the
        // currency USD, at index 2 after the two creation calls.
        assertEquals("trackEvent token=p1 revenue=1.99 USD", sdk().get(2));
    }

    @Test
    public void lifecycleReachesTheSdk() {
        IAdjust adjust = create("a;t1", false);
        adjust.onPause();
        adjust.logEvent("a");
        adjust.onResume();
        // An event tracked while paused is marked "(paused)" in the log, between the onPause and
        // onResume entries.
        assertEquals(List.of("onPause", "trackEvent token=t1 (paused)", "onResume"), sdk().subList(2, 5));
    }

    @Test
    public void givesTheAdidThatTheSdkWasAssigned() {
        String adid = create("a;t1", false).getAdid();
        assertTrue(adid.length() > 0);
        // The adid returned is the one logged at the end of the onCreate entry.
        assertTrue(sdk().get(0).endsWith(" adid=" + adid));
    }
}
