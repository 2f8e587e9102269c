/*
 * Exposes one mutable static int holding the app's theme resource id.
 */
package sellelia.halleluja.design;

public abstract class ThemeResourceIds {
    public static int themeResourceId = 2131820557;
}
