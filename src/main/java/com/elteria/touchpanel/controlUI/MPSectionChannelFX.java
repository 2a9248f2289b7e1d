package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;

import javafx.geometry.Pos;
import javafx.scene.Node;

/**
 * The up down buttons result in channel up/down events
 */
public class MPSectionChannelFX extends MPSectionFX
{

    private MPImageButtonFX scrnUp;
    private MPImageButtonFX scrnDn;

    public MPSectionChannelFX(MPFeebackRegistry reg, MPKeyActionListenter keyListener) {
        super(reg, keyListener);
        final float screenButScale = 0.6f;
        final float legScale = 1.4f;

        sectionText.setAlignment(Pos.CENTER);

        scrnUp = newButton("round_med", screenButScale, EventIDEnum.eEV_0_TCM_CHANNEL_UP, LedIDEnum.eLED_KEY_TCM_CHNL_UP, null);
        scrnUp.setLegendPath( ScalableShapeFactoryFX.createShapePath( ScalableShapeFactoryFX.ShapesE.eARROW), legScale, 0 , null);

        scrnDn = newButton("round_med", screenButScale, EventIDEnum.eEV_0_TCM_CHANNEL_DN, LedIDEnum.eLED_KEY_TCM_CHNL_DN, null);
        scrnDn.setLegendPath( ScalableShapeFactoryFX.createShapePath( ScalableShapeFactoryFX.ShapesE.eARROW), legScale, 180 , null);

        getChildren().addAll(new Node[] { scrnUp, scrnDn} );

        feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_CHANNEL_LABEL_STR, this);

        sectionHasButtons( false);
    }

    @Override
    public void setBounds(int x, int y , int w, int h)
    {
        super.setBounds(x, y, w, h);

        final int insets =32;

        scrnUp.setCenter(insets + 3, h/2);
        scrnDn.setCenter(w - insets, h/2);
    }

}
