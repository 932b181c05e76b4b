/*
 * Provides a static method m that takes no arguments and does nothing.
 */
package com.js.jscom;

public final /* synthetic */ class App$$ExternalSyntheticApiModelOutline5 {
    public static /* synthetic */ void m() {
    }
}
