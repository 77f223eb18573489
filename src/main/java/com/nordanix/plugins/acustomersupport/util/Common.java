/*
 * Static helpers in a class that cannot be instantiated: an argument check, running a Callable
 * without checked exceptions, and a map lookup with a default.
 */
package com.nordanix.plugins.acustomersupport.util;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Small checks and helpers shared by the plugin.
 */
public final class Common {
  private Common() {
  }

  /**
   * @throws IllegalArgumentException with the message when the condition is false
   */
  public static void require(final boolean condition, final String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Runs the call and gives its value; a checked exception it throws comes out unchecked.
   */
  public static <T> T call(final Callable<T> callable) {
    // RuntimeExceptions pass through as they are so they are not wrapped twice; only checked ones
    // gain a RuntimeException wrapper with the original as its cause.
    try {
      return callable.call();
    } catch (final RuntimeException e) {
      throw e;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The value for the key, or the default when the map holds none.
   */
  public static <K, V> V get(final Map<K, V> map, final K key, final V defaultValue) {
    // A key that is present but mapped to null also yields the default.
    final V value = map.get(key);
    return (value != null) ? value : defaultValue;
  }
}
