package com.js.jscom.frontia;

/**
 * Placeholder for the Frontia SDK class.
 */
public class FrontiaQuery {

  public enum SortOrder {
    ASC,
    DESC
  }

  /**
   * Returns this so that calls can be chained; no condition is recorded.
   */
  public FrontiaQuery equals(String key, String value) {
    return this;
  }

  /**
   * Returns this so that calls can be chained; the sort key and order are not kept.
   */
  public FrontiaQuery addSort(String key, SortOrder sort) {
    return this;
  }
}
