/*
 * The interface a factory returns; isEnabled tells whether real support is behind it.
 */
package com.nordanix.plugins.acustomersupport;

/**
 * Customer support, as CustomerSupportFactory gives it.
 */
public interface CustomerSupport {
  /**
   * Handed in by Unity when customer support is created.
   */
  interface Callbacks {
  }

  boolean isEnabled();
}
