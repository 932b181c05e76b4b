package com.js.jscom.frontia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Placeholder for the Frontia SDK class.
 */
public class FrontiaPushMessageReceiver extends BroadcastReceiver {

  /**
   * Every broadcast is received and ignored; subclasses override this to handle push messages.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
