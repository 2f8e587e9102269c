/*
 * Declares an empty abstract class that has no members at all.
 */
package sellelia.halleluja.design;

public abstract class RecentLog {
}
