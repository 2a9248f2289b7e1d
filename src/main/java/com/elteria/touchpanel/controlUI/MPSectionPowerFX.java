/*
 * Power section with discrete ON and OFF buttons and a single POWER toggle, whose visibility the
 * sections-active legend decides. It overrides newButton to build power buttons that also register
 * for power-state updates and always gray out when off. The section itself is not registered for
 * their LED feedback, and fading is disabled. The title comes from the power label legend.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.FeedBackState;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;
import com.elteria.touchpanel.controlCallbacks.MPLegendFeedbackI;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Popup;

public class MPSectionPowerFX extends MPSectionFX {
	private MPPowerButton onBut, offBut, toglBut;

	private Popup keylockPopup;


	@Override
	protected  MPPowerButton newButton(String imageName, float scale, EventIDEnum evID, LedIDEnum ledID, String text) {
		MPPowerButton but = new MPPowerButton(imageName, scale);
		if (text != null)
			but.setLegendText(text);
		but.useGrayImageWhenOff = true;
		but.setButtonID(evID);
		feedBackRegistry.registerInterestInFeedbackFor(ledID, but);
		feedBackRegistry.registerInterestInPowerState(but);

		but.setKeyActionListener(keyListener);
		setFeedbackState(ledID, FeedBackState.eFEEDBACK_OFF);
		return but;
	}
	public MPSectionPowerFX(MPFeebackRegistry reg, MPKeyActionListenter keyListener) {
		super(reg, keyListener);
		float buttonScale = 0.9f;
		fadeIfNoButtons = false;
		keepButtonsWhenOff = true;

		onBut = newButton("round_on", 1f, EventIDEnum.eEV_POWER_ON_BUTTON, LedIDEnum.eLED_KEY_POWER_ON, "ON");
		offBut = newButton("round_off", 1f, EventIDEnum.eEV_POWER_OFF_BUTTON, LedIDEnum.eLED_KEY_POWER_OFF, "OFF");
		toglBut = newButton("round_green", 1f, EventIDEnum.eEV_POWER_TOGGLE, LedIDEnum.eLED_KEY_POWER_TOGGLE, "POWER");
		// Hidden until the sections-active legend reports the toggle section as active.
		toglBut.setVisible(false);

		Font powerButFont = Font.font ("Arial", FontWeight.BOLD, 18);
		onBut.setFont(powerButFont);
		offBut.setFont(powerButFont);
		toglBut.setFont(powerButFont);
		getChildren().addAll(onBut, offBut, toglBut);

		// Subscribe for the power label
		feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_PWR_LABEL_STR, this);
		// Show discrete on/off or the toggle button depending on the active sections
		reg.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_SECTIONS_ACTIVE_STR, new MPLegendFeedbackI(){

			@Override
			public void setLegendText(DataPtLabels.LegendIDEnum id, String txt) {
				// ON and OFF share the discrete-power flag, so they appear or disappear together;
				// the toggle follows its own flag, and both kinds can show at once if both
				// sections are active.
				onBut.setVisible(DataPtLabels.MPSectEnum.isSectionActive(DataPtLabels.MPSectEnum.eSECTION_DISCRETE_POWER, txt));
				offBut.setVisible(DataPtLabels.MPSectEnum.isSectionActive(DataPtLabels.MPSectEnum.eSECTION_DISCRETE_POWER, txt));
				toglBut.setVisible(DataPtLabels.MPSectEnum.isSectionActive(DataPtLabels.MPSectEnum.eSECTION_TOGGLE_POWER, txt));
			}
		});
	}
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		toglBut.setCenter(w/2, h/2);
		onBut.setCenter(w/4, h/2);
		// For w = 400, h = 100 the toggle sits at (200, 50), ON at (100, 50) and OFF at (300, 50);
		// w/4*3 divides first, so w = 402 still gives 300.
		offBut.setCenter(w/4*3, h/2);

	}
}
