/*
 * Boots the app inside Robolectric's simulated Android and prints its first screen as text. The
 * launch intent for the package names the activity class, which is built and run through setup.
 * The main looper is then drained before the view tree is walked. TextViews print their class and
 * text, and WebViews print the last URL handed to them.
 */
package video.ciallo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as Android: resolves the launcher activity from the manifest,
 * creates, starts and resumes it, and prints what its screen shows. Not a test; `mvn test` skips
 * it, and the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The component's class name is loaded by reflection and narrowed with asSubclass, so a
    // launcher entry that is not an Activity fails here with ClassCastException.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    // Runs work the activity posted during setup, so the printout shows the settled screen.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("== " + launch.getComponent().getClassName());
    View screen = activity.getWindow().getDecorView();
    // The walk starts at the decor view, so views outside the layout's content are printed too.
    for (TextView view : Fixtures.views(screen, TextView.class)) {
      System.out.println(view.getClass().getSimpleName() + ": " + view.getText());
    }
    for (WebView view : Fixtures.views(screen, WebView.class)) {
      System.out.println("WebView: " + shadowOf(view).getLastLoadedUrl());
    }
  }
}
