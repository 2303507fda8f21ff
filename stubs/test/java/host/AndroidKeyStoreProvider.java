// Stands in for Android's "AndroidKeyStore" JCA provider: key store entries kept in memory, one store per device run.
package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class AndroidKeyStoreProvider extends Provider {
  static final String NAME = "AndroidKeyStore";

  final Map<String, KeyStore.Entry> entries = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "in-memory key store");
    putService(new Service(this, "KeyStore", NAME, Spi.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Spi(entries);
      }
    });
  }

  // Robolectric calls this before each app start (listed in META-INF/services): a fresh, empty key store.
  public static class Install implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
      Security.removeProvider(NAME);
      Security.addProvider(new AndroidKeyStoreProvider());
    }
  }

  static class Spi extends KeyStoreSpi {
    final Map<String, KeyStore.Entry> entries;

    Spi(Map<String, KeyStore.Entry> entries) {
      this.entries = entries;
    }

    // Any protection parameter (KeyProtection included) is accepted; nothing enforces it here.
    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
      entries.put(alias, entry);
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      return entries.get(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      // The stored key object comes back as it was given, key material included, while Android's
      // key store hands out keys whose material cannot be exported.
      KeyStore.Entry e = entries.get(alias);
      if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
      return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getPrivateKey() : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.Entry e = entries.get(alias);
      return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Certificate[] chain = engineGetCertificateChain(alias);
      return chain == null ? null : chain[0];
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return engineGetKey(alias, null) != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      // Always false: this store cannot hold trusted certificate entries, since
      // engineSetCertificateEntry throws, whereas Android's key store supports them.
      return false;
    }

    @Override
    public void engineDeleteEntry(String alias) {
      entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(entries.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return entries.size();
    }

    /**
     * Nothing is read, and a non-null stream is ignored; Android's key store rejects a non-null
     * stream.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public Date engineGetCreationDate(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
