package com.js.jscom.frontia;

/**
 * Placeholder for the Frontia SDK class.
 */
public class SocialConstants {

  /**
   * These are request parameter key names and must match the names the server expects.
   */
  public static final String PARAM_TYPE = "type";
  public static final String PARAM_IMG_URL = "img_url";
  public static final String ACTION_KEY = "action";
}
