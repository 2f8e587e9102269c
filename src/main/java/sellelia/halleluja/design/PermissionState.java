/*
 * The three values PermissionStateResolver chooses among and StorageFileAccess compares against.
 */
package sellelia.halleluja.design;

/**
 * The state of the storage permission as the system reports it.
 */
public enum PermissionState {
    GRANTED,
    ASK,
    WITHHELD
}
