/*
 * Keeps a 32-byte bundle key in app preferences only in wrapped form: sealKey encrypts it with an
 * AES-GCM key held in the Android Keystore and stores nonce plus ciphertext as Base64, and openKey
 * reverses that. A fingerprint of the key is stored beside it, so callers can identify the key
 * without unwrapping it. The public methods are static synchronized, so seal, open and clear are
 * serialized on the class. clear drops both the stored blob and the Keystore alias, after which
 * the next seal generates a new wrapping key.
 */
package com.obdano.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * خزنة المفتاح داخل تطبيق Obdano.
 *
 * المفتاح الخام لا يُحفظ نصاً أبداً. يُلف (wrap) بمفتاح AES-256/GCM داخل Android
 * Keystore – لا يمكن استخراجه.
 */
final class BundleKeyVault {
  private static final String PREFS = "obdano_bundle_vault";
  private static final String KEY_WRAPPED = "wrapped_key_v1";
  private static final String KEY_FP = "key_fp_v1";
  private static final String WRAP_ALIAS = "obdano_server_bundle_wrap_v1";
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  private static final int GCM_TAG_BITS = 128;
  private static final int NONCE_LEN = 12;

  private BundleKeyVault() {}

  static synchronized boolean hasKey(Context context) {
    return prefs(context).contains(KEY_WRAPPED);
  }

  static synchronized String fingerprint(Context context) {
    return prefs(context).getString(KEY_FP, "");
  }

  static synchronized void clear(Context context) {
    prefs(context).edit().remove(KEY_WRAPPED).remove(KEY_FP).apply();
    try {
      KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
      ks.load(null);
      if (ks.containsAlias(WRAP_ALIAS)) ks.deleteEntry(WRAP_ALIAS);
    } catch (Exception ignored) {}
  }

  /** يتحقق من البنية، يُلفّ المفتاح، يكتبه ذرّياً، ويُعيد الـ fingerprint. يرمي عند أي فشل. */
  static synchronized String sealKey(Context context, String keyRaw) throws Exception {
    // Parsing keyRaw is left to decodeKey; the bytes it returns are zeroed in the finally block
    // whether sealing succeeds or throws.
    byte[] key = ServerBundleCrypto.decodeKey(keyRaw);
    try {
      SecretKey wrap = getOrCreateWrapKey();
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed: the key requires randomized encryption, so the provider picks a fresh
      // nonce, which is read back and checked below.
      c.init(Cipher.ENCRYPT_MODE, wrap);
      byte[] nonce = c.getIV();
      if (nonce == null || nonce.length != NONCE_LEN) {
        throw new IllegalStateException("SEAL_IV_INVALID");
      }
      byte[] sealed = c.doFinal(key);
      // The blob is the 12-byte nonce followed by the ciphertext with its 16-byte GCM tag; a
      // 32-byte key gives 12 + 48 = 60 bytes before Base64.
      byte[] blob = new byte[nonce.length + sealed.length];
      System.arraycopy(nonce, 0, blob, 0, nonce.length);
      System.arraycopy(sealed, 0, blob, nonce.length, sealed.length);
      String fp = ServerBundleCrypto.fingerprint(key);
      boolean ok = prefs(context).edit()
          .putString(KEY_WRAPPED, Base64.encodeToString(blob, Base64.NO_WRAP))
          .putString(KEY_FP, fp)
          .commit(); // commit لا apply: يجب أن ينجح الحفظ قبل الرجوع
      // hasKey is checked again after commit, so the method returns only once the wrapped key can
      // be read from preferences.
      if (!ok || !hasKey(context)) throw new IllegalStateException("SEAL_PERSIST_FAILED");
      return fp;
    } finally {
      Arrays.fill(key, (byte) 0);
    }
  }

  /** يفك اللف ويُعيد المفتاح الخام 32 بايت. المُستدعي يُصفّر المصفوفة بعد الاستخدام. */
  static synchronized byte[] openKey(Context context) throws Exception {
    String stored = prefs(context).getString(KEY_WRAPPED, null);
    if (stored == null || stored.isEmpty()) throw new IllegalStateException("NO_BUNDLE_KEY");
    byte[] blob = Base64.decode(stored, Base64.NO_WRAP);
    // A blob of 12 bytes or fewer has no ciphertext after the nonce.
    if (blob.length <= NONCE_LEN) throw new IllegalStateException("CORRUPT_WRAPPED_KEY");
    byte[] nonce = Arrays.copyOfRange(blob, 0, NONCE_LEN);
    byte[] sealed = Arrays.copyOfRange(blob, NONCE_LEN, blob.length);
    SecretKey wrap = getOrCreateWrapKey();
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, wrap, new GCMParameterSpec(GCM_TAG_BITS, nonce));
    // doFinal verifies the GCM tag: a tampered blob, or a wrap key regenerated after the old alias
    // was lost, throws here instead of returning wrong bytes.
    byte[] key = c.doFinal(sealed);
    // Only 32-byte keys are accepted; any other result is zeroed before the exception so it does
    // not stay in memory.
    if (key.length != 32) {
      Arrays.fill(key, (byte) 0);
      throw new IllegalStateException("BAD_KEY_LEN");
    }
    return key;
  }

  private static SecretKey getOrCreateWrapKey() throws Exception {
    KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
    ks.load(null);
    // The existing alias is reused; a key is generated only the first time or after clear deleted
    // it.
    if (ks.containsAlias(WRAP_ALIAS)) {
      KeyStore.SecretKeyEntry entry =
          (KeyStore.SecretKeyEntry) ks.getEntry(WRAP_ALIAS, null);
      return entry.getSecretKey();
    }
    KeyGenerator kg =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
    kg.init(
        new KeyGenParameterSpec.Builder(
                WRAP_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
    return kg.generateKey();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
