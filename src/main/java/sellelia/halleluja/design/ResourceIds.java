/*
 * Declares one public static, non-final int field, layoutId, set to a fixed value.
 */
package sellelia.halleluja.design;

public abstract class ResourceIds extends Object {

    public static int layoutId = 2131165341;

}
