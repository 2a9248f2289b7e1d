/*
 * Navigation-rose section: four corner buttons on the diagonals, a centre SELECT button, and four
 * arrow buttons on the axes around it. All nine follow their LED feedback through the base class,
 * and the four corners also take their legend text from the registry. The section starts hidden
 * and fades in when any of its LEDs is on, through an override of sectionHasButtons that fades
 * regardless of fadeIfNoButtons.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;

import javafx.animation.FadeTransition;
import javafx.util.Duration;

public class MPSectionNavroseFX extends MPSectionFX {
	private MPImageButtonFX al, ar, au, ad, ct, nw, ne, sw, se;
	
	
	public MPSectionNavroseFX(MPFeebackRegistry reg, MPKeyActionListenter keyListener) {
		super(reg, keyListener);

		float compassButScale = 0.55f;
		float navButScale = 0.65f;
		String cornerImg = "round_med";

		// Corner buttons get no legend here; theirs arrive through the legend subscriptions below,
		// while the centre keeps the fixed SELECT text and the arrows have none.
		getChildren().add(ne = newButton(cornerImg, compassButScale, EventIDEnum.eEV_0_TCM_NE, LedIDEnum.eLED_KEY_TCM_NE, null));

		getChildren().add(nw = newButton(cornerImg, compassButScale, EventIDEnum.eEV_0_TCM_NW, LedIDEnum.eLED_KEY_TCM_NW, null));
		getChildren().add(se = newButton(cornerImg, compassButScale, EventIDEnum.eEV_0_TCM_SE, LedIDEnum.eLED_KEY_TCM_SE, null));
		getChildren().add(sw = newButton(cornerImg, compassButScale, EventIDEnum.eEV_0_TCM_SW, LedIDEnum.eLED_KEY_TCM_SW, null));
		getChildren().add(ct = newButton(cornerImg, 0.75f, EventIDEnum.eEV_0_TCM_ENTER, LedIDEnum.eLED_KEY_TCM_ENTER, "SELECT"));
		getChildren().add(al = newButton("nav_l", navButScale, EventIDEnum.eEV_0_TCM_ADJ_LEFT, LedIDEnum.eLED_KEY_TCM_ADJ_LEFT, null));
		getChildren().add(ad = newButton("nav_d", navButScale, EventIDEnum.eEV_0_TCM_ADJ_DOWN, LedIDEnum.eLED_KEY_TCM_ADJ_DOWN,  null));
		getChildren().add(ar = newButton("nav_r", navButScale, EventIDEnum.eEV_0_TCM_ADJ_RIGHT, LedIDEnum.eLED_KEY_TCM_ADJ_RIGHT, null));
		getChildren().add(au = newButton("nav_u", navButScale, EventIDEnum.eEV_0_TCM_ADJ_UP, LedIDEnum.eLED_KEY_TCM_ADJ_UP, null));
		
		// Subscribe for the key labels
		feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_TCMNE_LABEL_STR, ne);
		feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_TCMNW_LABEL_STR, nw);
		feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_TCMSE_LABEL_STR, se);
		feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_TCMSW_LABEL_STR, sw);
		
		// Fades from fully visible to transparent, so the section starts out hidden until some LED
		// turns on.
		sectionHasButtons(false);
	}
	
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// Corners sit compassPt away on both axes and arrows navOffset away on one; for w = h =
		// 300 the centre is (150, 150), nw is (65, 65), se is (235, 235) and the up arrow is (150,
		// 90).
		int compassPt = 85;
		int navOffset = 60;
		int ctrY = h/2;
		int ctrx = w/2;
		ct.setCenter(ctrx, ctrY);
		nw.setCenter(ctrx - compassPt, ctrY - compassPt);
		ne.setCenter(ctrx + compassPt, ctrY - compassPt);
		sw.setCenter(ctrx - compassPt, ctrY + compassPt);
		se.setCenter(ctrx + compassPt, ctrY + compassPt);
		
		al.setCenter(ctrx-navOffset, ctrY);
		au.setCenter(ctrx, ctrY-navOffset);
		ar.setCenter(ctrx+navOffset, ctrY);
		ad.setCenter(ctrx, ctrY+navOffset);
	}	@Override
	protected void sectionHasButtons(boolean b) {
		FadeTransition ft = new FadeTransition(Duration.millis(500), this);
		ft.setFromValue(b ? 0 : 1);
		ft.setToValue(b ?1 : 0);
		ft.setCycleCount(1);
		ft.play();
	}
}
