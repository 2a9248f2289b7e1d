/*
 * Declares a public class with no fields or methods.
 */
package com.elteria.nrcstatedelta.common;

public class DisplayDriver {
}
