/*
 * Source-selection section with eight buttons in two columns of four. It wraps the given key
 * listener so that pressing a selection first sends a matrix command for that input through the
 * settings and then forwards the event unchanged. The wrapper is installed before any button is
 * made, so every button reports to it. Each button takes its label from its own legend, and the
 * sections-active legend shows or hides them one by one.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.driver.CommandParseException;
import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.KeyStatusEnum;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;
import com.elteria.touchpanel.controlCallbacks.MPLegendFeedbackI;
import com.elteria.touchpanel.settings.NRCDescriptor;
import com.elteria.touchpanel.settings.TPSettings;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class MPSectionSelectionFX extends MPSectionFX {
	private MPImageButtonFX[] selButs = new MPImageButtonFX[8];
	public MPSectionSelectionFX(MPFeebackRegistry reg, MPKeyActionListenter keyListener, final NRCDescriptor nrcDesc) {
		super(reg, keyListener);
		// Send the matrix command for a pressed selection, then pass the event on
		this.keyListener = new MPKeyActionListenter() {
			@Override
			public void KeyActionOccurred(EventIDEnum evID, KeyStatusEnum stat) {
				if (stat == KeyStatusEnum.eEV_PRESS) {
					// The input number is the offset from the first selection event, e.g.
					// eEV_SELECTION_3 gives 2; this relies on the eight events being consecutive,
					// as the loop below also does.
					int inputNum = evID.ordinal() - EventIDEnum.eEV_SELECTION_1.ordinal();
					try {
						TPSettings.getInstance().sendMatrixCommand(nrcDesc, inputNum);
					} catch (CommandParseException | ParseException e) {
						// A failed command is only printed; the event is still forwarded.
						e.printStackTrace();
					}
				}
				// This keyListener is the constructor parameter, which shadows the field, so it
				// reaches the original listener rather than this wrapper.
				keyListener.KeyActionOccurred(evID, stat);
			}
		};
		fadeIfNoButtons = false;
		keepButtonsWhenOff = true;
		float buttonScale = 0.55f;
		String selectionImage		= "sel";
		Font selectionButFont = Font.font ("Arial", FontWeight.BOLD, 14);

		
		for (int i = 0; i < 8; i++) {
			// Event, LED and legend IDs are each found by offset i from their first selection
			// entry.
			getChildren().add(selButs[i] = newButton(selectionImage, buttonScale, EventIDEnum.values()[EventIDEnum.eEV_SELECTION_1.ordinal()+i], LedIDEnum.values()[LedIDEnum.eLED_LEGEND_SELECTION_1.ordinal()+i], null));
			selButs[i].setFont(selectionButFont);
			selButs[i].useGrayImageWhenOff = true;

			feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.values()[DataPtLabels.LegendIDEnum.eIDX_CFG_SEL_1_LABEL_STR.ordinal()+i], selButs[i]);
		}
		
		reg.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_SECTIONS_ACTIVE_STR, new MPLegendFeedbackI(){
			@Override
			public void setLegendText(DataPtLabels.LegendIDEnum id, String txt) {
				for (int i = DataPtLabels.MPSectEnum.eSECTION_SELECTION_1.ordinal(); i <= DataPtLabels.MPSectEnum.eSECTION_SELECTION_8.ordinal(); i++) {
					// Maps the section ordinal back to button index 0 to 7.
					MPImageButtonFX but = selButs[i - DataPtLabels.MPSectEnum.eSECTION_SELECTION_1.ordinal()];
					but.setVisible(DataPtLabels.MPSectEnum.isSectionActive(DataPtLabels.MPSectEnum.values()[i], txt));
				}
			}
		});
		
		// Fixed title; the section is not registered for a label legend, so nothing here replaces
		// it.
		setLegendText(null, "Source Selection");

	}

	public interface selectionButtonCallback {
		public void didSelect(String selection);
	}
	
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		
		// Two columns of four buttons
		int spacingY = 90;
		int colSpacing = w / 4;
		for (int xcol = 0; xcol < 2; xcol++)
			for (int ycol = 0; ycol < 4; ycol++) {
				// Index ycol*2+xcol fills each row left then right; for w = 400 the columns are at
				// x 100 and 300 and the rows at y 50, 140, 230 and 320, whatever h is.
				selButs[ycol*2+xcol].setCenter(w/2 + (xcol == 0 ? -colSpacing : colSpacing) , ycol*spacingY+50);
			}
		
	}	
}
