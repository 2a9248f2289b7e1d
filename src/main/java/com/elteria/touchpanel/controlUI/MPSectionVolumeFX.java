/*
 * Drives a volume panel made of two push buttons and an eleven-segment LED column. Registry
 * feedback sets each segment's flag in volLedOn and repaints that segment. The key listener tracks
 * press and release in a three-state machine: a held volume key starts a repeating timeline, and
 * releasing that same key stops it. Each tick moves a light-green marker over the unlit segments,
 * upward for volume up and downward for volume down. Every key event is then forwarded to the
 * listener passed to the constructor.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.FeedBackState;
import com.elteria.nrcstatedelta.common.KeyStatusEnum;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;
import com.elteria.touchpanel.controlCallbacks.MPLedFeedbackI;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.effect.Bloom;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implements the volume up/down buttons plus a column of volume LEDs
 * that animate while a volume button is held.
 */
public class MPSectionVolumeFX extends MPSectionFX {
	private static final Logger logger = LoggerFactory.getLogger(MPSectionVolumeFX.class);
	private enum VolAnimState { resting, rampup, rampdown }
	private static final int volLedCnt = 11;
	/**
	 * Index 0 is the bottom segment; a flag is true only for full-on feedback.
	 */
	private boolean[] volLedOn = new boolean[volLedCnt]; // track LED feedbackstate to provide animation
	private MPImageButtonFX vupBut, vdnBut;
	private Rectangle volInd[] = new Rectangle[volLedCnt];
	private Bloom glow = new Bloom();
	private Timeline timeline = new Timeline(); 
	private VolAnimState volAnimState = VolAnimState.resting;
	private static final double ledAnimInterval = 0.1f;
	/**
	 * The next position the marker will test; the values -1 and volLedCnt mean "past the end" and
	 * wrap on a later tick.
	 */
	private int animationIdx = -1;
	private int maxVolLed = 0;

	public MPSectionVolumeFX(MPFeebackRegistry reg,MPKeyActionListenter l){
		super(reg, null);
		timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(ledAnimInterval),
				event -> this.showVolAnimation()));
		timeline.setCycleCount(Timeline.INDEFINITE);
		// A press starts the animation only when that button's LED feedback is not off, and only
		// releasing the same key ends it.
		this.keyListener = (evID,stat)->{
			switch (volAnimState) {
			case resting:
				if( stat == KeyStatusEnum.eEV_PRESS ) { // if button pressed
					if( evID == EventIDEnum.eEV_VOLUME_UP  // and led is not off
							&& buttonState.get(LedIDEnum.eLED_KEY_VOLUME_UP) != FeedBackState.eFEEDBACK_OFF){
						volAnimState = VolAnimState.rampup;
						animationIdx = 0;
					}
					if( evID == EventIDEnum.eEV_VOLUME_DOWN  
							&& buttonState.get(LedIDEnum.eLED_KEY_VOLUME_DN) != FeedBackState.eFEEDBACK_OFF){
						volAnimState = VolAnimState.rampdown;
						animationIdx = volLedCnt;
					}
				}
				break;
			case rampup:
				if( stat == KeyStatusEnum.eEV_RELEASE && evID == EventIDEnum.eEV_VOLUME_UP) {
					volAnimState = VolAnimState.resting;
				}
				break;
			case rampdown:
				if( stat == KeyStatusEnum.eEV_RELEASE && evID == EventIDEnum.eEV_VOLUME_DOWN) {
					volAnimState = VolAnimState.resting;
				}
				break;
				
			}
			// Returning to rest stops the timeline and repaints with no highlight, because
			// showVolAnimation passes -1 while resting.
			if( volAnimState == VolAnimState.resting ) {
				timeline.stop();
				showVolAnimation();
			} else {
				timeline.play();
			}
			logger.debug("key ="+evID+" state="+volAnimState);
			l.KeyActionOccurred(evID, stat);
		};
		fadeIfNoButtons = false;
		keepButtonsWhenOff = true;
		
		float buttonScale = 1.0f;
		this.getChildren().add( vupBut = newButton("round_vol",buttonScale,EventIDEnum.eEV_VOLUME_UP,LedIDEnum.eLED_KEY_VOLUME_UP,null));
		vupBut.setLegendPath( ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eVOL_LEGEND_UP),1.0f,0,null);
		
		this.getChildren().add( vdnBut = newButton("round_vol",buttonScale,EventIDEnum.eEV_VOLUME_DOWN,LedIDEnum.eLED_KEY_VOLUME_DN,null));
		vdnBut.setLegendPath( ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eVOL_LEGEND_DN),1.0f,0,null);
		for(int i =0; i < volLedCnt; i++) {
			volInd[i] = new Rectangle();
			this.getChildren().add( volInd[i]);
		}
		
		feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_VOL_LABEL_STR, this);
		
		MPLedFeedbackI vollevel = new MPLedFeedbackI() { // this will pickup feedback for each volume led, single or individually
			@Override
			public void setFeedbackState(LedIDEnum id, FeedBackState st) {
				int idx = LedIDEnum.volEnumToLed.get(id);
				// Any state other than full on counts as unlit; the repaint passes -1, so a marker
				// drawn on this segment is cleared until the next tick.
				volLedOn[idx] = (st == FeedBackState.eFEEDBACK_FULLON);
				setVolFeeback(idx,-1);
			}
		};
		for(LedIDEnum id: LedIDEnum.volumeLEDMap ) {
			feedBackRegistry.registerInterestInFeedbackFor(id, vollevel);
		}
	}
	private void showVolAnimation() {
		int highlightIdx = -1;
		if( volAnimState == VolAnimState.rampup ) {
			while( animationIdx < volLedCnt && volLedOn[animationIdx] ) animationIdx++;
			highlightIdx = animationIdx;
			// At 11 nothing is highlighted, since no segment has that index, and the index then
			// wraps to 0 for a new sweep.
			if( ++animationIdx > volLedCnt ) animationIdx=0;
		} else if( volAnimState == VolAnimState.rampdown ) {
			while( --animationIdx >= 0 && volLedOn[animationIdx]);
			highlightIdx = animationIdx;
			if( animationIdx < 0 ) animationIdx = volLedCnt;
		}
		logger.debug("showVolAnimation "+highlightIdx);
		for(int i = 0; i < volLedCnt; i++ ){
			setVolFeeback(i,highlightIdx);
		}
	}
	private void setVolFeeback(int idx,int animationIdx) {
		// A lit segment outranks the marker: lit is green with bloom, the marker is light green,
		// and anything else is dark green.
		boolean isOn = volLedOn[idx];
		if( isOn ) {
			volInd[idx].setFill(Color.GREEN);
		}  else if( animationIdx == idx ) {
			volInd[idx].setFill(Color.LIGHTGREEN);
		} else {
			volInd[idx].setFill(Color.DARKGREEN);
		}
		volInd[idx].setEffect( isOn? glow : null);
	}
	@Override
	public void setBounds(int x,int y, int w, int h) {
			
		super.setBounds(x, y, w, h);
		int spacing = 40;
		int ledW=20;
		int ledH=15;
		vupBut.setCenter(w/3 ,h/2-spacing);
		vdnBut.setCenter(w/3 ,h/2+spacing);
		for(int i = 0; i < volLedCnt; i++) {
			
			volInd[i].setWidth(ledW);
			volInd[i].setHeight(ledH-1);
			volInd[i].setArcWidth(5);
			volInd[i].setArcHeight(5);
			volInd[i].setX(w/3*2);
			// Segment 0 sits lowest: with ledH 15, i=0 gives y 165 and i=10 gives y 15, and a
			// height of 14 leaves a one-pixel gap.
			volInd[i].setY((10-i)*ledH+15);
		}
	}

}
