// Stands in for Google Play services' push token behind FirebaseMessaging and FirebaseInstallations.
package host;

import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.Base64;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class PushTokenShadows {

  // The token is made on this device and kept in its storage until deleted.
  static SharedPreferences store() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("push-token", 0);
  }

  static synchronized String token() {
    String token = store().getString("token", null);
    if (token == null) {
      byte[] bytes = new byte[96];
      new SecureRandom().nextBytes(bytes);
      token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      store().edit().putString("token", token).commit();
    }
    return token;
  }

  static Task<Void> drop() {
    store().edit().remove("token").commit();
    return Tasks.forResult(null);
  }

  @Implements(className = "com.google.firebase.messaging.FirebaseMessaging", isInAndroidSdk = false)
  public static class ShadowFirebaseMessaging {
    @Implementation
    public Task<String> getToken() {
      // The token is made on the device and the task is already complete, while the real
      // FirebaseMessaging gets its token from the server.
      return Tasks.forResult(token());
    }

    // Used by the library's own background token sync.
    @Implementation
    protected String blockingGetToken() {
      return token();
    }

    @Implementation
    public Task<Void> deleteToken() {
      return drop();
    }
  }

  @Implements(className = "com.google.firebase.installations.FirebaseInstallations", isInAndroidSdk = false)
  public static class ShadowFirebaseInstallations {
    @Implementation
    public Task<Void> delete() {
      return drop();
    }
  }
}
