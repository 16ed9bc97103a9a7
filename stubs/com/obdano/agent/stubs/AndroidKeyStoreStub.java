/*
 * STAND-IN for the Android keystore (a part of the device). A JCA provider named
 * "AndroidKeyStore" that keeps its keys in memory: KeyStore, KeyGenerator "AES" and
 * KeyPairGenerator "EC", each reading the alias, key size and curve from the KeyGenParameterSpec.
 * The JDK's own AES/GCM and SHA256withECDSA do the real work on the keys it hands out.
 */
package com.obdano.agent.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
  /** alias → SecretKey, or KeyPair (kept with a certificate of its public key). */
  private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

  private AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Aes.class.getName());
    put("KeyPairGenerator.EC", Ec.class.getName());
  }

  /** Registers the provider with an empty store, as a fresh device has. */
  public static void install() {
    ENTRIES.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStub());
  }

  /** A certificate that only carries the pair's public key. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey k, String p) { throw new UnsupportedOperationException(); }
    @Override public String toString() { return "stand-in certificate for " + key; }
    @Override public PublicKey getPublicKey() { return key; }
  }

  /** Alias, key size and curve come from the app's KeyGenParameterSpec, as on a device. */
  static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
    return (KeyGenParameterSpec) params;
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream in, char[] password) {}
    @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
    @Override public int engineSize() { return ENTRIES.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * A device keystore records a creation date for each entry; this stub always returns null.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      Object e = ENTRIES.get(alias);
      return e instanceof KeyPair ? ((KeyPair) e).getPrivate() : (Key) e;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Object e = ENTRIES.get(alias);
      return e instanceof KeyPair ? new PublicKeyCertificate(((KeyPair) e).getPublic()) : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate c = engineGetCertificate(alias);
      return c == null ? null : new Certificate[] {c};
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
      Object e = ENTRIES.get(alias);
      if (e instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) e);
      if (e instanceof KeyPair) {
        return new KeyStore.PrivateKeyEntry((PrivateKey) engineGetKey(alias, null), engineGetCertificateChain(alias));
      }
      return null;
    }

    /**
     * The device keystore accepts imported keys and certificates through these methods; this stub
     * always throws.
     */
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
  }

  public static final class Aes extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] raw = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      new SecureRandom().nextBytes(raw);
      // On a device, keys from the keystore are not extractable and getEncoded gives null; this
      // SecretKeySpec exposes its raw bytes.
      SecretKey key = new SecretKeySpec(raw, "AES");
      ENTRIES.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  public static final class Ec extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override
    public KeyPair generateKeyPair() {
      try {
        AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
        KeyPair pair = g.generateKeyPair();
        ENTRIES.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
