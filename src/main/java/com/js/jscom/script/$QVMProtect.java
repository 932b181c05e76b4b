/*
 * Declares an empty annotation type with no elements.
 */
package com.js.jscom.script;

public @interface $QVMProtect {
}
