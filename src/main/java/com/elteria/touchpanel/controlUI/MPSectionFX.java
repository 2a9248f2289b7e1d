/*
 * Base panel for one touch-panel section: a rounded dark rectangle with a bold white title, on
 * which subclasses place image buttons made by newButton. Each button and the section itself are
 * registered with the feedback registry for the button's LED. The section keeps the latest state
 * per LED and calls sectionHasButtons whenever that set switches between all off and at least one
 * on, which fades the whole pane in or out. Subclasses call setBounds to size the frame and then
 * position their own buttons inside it.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.FeedBackState;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;
import com.elteria.touchpanel.controlCallbacks.MPLedFeedbackI;
import com.elteria.touchpanel.controlCallbacks.MPLegendFeedbackI;

import java.util.HashMap;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

public class MPSectionFX extends AnchorPane implements MPLegendFeedbackI, MPLedFeedbackI {
	protected boolean fadeIfNoButtons = true;
	/**
	 * Read by newButton when each button is made, so subclasses must set it in their constructor
	 * before creating any buttons.
	 */
	protected boolean keepButtonsWhenOff = false;
	protected MPFeebackRegistry feedBackRegistry; 
	protected MPKeyActionListenter keyListener;
	protected Label sectionText;
	protected Rectangle borderRect;
	/**
	 * Starts false, so the OFF states recorded while buttons are created cause no change and no
	 * fade.
	 */
	protected boolean isAnyButtonOn = false;
	
	
	/**
	 * Latest feedback state per LED; entries are never removed, so an LED once seen always counts
	 * in the any-on check.
	 */
	protected Map<LedIDEnum, FeedBackState> buttonState = new HashMap<LedIDEnum, FeedBackState>();
	
	public MPSectionFX(MPFeebackRegistry reg, MPKeyActionListenter keyListener) {
		super();
		this.feedBackRegistry = reg;
		this.keyListener = keyListener;
		sectionText = new Label();
		sectionText.setFont(Font.font ("Arial", FontWeight.BOLD, 14));
		sectionText.setTextFill(Color.WHITE);
	    sectionText.setEffect(new DropShadow(BlurType.GAUSSIAN,Color.BLACK, 0, 0, 1, 1));
		sectionText.setAlignment(Pos.TOP_CENTER);
		borderRect = new Rectangle();
		borderRect.setFill(new Color(0.2, 0.2, 0.2, 1));
		getChildren().addAll(borderRect, sectionText);

	}
	
	/**
	 * The event ID is what the button reports to the key listener, while the LED ID picks which
	 * feedback updates reach both the button and this section. Recording OFF at once adds the LED
	 * to buttonState so the section counts it from the start.
	 */
	protected MPImageButtonFX newButton(String imageName, float scale, EventIDEnum evID, LedIDEnum ledID, String text) {
		MPImageButtonFX but = new MPImageButtonFX(imageName, scale);
		but.useGrayImageWhenOff = keepButtonsWhenOff;
		if (text != null)
			but.setLegendText(text);
		but.setButtonID(evID);
		feedBackRegistry.registerInterestInFeedbackFor(ledID, but);
		feedBackRegistry.registerInterestInFeedbackFor(ledID, this);
		but.setKeyActionListener(keyListener);
		
		setFeedbackState(ledID, FeedBackState.eFEEDBACK_OFF);
		return but;
	}
	
	public void setBounds(int x, int y, int w, int h) {
		borderRect.setX(0);
		borderRect.setY(0);
		borderRect.setWidth(w);
		borderRect.setHeight(h);
		borderRect.setArcWidth(20);
		borderRect.setArcHeight(20);
		// Unmanaged so the AnchorPane layout does not move the title; it spans the whole pane and
		// TOP_CENTER alignment keeps the text at the top edge.
		sectionText.setManaged(false);
		sectionText.resizeRelocate(0, 0, w, h);
		resizeRelocate(x, y, w, h);
	}
	
	@Override
	public void setLegendText(DataPtLabels.LegendIDEnum id, String txt) {
		// A change only in letter case leaves the text as it is; txt must not be null, since it is
		// the receiver of the comparison.
		if (!txt.equalsIgnoreCase(sectionText.getText()))
			sectionText.setText(txt);
	}
	@Override
	public void setFeedbackState(LedIDEnum id, FeedBackState st) {
		boolean anyButOn = false;
		buttonState.put(id, st);
		// Recomputed over every stored LED, not just the updated one, so the result is true if any
		// LED is in a state other than OFF.
		for (FeedBackState butstate: buttonState.values())
			anyButOn |= butstate != FeedBackState.eFEEDBACK_OFF;
		// Acts only on a transition: a second LED turning on while one is already on calls
		// nothing.
		if (anyButOn != isAnyButtonOn) {
			isAnyButtonOn = anyButOn;
			sectionHasButtons(anyButOn);
		}
	}
	
	protected void sectionHasButtons(boolean b) {
		if (!fadeIfNoButtons)
			return;
		FadeTransition ft = new FadeTransition(Duration.millis(500), this);
		// Fades from 0 to 1 when some button turned on and from 1 to 0 when all are off, over 500
		// ms, once.
		ft.setFromValue(b ? 0 : 1);
		ft.setToValue(b ?1 : 0);
		ft.setCycleCount(1);
		ft.play();
	}
}
