package sellelia.halleluja.design;

import android.content.UriPermission;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PersistedTimeComparator implements Comparator<UriPermission> {
  @Override
  public final int compare(UriPermission first, UriPermission second) {
    return ComparisonsKt.compareValues(first.getPersistedTime(),
      second.getPersistedTime());
  }
}
