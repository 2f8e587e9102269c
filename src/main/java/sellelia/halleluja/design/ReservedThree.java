/*
 * Empty abstract class with nothing to call, read or override.
 */
package sellelia.halleluja.design;

public abstract class ReservedThree {
}
