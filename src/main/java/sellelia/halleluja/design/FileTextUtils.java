/*
 * Reads the tail of a text file, merges lists of recorded process exits, and shortens long text at
 * a line break. Each method works only on its own inputs and shares no state.
 */
package sellelia.halleluja.design;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** Helpers on top of file I/O. */
public abstract class FileTextUtils {
   /**
    * @return the last [maxBytes] bytes of a file as text, or the whole file
    * when it is no larger. Seeks instead of reading the whole file, and drops
    * the partial first line after the cut.
    */
   public static final String readTail(File file, int maxBytes) throws IOException {
      Intrinsics.checkNotNullParameter(file, "file");
      // A missing file yields an empty string instead of an exception.
      if (!file.exists()) {
         return "";
      }

      RandomAccessFile raf = new RandomAccessFile(file, "r");
      String result;
      try {
         long size = raf.length();
         long max = maxBytes;
         if (size <= max) {
            result = FilesKt.readText(file, Charsets.UTF_8);
         } else {
            // A 1000-byte file with maxBytes 200 seeks to offset 800 and reads the last 200 bytes.
            raf.seek(size - max);
            byte[] bytes = new byte[maxBytes];
            raf.readFully(bytes);
            String text = new String(bytes, Charsets.UTF_8);
            result = StringsKt.substringAfter(text, '\n', text);
         }
      } catch (Throwable t) {
         // On failure the file is closed with the thrown error attached before rethrowing; the
         // success path closes it afterwards, so each path closes it once.
         try {
            throw t;
         } finally {
            CloseableKt.closeFinally(raf, t);
         }
      }

      CloseableKt.closeFinally(raf, null);
      return result;
   }

   /** Merges both lists, dedupes by pid and timestamp, and keeps the newest [limit]. */
   public static final List<ExitInfo> mergeRecent(List<ExitInfo> kept, List<ExitInfo> fresh, int limit) {
      Intrinsics.checkNotNullParameter(kept, "kept");
      Intrinsics.checkNotNullParameter(fresh, "fresh");
      Iterable merged = CollectionsKt.plus(kept, fresh);
      HashSet seen = new HashSet<>();
      ArrayList unique = new ArrayList<>();
      // Whichever entry comes first in the merged sequence wins when a pid and timestamp pair
      // repeats.
      for (Object item : merged) {
         ExitInfo exit = (ExitInfo)item;
         if (seen.add(TuplesKt.to(exit.getPid(), exit.getTimestamp()))) {
            unique.add(item);
         }
      }

      return CollectionsKt.take(CollectionsKt.sortedWith(unique, new Comparator<ExitInfo>() {
         @Override
         public int compare(ExitInfo first, ExitInfo second) {
            // Second's timestamp goes before first's, reversing the natural ordering.
            return ComparisonsKt.compareValues(second.getTimestamp(), first.getTimestamp());
         }
      }), limit);
   }

   public static final String truncateText(String text, int max) {
      Intrinsics.checkNotNullParameter(text, "text");
      if (text.length() <= max) {
         return text;
      } else {
         int newline = StringsKt.lastIndexOf(text, '\n', max, false);
         // A positive newline position becomes the cut, otherwise the cut falls at max; the
         // appended line break and ellipsis make the result longer than max.
         int cut = newline > 0 ? newline : max;
         StringBuilder builder = new StringBuilder();
         String head = text.substring(0, cut);
         Intrinsics.checkNotNullExpressionValue(head, "substring(...)");
         return builder.append(head).append("\n\u2026").toString();
      }
   }
}
