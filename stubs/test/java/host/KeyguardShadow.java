// Stands in for the device's keyguard dismissal without a callback: Robolectric's shadow calls the callback even when it
// is null, a device takes null as "no one to tell" and, with the keyguard not locked, has nothing to dismiss.
package host;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardDismissCallback;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

@Implements(KeyguardManager.class)
public class KeyguardShadow extends ShadowKeyguardManager {
  @Implementation(minSdk = 26)
  @Override
  protected void requestDismissKeyguard(Activity activity, KeyguardDismissCallback callback) {
    if (callback != null || isKeyguardLocked()) {
      super.requestDismissKeyguard(activity, callback);
    }
  }
}
