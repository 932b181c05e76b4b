/*
 * Exposes a static init entry point that takes a Context and does nothing.
 */
package com.js.jscom.xmcontainerplug;

import android.content.Context;

public class AppContainerPlug {


    public static void init(Context act) {
    }
}
