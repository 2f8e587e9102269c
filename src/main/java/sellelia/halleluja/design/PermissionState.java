/*
 * The three values PermissionStateResolver chooses among and StorageFileAccess compares against.
 */
package sellelia.halleluja.design;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The state of the storage permission as the system reports it.
 */
public enum PermissionState {
    GRANTED,
    ASK,
    WITHHELD;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
