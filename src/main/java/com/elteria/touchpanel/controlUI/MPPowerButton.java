package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.FeedBackState;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.common.PowerStatusEnum;
import com.elteria.touchpanel.controlCallbacks.PowerStateChangeI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A button to set power that shows the power state as it changes, combined with
 * the feedback state of the power key.
 */
public class MPPowerButton extends MPImageButtonFX implements PowerStateChangeI {

    private static final Logger logger = LoggerFactory.getLogger(MPImageButtonFX.class);

    private PowerStatusEnum pState; // holder so that when the ledState changes we still use the last power setting

    public MPPowerButton(String imageName, float scale)
    {
        super(imageName, scale);
    }

    @Override
    public void setFeedbackState(LedIDEnum ID, FeedBackState ledState)
    {
        fFbState = ledState; // save the feedback state for use with the power state

        if ( butState == ButtonStateEnum.eOFF)
            return; // This is needed to ensure that OFF state for power buttons is not overwritten

        powerStateChanged(pState); // apply the current power state again
    }

    /**
     * Sets the button image and blinker from the power state and the last feedback state.
     */
    public void powerStateChanged(PowerStatusEnum state)
    {
        if (state == null )
            return;

        pState = state;	// record the power state so that feedback changes can use it again

        boolean isOnBut = ( getButtonID() ==  EventIDEnum.eEV_POWER_ON_BUTTON );

        if (fFbState == FeedBackState.eFEEDBACK_FULLON) {
            setButtonState( ButtonStateEnum.eFULL_ON);
        }
        else {
            switch ( pState )
            {
                case eDISPLAY_STATE_FULLOFF: // on button dim, off button off
                {
                    fBlinkTimer.stop();
                    setButtonState( (isOnBut ? ButtonStateEnum.eDIM : ButtonStateEnum.eOFF) );
                    break;
                }
                case	eDISPLAY_STATE_WARM_NO_COM: // flash power On and set power off off
                case	eDISPLAY_STATE_WARM_COM_NO_POFF: // flash power On and set power off off
                {
                    if (isOnBut) {
                        fBlinkTimer.playFromStart();
                    } else {
                        fBlinkTimer.stop();
                    }
                    setButtonState( (isOnBut ? ButtonStateEnum.eDIM : ButtonStateEnum.eOFF) );
                    break;
                }
                case eDISPLAY_STATE_FULLON: // set PowerOn
                {
                    fBlinkTimer.stop();
                    setButtonState( (isOnBut ? ButtonStateEnum.eFULL_ON : ButtonStateEnum.eDIM) );
                    break;
                }
                case	eDISPLAY_STATE_GOINGDN_NO_COM:
                case	eDISPLAY_STATE_GOINGDN_COM_NO_PON: // flash power Off and set power on off
                {
                    if (isOnBut) {
                        fBlinkTimer.stop();
                    } else {
                        fBlinkTimer.playFromStart();
                    }
                    setButtonState( !isOnBut ? ButtonStateEnum.eDIM: ButtonStateEnum.eOFF);
                    break;
                }
            }
        }
    }

}
