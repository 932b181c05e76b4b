package com.js.jscom.frontia;

/**
 * Placeholder for the Frontia SDK class.
 */
public class FrontiaFile {

  /**
   * The path is not stored, so getNativePath does not reflect what was set here.
   */
  public void setNativePath(String path) {
  }

  public String getNativePath() {
    return "";
  }

  public void setRemotePath(String path) {
  }
}
