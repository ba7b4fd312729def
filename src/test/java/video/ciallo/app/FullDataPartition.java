// Stand-in for a device whose data partition is full: the data directory is a folder that does not
// exist, so its usable space is 0.
package video.ciallo.app;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class FullDataPartition extends ShadowEnvironment {
  @Implementation
  protected static File getDataDirectory() {
    return new File("/nonexistent-data-partition");
  }
}
