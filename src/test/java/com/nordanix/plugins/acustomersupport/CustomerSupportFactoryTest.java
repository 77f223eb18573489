/*
 * Checks how CustomerSupportFactory picks a customer-support or campaigns implementation from a
 * property map under Robolectric. Each test fills the shared properties map step by step and calls
 * create() again, so the order of the put calls decides which branch the factory takes. What the
 * Helpshift SDK was given is read back as the last string that Unity.log holds under "Helpshift".
 */
package com.nordanix.plugins.acustomersupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.nordanix.fun.Unity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerSupportFactoryTest {
  private final Activity activity = Robolectric.setupActivity(Activity.class);
  /**
   * The factory gets the activity through a supplier lambda, and every test shares this one
   * Robolectric activity for its resources and shared preferences.
   */
  private final CustomerSupportFactory factory = new CustomerSupportFactory(() -> activity);
  private final CustomerSupport.Callbacks callbacks = new CustomerSupport.Callbacks() {};
  private final Map<String, String> properties = new HashMap<String, String>();

  private CustomerSupport create() {
    // Every call reads the current contents of properties, so its result depends on what the test
    // has put before it.
    return factory.createCustomerSupport(callbacks, properties, false, true, "android");
  }

  private static String helpshift() {
    List<String> calls = Unity.log("Helpshift");
    // Only the latest entry matters because earlier calls may have logged more, and get(size - 1)
    // throws when nothing has been logged yet.
    return calls.get(calls.size() - 1);
  }

  private int drawable(String name) {
    // Turns a drawable name into its resource id, or 0 when the package has no such drawable; that
    // number is what the install string is expected to carry.
    return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
  }

  @Test
  public void helpshiftWhenConfiguredElseDummy() {
    properties.put("ACS_HELPSHIFT_API_KEY", "key1");
    // An API key alone is not enough, so without the app id the factory falls back to the dummy.
    assertTrue(create() instanceof DummyCustomerSupport);
    properties.put("ACS_HELPSHIFT_APP_ID", "app1");
    properties.put("BUILD_TYPE", "release");
    // With both keys and a release build, the real implementation is created and reports itself
    // enabled.
    assertTrue(create().isEnabled());
    String installed = helpshift();
    assertTrue(installed, installed.contains("apiKey=key1, appId=app1, domain=glumobile.helpshift.com"));
    assertTrue(installed, installed.contains("largeNotificationIcon=" + drawable("app_icon")));
    assertTrue(installed, installed.contains("notificationIcon=" + drawable("notif_icon")));
    // The install string also carries the root flag and the build type.
    assertTrue(installed, installed.contains("rooted") && installed.contains("release"));
    // Creating the support stores the name of the notification icon it used in shared preferences,
    // where this reads it back.
    assertEquals("notif_icon", activity.getSharedPreferences("glushared", Context.MODE_PRIVATE)
        .getString("notification-icon", null));
    // Null callbacks are rejected with IllegalArgumentException even when the properties are
    // complete.
    assertThrows(IllegalArgumentException.class, () -> factory.createCustomerSupport(null, properties, false, false, ""));
  }

  @Test
  public void campaignsNeedEnabledSupportAndTheirFlag() {
    Campaigns.Callbacks campaignCallbacks = new Campaigns.Callbacks() {};
    properties.put("ACS_HELPSHIFT_CAMPAIGNS_ENABLED", "true");
    // The campaigns flag alone still gives the dummy when the support passed in is a
    // DummyCustomerSupport.
    assertTrue(factory.createCampaigns(properties, new DummyCustomerSupport(), campaignCallbacks) instanceof DummyCampaigns);
    properties.put("ACS_HELPSHIFT_API_KEY", "key1");
    properties.put("ACS_HELPSHIFT_APP_ID", "app1");
    CustomerSupport support = create();
    assertTrue(factory.createCampaigns(properties, support, campaignCallbacks) instanceof HelpshiftCampaigns);
    // Creating the real campaigns starts them in the SDK, and that is the latest call logged.
    assertEquals("startCampaigns", helpshift());
    properties.put("ACS_HELPSHIFT_CAMPAIGNS_ENABLED", "false");
    // Setting the flag back to false gives the dummy again, even with a real support.
    assertTrue(factory.createCampaigns(properties, support, campaignCallbacks) instanceof DummyCampaigns);
  }
}
