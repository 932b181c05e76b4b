package com.js.jscom.frontia;

import android.content.Context;

/**
 * Placeholder for the Frontia SDK class.
 */
public class FrontiaApi {

  /**
   * The body is empty, so calling it has no effect on the context or the key.
   */
  public static void init(Context contxt, String apiKey) {
  }
}
