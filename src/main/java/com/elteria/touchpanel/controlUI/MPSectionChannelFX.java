/*
 * Builds a channel section holding two round buttons, created with channel-up and channel-down
 * event and LED IDs and each given an arrow legend. The down arrow is the same arrow shape turned
 * 180 degrees. The section also registers for the channel label text, and setBounds centres both
 * buttons vertically near the left and right edges.
 */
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

    private MPImageButtonFX chnlUp;
    private MPImageButtonFX chnlDn;

    public MPSectionChannelFX(MPFeebackRegistry reg, MPKeyActionListenter keyListener) {
        super(reg, keyListener);
        final float channelButScale = 0.6f;
        final float legScale = 1.4f;

        sectionText.setAlignment(Pos.CENTER);

        chnlUp = newButton("round_med", channelButScale, EventIDEnum.eEV_0_TCM_CHANNEL_UP, LedIDEnum.eLED_KEY_TCM_CHNL_UP, null);
        // The legend shapes are sized from the button's current image, so this must follow
        // newButton and needs the "round_med" dimmed image to have loaded.
        chnlUp.setLegendPath( ScalableShapeFactoryFX.createShapePath( ScalableShapeFactoryFX.ShapesE.eARROW), legScale, 0 , null);

        chnlDn = newButton("round_med", channelButScale, EventIDEnum.eEV_0_TCM_CHANNEL_DN, LedIDEnum.eLED_KEY_TCM_CHNL_DN, null);
        chnlDn.setLegendPath( ScalableShapeFactoryFX.createShapePath( ScalableShapeFactoryFX.ShapesE.eARROW), legScale, 180 , null);

        getChildren().addAll(new Node[] { chnlUp, chnlDn} );

        feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_CHANNEL_LABEL_STR, this);

        sectionHasButtons( false);
    }

    @Override
    public void setBounds(int x, int y , int w, int h)
    {
        super.setBounds(x, y, w, h);

        final int insets =32;

        // With w=200 and h=60, the up button centres at (35,30) and the down button at (168,30).
        chnlUp.setCenter(insets + 3, h/2);
        chnlDn.setCenter(w - insets, h/2);
    }

}
