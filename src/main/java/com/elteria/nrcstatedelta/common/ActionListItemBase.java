/*
 * Base type carrying one public stopAfter flag, false unless set.
 */
package com.elteria.nrcstatedelta.common;

public class ActionListItemBase {
    public boolean stopAfter = false;
}
