/*
 * Declares an abstract class with no fields or methods of its own.
 */
package sellelia.halleluja.design;

public abstract class KindBase extends Object {

}
