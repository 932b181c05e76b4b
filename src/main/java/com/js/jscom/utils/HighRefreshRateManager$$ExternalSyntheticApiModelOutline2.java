/*
 * Declares an empty final class in the utils package, with no fields or methods.
 */
package com.js.jscom.utils;

public final /* synthetic */ class HighRefreshRateManager$$ExternalSyntheticApiModelOutline2 {
}
