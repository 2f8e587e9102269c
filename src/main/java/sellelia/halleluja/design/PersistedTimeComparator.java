package sellelia.halleluja.design;

import android.content.UriPermission;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PersistedTimeComparator implements Comparator<UriPermission> {
  @Override
  public final int compare(UriPermission uriPermission, UriPermission uriPermission2) {
    return ComparisonsKt.compareValues(uriPermission.getPersistedTime(),
      uriPermission2.getPersistedTime());
  }
}
