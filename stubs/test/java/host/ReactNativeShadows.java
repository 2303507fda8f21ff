// Stands in for React Native's JNI side on the JVM: no native libraries, native maps and arrays kept in Java.
package host;

import android.content.Context;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class ReactNativeShadows {

  static ReadableType typeOf(Object v) {
    if (v == null) return ReadableType.Null;
    if (v instanceof Boolean) return ReadableType.Boolean;
    if (v instanceof Double) return ReadableType.Number;
    if (v instanceof String) return ReadableType.String;
    return v instanceof ReadableNativeMap ? ReadableType.Map : ReadableType.Array;
  }

  // Nested values are copied when put, as the native side copies them.
  static WritableNativeMap copy(ReadableNativeMap m) {
    if (m == null) return null;
    WritableNativeMap c = new WritableNativeMap();
    ((ShadowReadableNativeMap) Shadow.extract(c)).data.putAll(((ShadowReadableNativeMap) Shadow.extract(m)).data);
    return c;
  }

  static WritableNativeArray copy(ReadableNativeArray a) {
    if (a == null) return null;
    WritableNativeArray c = new WritableNativeArray();
    ((ShadowReadableNativeArray) Shadow.extract(c)).items.addAll(((ShadowReadableNativeArray) Shadow.extract(a)).items);
    return c;
  }

  // No native library loads on the JVM; so ReactBridge.staticInit, which only loads one, does nothing either.
  @Implements(className = "com.facebook.soloader.SoLoader", isInAndroidSdk = false)
  public static class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {}

    @Implementation
    protected static boolean loadLibrary(String name) {
      return false;
    }
  }

  @Implements(value = NativeMap.class, isInAndroidSdk = false)
  public static class ShadowNativeMap {
    @RealObject NativeMap real;

    @Implementation
    public String toString() {
      return new JSONObject(((ReadableNativeMap) real).toHashMap()).toString();
    }
  }

  @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeMap extends ShadowNativeMap {
    final LinkedHashMap<String, Object> data = new LinkedHashMap<>();

    @Implementation
    protected String[] importKeys() {
      return data.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
      return data.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
      return data.values().stream().map(ReactNativeShadows::typeOf).toArray();
    }

    // The Java side caches what it imported; a write makes it import again.
    void put(String key, Object value) {
      data.put(key, value);
      for (String f : new String[] {"mKeys", "mLocalMap", "mLocalTypeMap"}) {
        ReflectionHelpers.setField(ReadableNativeMap.class, real, f, null);
      }
    }
  }

  @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    /**
     * Returns null, so no native peer is made; in React Native this method is native and creates
     * the C++ map that its HybridData wraps.
     */
    @Implementation
    protected static com.facebook.jni.HybridData initHybrid() {
      return null;
    }

    @Implementation
    public void putBoolean(String key, boolean value) {
      put(key, value);
    }

    @Implementation
    public void putDouble(String key, double value) {
      put(key, value);
    }

    @Implementation
    public void putInt(String key, int value) {
      put(key, (double) value);
    }

    @Implementation
    public void putNull(String key) {
      put(key, null);
    }

    @Implementation
    public void putString(String key, String value) {
      put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
      put(key, copy(value));
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
      put(key, copy(value));
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
      ((ShadowReadableNativeMap) Shadow.extract(source)).data.forEach(this::put);
    }
  }

  @Implements(value = NativeArray.class, isInAndroidSdk = false)
  public static class ShadowNativeArray {
    @RealObject NativeArray real;

    @Implementation
    public String toString() {
      return new JSONArray(((ReadableNativeArray) real).toArrayList()).toString();
    }
  }

  @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeArray extends ShadowNativeArray {
    final List<Object> items = new ArrayList<>();

    @Implementation
    protected Object[] importArray() {
      return items.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
      return items.stream().map(ReactNativeShadows::typeOf).toArray();
    }

    void push(Object value) {
      items.add(value);
      ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalArray", null);
      ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalTypeArray", null);
    }
  }

  @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    /**
     * Returns null, so no native peer is made; in React Native this method is native and creates
     * the C++ array that its HybridData wraps.
     */
    @Implementation
    protected static com.facebook.jni.HybridData initHybrid() {
      return null;
    }

    @Implementation
    public void pushNull() {
      push(null);
    }

    @Implementation
    public void pushBoolean(boolean value) {
      push(value);
    }

    @Implementation
    public void pushDouble(double value) {
      push(value);
    }

    @Implementation
    public void pushInt(int value) {
      push((double) value);
    }

    @Implementation
    public void pushString(String value) {
      push(value);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) {
      push(copy(value));
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
      push(copy(value));
    }
  }
}
