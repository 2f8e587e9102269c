/*
 * Declares an abstract class with no declared fields, methods or constructors.
 */
package sellelia.halleluja.design;

public abstract class ReservedFour {
}
