package com.elteria.touchpanel.controlUI;

public enum MPSectionEnum {

    eSECTION_TOGGLE_POWER(0),
    eSECTION_DISCRETE_POWER(1),
    eSECTION_VOLUME(2),
    eSECTION_SCREEN(3),

    eSECTION_SELECTION_1(4),
    eSECTION_SELECTION_2(5),
    eSECTION_SELECTION_3(6),
    eSECTION_SELECTION_4(7),
    eSECTION_SELECTION_5(8),
    eSECTION_SELECTION_6(9),
    eSECTION_SELECTION_7(10),
    eSECTION_SELECTION_8(11),

    eSECTION_AUX1(12),
    eSECTION_AUX2(13),
    eSECTION_AUX3(14),
    eSECTION_AUX4(15),

    eSECTION_SELECTION_NAVROSE(16),
    eSECTION_SELECTION_TRANPORT(17),
    eSECTION_SELECTION_CHANNEL(18),

    eSECTION_STATUS_SECTION(-1);

    // position of this section's flag in the active sections string
    private final int idx;

    private MPSectionEnum(int i) {
        idx = i;
    }

    public Integer getSectionIdx() {
        return idx;
    }


    // static utility functions

    /**
     * sections holds one '0'/'1' flag per section; any other length, and the status section, count as active
     */
    public static boolean isSectionActive(MPSectionEnum sect, String sections)
    {
        if (sections.length() == 19  &&
                sect != eSECTION_STATUS_SECTION)
        {
            if ( sections.charAt(sect.getSectionIdx()) == '1') {
                return true;
            }
            else
                return false;
        }
        return true;
    }

}
