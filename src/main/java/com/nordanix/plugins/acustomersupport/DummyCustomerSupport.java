/*
 * Implements customer support with isEnabled always false and nothing else.
 */
package com.nordanix.plugins.acustomersupport;

/**
 * Customer support that does nothing, for when Helpshift is not configured.
 */
public class DummyCustomerSupport implements CustomerSupport {
  @Override
  public boolean isEnabled() {
    return false;
  }
}
