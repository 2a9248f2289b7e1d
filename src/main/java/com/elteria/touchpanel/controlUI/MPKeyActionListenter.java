package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.KeyStatusEnum;

import java.util.EventListener;

/**
 * The keyActionOccurred is the method that passes the pressing of touch screen buttons back to the input framework
 */
public interface MPKeyActionListenter extends EventListener {
    public void KeyActionOccurred(EventIDEnum ID, KeyStatusEnum keyStatusEnum);
}
