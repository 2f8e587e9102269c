/*
 * Enum of three constants; entries holds Kotlin's EnumEntries view of values().
 */
package sellelia.halleluja.design;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum StopKind {

    REASON,

    CUT,

    NONE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
