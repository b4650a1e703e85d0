/*
 * Defines the broadcast action strings and extra keys shared by the UI side and the SystemUI
 * session, so both sides agree on every name. The control receiver in XposedInit listens for the
 * eight control actions and reads their matching extras, each checked against a default that marks
 * the extra as missing. ACTION_STATE and the keys from EXTRA_NAME onward make up a second group of
 * names, and that receiver never reads them.
 */
package io.github.zenrovel.flymeears;

/** Intent contract shared between the UI surfaces and the SystemUI session. */
public final class EncoIntents {

    /**
     * Holds only constants, so the private constructor stops anyone creating an instance.
     */
    private EncoIntents() {}

    /** UI → session: cycle the listening mode. */
    public static final String ACTION_CYCLE = "io.github.zenrovel.flymeears.action.CYCLE_MODE";
    /** UI → session: disconnect the earbuds. */
    public static final String ACTION_DISCONNECT = "io.github.zenrovel.flymeears.action.DISCONNECT";

    /** UI → session: set the noise-cancellation level. */
    public static final String ACTION_SET_ANC_LEVEL = "io.github.zenrovel.flymeears.action.SET_ANC_LEVEL";
    /** UI → session: enable/disable a feature by id. */
    public static final String ACTION_SET_FEATURE = "io.github.zenrovel.flymeears.action.SET_FEATURE";
    /** UI → session: set the transmission codec. */
    public static final String ACTION_SET_CODEC = "io.github.zenrovel.flymeears.action.SET_CODEC";

    /** UI → session: set the EQ preset. */
    public static final String ACTION_SET_EQ = "io.github.zenrovel.flymeears.action.SET_EQ";
    /** UI → session: set a custom EQ curve. */
    public static final String ACTION_SET_CURVE = "io.github.zenrovel.flymeears.action.SET_CURVE";
    /** UI → session: set the listening mode. */
    public static final String ACTION_SET_MODE = "io.github.zenrovel.flymeears.action.SET_MODE";

    /**
     * Each key is read with a sentinel default. EQ uses -1, so only negative presets are dropped
     * and preset 0 is valid. A null or empty curve array is ignored, and a mode of 0 is treated as
     * missing.
     */
    public static final String EXTRA_EQ = "eq";
    public static final String EXTRA_CURVE = "curve";
    public static final String EXTRA_MODE = "mode";
    /**
     * The ANC level and codec must be above 0 to be sent. The feature id only has to be 0 or more.
     * The hi_res and on booleans default to false when they are absent.
     */
    public static final String EXTRA_ANC_LEVEL = "anc_level";
    public static final String EXTRA_CODEC = "codec";
    public static final String EXTRA_HI_RES = "hi_res";
    public static final String EXTRA_FEATURE = "feature";
    public static final String EXTRA_ON = "on";

    /**
     * This action is not in the control receiver's filter, so a state broadcast never reaches the
     * command dispatch.
     */
    public static final String ACTION_STATE = "io.github.zenrovel.flymeears.action.STATE";

    /** UI → session: ask for the current state WITHOUT cycling the mode (detail page). */
    public static final String EXTRA_QUERY_ONLY = "query_only";

    /**
     * EXTRA_QUERY_ONLY is checked only on the fall-through path, which the filter limits to
     * ACTION_CYCLE. When it is true, that path publishes state instead of cycling the mode.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_WEAR_LEFT = "wear_left";
    public static final String EXTRA_WEAR_RIGHT = "wear_right";
    public static final String EXTRA_PERSONAL_SOUND = "personal_sound";
    public static final String EXTRA_DUAL_CONNECTION = "dual_connection";
    public static final String EXTRA_LOW_LATENCY = "low_latency";
    public static final String EXTRA_LEFT = "left";
    public static final String EXTRA_RIGHT = "right";
    public static final String EXTRA_CASE = "case";
    public static final String EXTRA_BOX_CHARGING = "box_charging";
    public static final String EXTRA_LEFT_CHARGING = "left_charging";
    public static final String EXTRA_RIGHT_CHARGING = "right_charging";
    public static final String EXTRA_IN_BOX_LEFT = "inbox_left";
    public static final String EXTRA_IN_BOX_RIGHT = "inbox_right";
    public static final String EXTRA_DUAL_DEVICES = "dual_devices";
    public static final String EXTRA_CONNECTED = "connected";
}
