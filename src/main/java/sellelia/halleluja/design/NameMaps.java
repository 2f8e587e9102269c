/*
 * Holds the two maps built by ResourceGuard.assignUniqueNames: names gives each grant its chosen
 * name, and keep holds only the new names taken from the named function.
 */
package sellelia.halleluja.design;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class NameMaps {

    private final Map names;

    private final Map keep;

    public NameMaps(Map names, Map keep) {
        Intrinsics.checkNotNullParameter(names, "names");
        Intrinsics.checkNotNullParameter(keep, "keep");
        this.names = names;
        this.keep = keep;
    }

    public final Map getKeep() {
        return this.keep;
    }

    public final Map getNames() {
        return this.names;
    }

}
