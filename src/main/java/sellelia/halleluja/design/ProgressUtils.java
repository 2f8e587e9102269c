/*
 * Computes a progress ratio and picks the current work item from a list.
 */
package sellelia.halleluja.design;

import kotlin.collections.CollectionsKt;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** Progress and work-queue helpers. */
public abstract class ProgressUtils {
   /** Returns null when no ratio can be shown. */
   public static final Double progressRatio(int checks, int total, boolean anyTransferQueued) {
      // With total 40, checks 50 gives 1.0 when nothing is queued but null when a transfer is
      // queued; checks 40 with a transfer queued gives 0.99, so progress never shows complete
      // while transfers wait.
      if (total > 0 && (!anyTransferQueued || checks <= total)) {
         double ratio = Math.min(anyTransferQueued ? 0.99 : 1.0, (double)checks / (double)total);
         return ratio;
      } else {
         return null;
      }
   }

   /** The first item not yet done, or the last item when all are done. */
   public static final WorkItem firstPending(List work) {
      Intrinsics.checkNotNullParameter(work, "work");
      Iterator iterator = work.iterator();

      Object item;
      while (true) {
         if (iterator.hasNext()) {
            item = iterator.next();
            // Stops at the first item whose done flag is false, keeping list order.
            if (!((WorkItem)item).getDone()) {
               break;
            }
            continue;
         }

         item = null;
         break;
      }

      Object pending = item;
      if (item == null) {
         pending = CollectionsKt.lastOrNull(work);
      }

      return (WorkItem)pending;
   }
}
