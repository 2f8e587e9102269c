/*
 * How a run ended for its report: with a reason, cut short, or not at all.
 */
package sellelia.halleluja.design;

public enum StopKind {

    REASON,

    CUT,

    NONE

}
