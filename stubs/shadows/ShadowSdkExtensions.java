// Stands in for the Android platform's SDK extension levels (android.os.ext.SdkExtensions), a host
// part that Robolectric lacks: under Robolectric every extension reads 0. This shadow answers 13 for
// the extensions R..V (30..35), what a current API 35 device reports at least, and 0 for any other.
// Registered for every Robolectric run in src/test/resources/robolectric.properties (shadows=...).
package shadows;

import android.os.ext.SdkExtensions;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkExtensions.class, minSdk = 30)
public class ShadowSdkExtensions {
  private static final int FIRST = 30;
  private static final int LAST = 35;
  private static final int LEVEL = 13;

  @Implementation
  protected static int getExtensionVersion(int extension) {
    return extension >= FIRST && extension <= LAST ? LEVEL : 0;
  }

  @Implementation
  protected static Map<Integer, Integer> getAllExtensionVersions() {
    Map<Integer, Integer> versions = new HashMap<>();
    for (int extension = FIRST; extension <= LAST; extension++) versions.put(extension, LEVEL);
    return versions;
  }
}
