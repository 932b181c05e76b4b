package com.js.jscom.frontia;

/**
 * Placeholder for the Frontia SDK class.
 */
public class Frontia {

  public static class Account {
    public String getId() {
      return "";
    }
  }

  /**
   * Each call returns a new Account instance, so callers cannot compare accounts by reference.
   */
  public static Account getCurrentAccount() {
    return new Account();
  }
}
