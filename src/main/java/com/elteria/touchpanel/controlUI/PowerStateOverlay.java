/*
 * Declares an empty power state overlay class with no members.
 */
package com.elteria.touchpanel.controlUI;

public class PowerStateOverlay {
}
