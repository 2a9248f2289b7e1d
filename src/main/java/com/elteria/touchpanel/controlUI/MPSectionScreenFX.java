/*
 * Screen section with up and down buttons on either side of a centred title taken from the screen
 * label legend; its buttons keep their gray image when off and the section never fades.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;

import javafx.geometry.Pos;

public class MPSectionScreenFX extends MPSectionFX {
	private MPImageButtonFX scrnUp, scrnDn;
	
	

	
	public MPSectionScreenFX(MPFeebackRegistry reg, MPKeyActionListenter keyListener) {
		super(reg, keyListener);
		fadeIfNoButtons = false;
		keepButtonsWhenOff = true;
		sectionText.setAlignment(Pos.CENTER);
		
		float screenButScale = 0.65f;
		float legScale = 1.4f;		
		getChildren().add(scrnUp = newButton("round_med", screenButScale, EventIDEnum.eEV_SCREEN_UP, LedIDEnum.eLED_KEY_SCREEN_UP, null));
		// Both buttons use the same arrow shape, the down one turned 180 degrees.
		scrnUp.setLegendPath(ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eARROW), legScale, 0, null);
		
		getChildren().add(scrnDn = newButton("round_med", screenButScale, EventIDEnum.eEV_SCREEN_DOWN, LedIDEnum.eLED_KEY_SCREEN_DN, null));
		scrnDn.setLegendPath(ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eARROW), legScale, 180, null);
		
		feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_SCR_LABEL_STR, this);
	}
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		int insets = 35;
		// Each button is 35 units in from its side edge and vertically centred, e.g. (35, 50) and
		// (265, 50) for w = 300, h = 100.
		scrnUp.setCenter(insets, h/2);
		scrnDn.setCenter(w-insets, h/2);
	}
}
