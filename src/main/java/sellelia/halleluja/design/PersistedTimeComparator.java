package sellelia.halleluja.design;

import android.content.UriPermission;

import b5.ComparisonsKt;

import java.util.Comparator;

public final class PersistedTimeComparator implements Comparator<UriPermission> {
  @Override
  public final int compare(UriPermission uriPermission, UriPermission uriPermission2) {
    return ComparisonsKt.compareValues(uriPermission.getPersistedTime(),
      uriPermission2.getPersistedTime());
  }
}
