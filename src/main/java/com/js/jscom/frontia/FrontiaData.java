package com.js.jscom.frontia;

/**
 * Placeholder for the Frontia SDK class.
 */
public class FrontiaData {

  /**
   * This always returns null, whatever the key, so callers must handle a null value.
   */
  public Object get(String key) {
    return null;
  }
}
