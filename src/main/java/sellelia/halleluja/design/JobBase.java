/*
 * Declares an empty abstract class that adds nothing to Object.
 */
package sellelia.halleluja.design;

public abstract class JobBase extends Object {

}
