/*
 * Builds a row of four event-raising buttons whose legends and visibility follow registry
 * feedback, and lays them out across the section. The constructor creates and registers the
 * buttons, then subscribes to the active-sections string so each button's visibility tracks
 * whether its section is active; setBounds recentres them on each resize.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;
import com.elteria.touchpanel.controlCallbacks.MPLegendFeedbackI;

/**
 * The Aux section creates 4 assignable buttons that create events
 */
public class MPSectionAuxFX extends MPSectionFX
{

    private MPImageButtonFX[] auxButs = new MPImageButtonFX[4];

    public MPSectionAuxFX(	MPFeebackRegistry reg, MPKeyActionListenter keyListener)
    {
        super(reg, keyListener);

        float buttonScale = 0.45f;

        String auxButString = "obround";
        for (int i = 0; i < 4; i++) {
            // Event, LED and legend IDs are picked by ordinal offset from the first aux entry, so
            // each enum must list its four aux entries consecutively; button i gets the i-th entry
            // of each.
            auxButs[i] = newButton(auxButString, buttonScale, EventIDEnum.values()[EventIDEnum.eEV_AUXILIARY_1.ordinal() + i],
                    LedIDEnum.values()[LedIDEnum.eLED_KEY_AUX_1.ordinal() + i], null);
            getChildren().add(auxButs[i]);

            feedBackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.values()[DataPtLabels.LegendIDEnum.eIDX_CFG_AUX1_LABEL_STR.ordinal() + i], auxButs[i]);
        }

        // now register interest in the string describing which sections are active
        reg.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_SECTIONS_ACTIVE_STR, new MPLegendFeedbackI() {
            @Override
            public void setLegendText(DataPtLabels.LegendIDEnum id, String txt)
            {
                // show only the buttons whose sections are active
                for (int i = DataPtLabels.MPSectEnum.eSECTION_AUX1.ordinal(); i <= DataPtLabels.MPSectEnum.eSECTION_AUX4.ordinal() ; i++)
                {
                    // Subtracting the AUX1 ordinal maps each section ordinal to button index 0 to
                    // 3.
                    MPImageButtonFX but = auxButs[i -DataPtLabels.MPSectEnum.eSECTION_AUX1.ordinal()];
                    but.setVisible( DataPtLabels.MPSectEnum.isSectionActive( DataPtLabels.MPSectEnum.values()[i], txt));
                    // invisible buttons do not receive clicks
                }
            }
        });

    }

    @Override
    public void setBounds( int x, int y, int w, int h)
    {
        super.setBounds(x, y,w,h);

        final int spacingX = 100;

        for (int i = 0; i < 4; i++)
        {	//setCenter does the resizeRelocate
            // Buttons sit 100 apart, centred on the middle: with w of 800, i from 0 to 3 gives x
            // of 250, 350, 450 and 550, averaging 400.
            auxButs[i].setCenter((w /2) + (spacingX * (i-2)) + (spacingX / 2), h/2);
        }
    }

}
