/*
 * Defines a fixed set of position modes, each paired with a string key; fromKey turns a key back
 * into its constant.
 */
package com.calvirio.hifiapps.analysis;

public enum PositionMode {

    PM_FREE("positionmode_free"),
    PM_WARN_MSERIES_COMPARABILITY("positionmode_warn_measurement_series_comparability"),
    PM_RECIPE_PROPOSAL("positionmode_recipe_proposal"),

    PM_RECIPE_FIX("positionmode_recipe_fix"),
    PM_FORCE_MOVE("positionmode_force_move"),
    PM_ASK_SYMMETRY_FORCE_MOVE("positionmode_ask_symmetry_force_move"),

    PM_FINAL("positionmode_final");

    String key;
    PositionMode(String key) {
        this.key=key;
    }

    /**
     * Linear search over values() with an exact, case-sensitive match; an unknown or null key
     * throws IllegalArgumentException carrying that key.
     */
    static PositionMode fromKey(String s) {
        for ( PositionMode o : values() )
            if ( o.key.equals(s) )
                return o;
        throw new IllegalArgumentException("24654 _s="+s);
    }
}
