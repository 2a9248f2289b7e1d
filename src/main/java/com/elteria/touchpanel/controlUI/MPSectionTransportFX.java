/*
 * Transport section: play, stop and pause stacked in a centre column, with rewind, fast-forward,
 * previous and next on either side. Each button carries a vector legend from the shape factory and
 * follows its LED through the base class. It starts hidden and fades in when any of its LEDs turns
 * on, through the base sectionHasButtons, since fadeIfNoButtons stays true.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;

public class MPSectionTransportFX extends MPSectionFX {
	private MPImageButtonFX pl, st, pa, ff, fr, ne, pr;
	
	
	public MPSectionTransportFX(MPFeebackRegistry reg, MPKeyActionListenter keyListener) {
		super(reg, keyListener);

		float flankingBut = 0.55f;
		float playButScale = 0.5f;
		String cornerImg = "round_med";

		getChildren().add(pa = newButton("obround", playButScale, EventIDEnum.eEV_0_TCM_PAUSE, LedIDEnum.eLED_KEY_TCM_PAUSE, null));

		getChildren().add(st = newButton("obround", playButScale, EventIDEnum.eEV_0_TCM_STOP, LedIDEnum.eLED_KEY_TCM_STOP, null));
		getChildren().add(pl = newButton("obround", playButScale, EventIDEnum.eEV_0_TCM_PLAY, LedIDEnum.eLED_KEY_TCM_PLAY, null));

		
		
		getChildren().add(ff = newButton(cornerImg, flankingBut, EventIDEnum.eEV_0_TCM_FAST_FWD, LedIDEnum.eLED_KEY_TCM_FAST_FWD, null));
		getChildren().add(ne = newButton(cornerImg, flankingBut, EventIDEnum.eEV_0_TCM_NEXT, LedIDEnum.eLED_KEY_TCM_NEXT, null));
		getChildren().add(fr = newButton(cornerImg, flankingBut, EventIDEnum.eEV_0_TCM_REWIND, LedIDEnum.eLED_KEY_TCM_REWIND, null));
		getChildren().add(pr = newButton(cornerImg, flankingBut, EventIDEnum.eEV_0_TCM_PREVIOUS, LedIDEnum.eLED_KEY_TCM_PREVIOUS, null));
		
		float largeScale = 0.65f;
		pl.setLegendPath(ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.ePLAY_LEGEND), largeScale, 0, null);
		st.setLegendPath(ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eSTOP_LEGEND), largeScale, 0, null);
		pa.setLegendPath(ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.ePAUSE_LEGEND), largeScale, 0, null);

		float legendScale = 0.7f;
		// Rewind takes the forward shape unrotated and fast-forward the same shape turned 180
		// degrees; previous and next pair the same way.
		fr.setLegendPath(ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eFWD_LEGEND), legendScale, 0, null);
		ff.setLegendPath(ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eFWD_LEGEND), legendScale, 180, null);
		pr.setLegendPath(ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eNEXT_LEGEND), legendScale, 0, null);
		ne.setLegendPath(ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eNEXT_LEGEND), legendScale, 180, null);		
		
		// Fades the section out at start; the buttons above were recorded as OFF, so it stays
		// hidden until an LED turns on.
		sectionHasButtons(false);
	}
	
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		int ySpacing = 50;
		int xSpacing = 80;
		int ctrY = h/2;
		int ctrx = w/2;
		pl.setCenter(ctrx, ctrY - ySpacing);
		st.setCenter(ctrx, ctrY);
		pa.setCenter(ctrx, ctrY + ySpacing);
		// Side buttons sit half the column spacing above and below centre; for w = 300, h = 200
		// play is at (150, 50), pause at (150, 150), rewind at (70, 75) and next at (230, 125).
		fr.setCenter(ctrx - xSpacing, ctrY - ySpacing/2);
		ff.setCenter(ctrx + xSpacing, ctrY - ySpacing/2);
		pr.setCenter(ctrx - xSpacing, ctrY + ySpacing/2);
		ne.setCenter(ctrx + xSpacing, ctrY + ySpacing/2);
	}
}
