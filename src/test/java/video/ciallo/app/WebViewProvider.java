// Stand-in for the System WebView provider, which Robolectric lacks: shadows that report the
// web message listener as supported and keep the listener that MainActivity attaches, and a page
// that posts to it and records the replies.
package video.ciallo.app;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

final class WebViewProvider {
  /**
   * Static so that the shadow methods, which Robolectric calls without an instance, and the tests
   * share one captured name, origin set and listener; each holds whatever was added last.
   */
  static String name;
  static Set<String> origins;
  static WebViewCompat.WebMessageListener listener;

  private WebViewProvider() {}

  @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
  public static class Feature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      // Only the web message listener reports as supported, so every other feature check takes its
      // unsupported branch.
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }

  @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
  public static class Compat {
    @Implementation
    public static void addWebMessageListener(WebView view, String objectName,
        Set<String> allowedOrigins, WebViewCompat.WebMessageListener added) {
      // Captures instead of registering, letting tests assert the object name and allowed origins
      // that were requested.
      name = objectName;
      origins = allowedOrigins;
      listener = added;
    }
  }

  /** The page: posts messages as the given frame and origin, and keeps the app's replies. */
  static final class Page extends JavaScriptReplyProxy {
    final List<JSONObject> replies = new ArrayList<>();

    void post(WebView web, String origin, boolean mainFrame, String message) {
      // Invokes the captured listener directly with this page as the reply proxy; it throws
      // NullPointerException if no listener has been attached.
      listener.onPostMessage(web, new WebMessageCompat(message), Uri.parse(origin), mainFrame, this);
    }

    @Override
    public void postMessage(String message) {
      try {
        // Every reply must parse as a JSON object; anything else fails the test with the raw
        // message attached.
        replies.add(new JSONObject(message));
      } catch (JSONException error) {
        throw new AssertionError(message, error);
      }
    }

    @Override
    public void postMessage(byte[] message) {
      throw new AssertionError("the app replies with text only");
    }
  }
}
