/*
 * Declares an empty abstract class with no fields or methods.
 */
package sellelia.halleluja.design;

public abstract class ReservedOne {
}
