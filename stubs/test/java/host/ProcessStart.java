// Stands in for the device's process start: a fresh process lifecycle, and the manifest's content providers created
// before the app's onCreate (Robolectric creates none, so androidx's ProcessLifecycleOwnerInitializer never runs).
package host;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import java.lang.reflect.Field;
import java.util.Map;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.inject.Injector;

public class ProcessStart implements TestEnvironmentLifecyclePlugin {
  private final Injector injector;

  public ProcessStart(Injector injector) {
    this.injector = injector;
  }

  // Robolectric calls this before each app start (listed in META-INF/services).
  @Override
  public void onSetupApplicationState() {
    ((AndroidTestEnvironment) injector.getInstance(TestEnvironment.class)).setInstallContentProviders(true);
    // One JVM runs many app starts. A new process has a new ProcessLifecycleOwner (nothing started, no observers) and
    // no FileProvider roots kept from another start's files dir.
    Object owner = ProcessLifecycleOwner.get();
    try {
      set(owner, "mStartedCounter", 0);
      set(owner, "mResumedCounter", 0);
      set(owner, "mPauseSent", true);
      set(owner, "mStopSent", true);
      set(owner, "mRegistry", new LifecycleRegistry(ProcessLifecycleOwner.get()));
      ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
    field(ProcessLifecycleOwner.class, name).set(owner, value);
  }
}
