/*
 * Helpers for running work against a Closeable and for giving grants distinct names. runAndClose
 * closes the connection on both paths and reports Exceptions as its return value.
 * assignUniqueNames walks the grants in order, reusing kept names and building fresh ones that
 * avoid every name already taken, then packs both results into a NameMaps.
 */
package sellelia.halleluja.design;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.io.CloseableKt;

import java.io.Closeable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public abstract class ResourceGuard {

    // Runs the work and closes the connection; the first exception is returned instead of thrown.
    public static final Exception runAndClose(Closeable conn, Function0 work) {
        Intrinsics.checkNotNullParameter(conn, "conn");
        Intrinsics.checkNotNullParameter(work, "work");
        try {
            work.invoke();
        } catch (Throwable failure) {
            try {
                // closeFinally closes conn and attaches any close failure to failure as a
                // suppressed exception, so the work's failure stays the main one.
                CloseableKt.closeFinally(conn, failure);
                // Rethrowing into the catch below turns an Exception into the return value; a
                // Throwable that is not an Exception escapes the method instead.
                throw failure;
            } catch (Exception e2) {
                return e2;
            }
        }
        try {
            // With no earlier failure, an exception from close is the one returned; null means
            // both the work and the close succeeded.
            CloseableKt.closeFinally(conn, null);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public static final NameMaps assignUniqueNames(List grants, Map kept, Function1 treeId, Function1 named) {
        int nextSuffix;
        String chosen;
        Intrinsics.checkNotNullParameter(grants, "grants");
        Intrinsics.checkNotNullParameter(kept, "kept");
        Intrinsics.checkNotNullParameter(treeId, "treeId");
        Intrinsics.checkNotNullParameter(named, "named");
        // Seeded with all kept names so that newly built names never collide with them.
        HashSet taken = new HashSet(kept.values());
        HashMap keep = new HashMap();
        // Iteration order follows grants; the initial capacity is sized from the grant count, at
        // least 16.
        LinkedHashMap names = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(grants, 10)), 16));
        Iterator it = grants.iterator();
        while (true) {
            // only names that came from the grant itself are remembered
            boolean fromName = true;
            if (!it.hasNext()) {
                return new NameMaps(names, keep);
            }
            Object next = it.next();
            String grant = (String) next;
            String keptName = (String) kept.get(grant);
            // A kept name is reused without a taken check, since all kept values are already in
            // taken.
            if (keptName == null) {
                String base = (String) named.invoke(grant);
                if (base == null) {
                    fromName = false;
                }
                // Falls back to treeId when named yields null; such fallback names are not
                // recorded in keep.
                if (base == null) {
                    base = (String) treeId.invoke(grant);
                }
                String candidate = base;
                int suffix = 2;
                // append " 2", " 3", ... until the name is not taken yet
                while (true) {
                    nextSuffix = suffix + 1;
                    // Trace with base Home when Home and Home 2 are taken: add fails, candidate
                    // becomes Home 2, fails again, then Home 3 is added and chosen.
                    if (taken.add(candidate)) {
                        break;
                    }
                    candidate = base + ' ' + suffix;
                    suffix = nextSuffix;
                }
                // The add to taken above also blocks any later grant from reusing this name.
                if (fromName) {
                    keep.put(grant, candidate);
                }
                chosen = candidate;
            } else {
                chosen = keptName;
            }
            // A grant listed twice without a kept name gets a second, suffixed name that
            // overwrites its first entry here and in keep.
            names.put(next, chosen);
        }
    }

}
