/*
 * The three values PermissionStateResolver chooses among and StorageFileAccess compares against.
 */
package sellelia.halleluja.design;

import f5.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * The state of the storage permission as the system reports it.
 */
public enum PermissionState {
    GRANTED,
    ASK,
    WITHHELD;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.a(values());
}
