/*
 * Declares an empty abstract class carrying no members or behaviour.
 */
package sellelia.halleluja.design;

public abstract class LogEntry {
}
