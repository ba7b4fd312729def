package video.ciallo.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Helpers shared by the tests. */
final class Fixtures {
  private Fixtures() {}

  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(views(((ViewGroup) view).getChildAt(i), type));
      }
    }
    return found;
  }
}
