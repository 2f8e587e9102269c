/*
 * Pure helpers that turn a finished run's state into report decisions, a JSON flag, a stop
 * category, a kind code and an updated Due record.
 */
package sellelia.halleluja.design;

import kotlin.jvm.internal.Intrinsics;

public abstract class RunStateUtils {
   public static final boolean shouldReport(boolean ran, boolean stopped, boolean wasNoTrash) {
      // Ran, stopped and not noTrash gives false; a stopped run is reported only when noTrash is
      // set.
      return ran && (!stopped || wasNoTrash);
   }

   public static final String toChangedJson(boolean changed) {
      return changed ? "{\"changed\":true}" : "{}";
   }

   public static final StopKind chooseCategory(boolean stopped, boolean none) {
      // None wins over stopped.
      if (none) {
         return StopKind.NONE;
      } else {
         return stopped ? StopKind.CUT : StopKind.REASON;
      }
   }

   public static final Integer kindToCode(String kind) {
      Intrinsics.checkNotNullParameter(kind, "kind");
      // Matching is exact and case-sensitive; any other string returns null.
      switch (kind) {
         case "change":
            return KindCodes.CHANGE;
         case "delete":
            return KindCodes.DELETE;
         case "overdue":
            return KindCodes.OVERDUE;
         case "failing":
            return KindCodes.FAILING;
         case "unusual":
            return KindCodes.UNUSUAL;
         case "empty":
            return KindCodes.EMPTY;
         case "differs":
            return KindCodes.DIFFERS;
         default:
            return null;
      }
   }

   public static final Due applyRun(Due due, RunReport run) {
      Intrinsics.checkNotNullParameter(due, "<this>");
      Intrinsics.checkNotNullParameter(run, "run");
      String failure;
      // A non-empty error beats the stopped flag when picking the failure text; with neither, the
      // success copy passes summed totals, and under noTrash the trashed count goes to deleted
      // instead, so 3 trashed adds 3 to deleted.
      if (run.getErr().length() > 0) {
         failure = run.getFailure();
      } else if (run.getStopped()) {
         failure = "stopped";
      } else {
         // A success ends the failure streak; masked arguments keep the current values
         return Due.copyWithDefaults$default(due, due.getRan() + 1, 0, due.getCopied() + run.getCopied(),
               due.getMoved() + run.getMoved(), due.getTrashed() + (run.getNoTrash() ? 0 : run.getTrashed()),
               due.getDeleted() + (run.getNoTrash() ? run.getTrashed() : 0), due.getConflicts() + run.getConflicts(),
               null, null, null, null, null, null, 0, 16256, null);
      }

      // An ongoing failure streak only bumps the run and failed counts, passing no new message,
      // job, failure or params.
      if (due.getFailed() > 0) {
         return Due.copyWithDefaults$default(due, due.getRan() + 1, due.getFailed() + 1, 0, 0, 0, 0, 0, null, null, null, null, null, null, 0, 16380, null);
      }

      String job = run.getJob();
      CharSequence error = run.getErr();
      // Job "sync" with an empty error gives "sync: stopped".
      String message = job + ": " + (error.length() != 0 ? error : "stopped");
      return Due.copyWithDefaults$default(due, due.getRan() + 1, 1, 0, 0, 0, 0, 0, message, run.getJob(), failure, run.getParams(), null, null, 0, 14460, null);
   }
}
