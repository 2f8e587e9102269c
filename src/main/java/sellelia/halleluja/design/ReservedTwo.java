/*
 * An abstract class with no members, so it carries no behaviour.
 */
package sellelia.halleluja.design;

public abstract class ReservedTwo {
}
