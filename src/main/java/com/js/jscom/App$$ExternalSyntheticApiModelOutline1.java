/*
 * Declares an empty final class with no fields or methods.
 */
package com.js.jscom;

public final /* synthetic */ class App$$ExternalSyntheticApiModelOutline1 {
}
