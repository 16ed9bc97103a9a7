/*
 * Turns a typed or pasted base64 string into a 32-byte AES key, gives that key a short SHA-256
 * fingerprint for display, and opens a bundle laid out as 5 magic bytes, a 12-byte GCM nonce, and
 * ciphertext followed by its tag. decodeKey and open each check the key length themselves, so open
 * refuses any key that is not exactly 32 bytes, even one that did not come from decodeKey. Every
 * method is static and keeps no state.
 */
package com.obdano.agent;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * مفتاح الحزمة + فتح حزمة الخادم المشفّرة (الأصل obdano/server.bundle).
 *
 * <p>Bundle layout:
 * <pre>
 *   "OBSB1"      5 ASCII bytes (magic)
 *   nonce        12 bytes
 *   ciphertext   AES-256-GCM (AES/GCM/NoPadding, 128-bit tag, no AAD), its 16-byte tag at the end
 * </pre>
 * The plaintext is the gzipped tar that ServerBundleDeployer serves to Termux. The key is 32
 * bytes, typed or pasted as base64.</p>
 */
final class ServerBundleCrypto {
  private static final byte[] MAGIC = "OBSB1".getBytes(StandardCharsets.US_ASCII);
  private static final int KEY_LEN = 32;
  private static final int NONCE_LEN = 12;
  private static final int TAG_LEN = 16;

  private ServerBundleCrypto() {}

  /** Trims and decodes base64 (DEFAULT flags); throws before anything is stored. */
  static byte[] decodeKey(String keyRaw) {
    // Null becomes empty, so one check rejects both null and blank input; trim removes the spaces
    // and newlines that come with pasting.
    String s = keyRaw == null ? "" : keyRaw.trim();
    if (s.isEmpty()) throw new IllegalArgumentException("INVALID_BUNDLE_KEY");
    byte[] key;
    try {
      key = Base64.decode(s, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      // A malformed string gets the same code as an empty one, so the caller never sees the
      // decoder's own message.
      throw new IllegalArgumentException("INVALID_BUNDLE_KEY");
    }
    if (key.length != KEY_LEN) {
      // The wrong-length key bytes are zeroed before the error, so they do not stay in the dropped
      // array.
      Arrays.fill(key, (byte) 0);
      throw new IllegalArgumentException("INVALID_KEY_LEN");
    }
    return key;
  }

  /** The first 16 lowercase hex characters of the key's SHA-256. */
  static String fingerprint(byte[] key) {
    try {
      byte[] h = MessageDigest.getInstance("SHA-256").digest(key);
      // Eight digest bytes give 16 hex characters; the test checks that length.
      return ObdanoSecurityCrypto.toHex(Arrays.copyOf(h, 8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Returns the plaintext; a wrong key or a changed byte fails the GCM tag (AEADBadTagException). */
  static byte[] open(byte[] blob, byte[] key) throws GeneralSecurityException {
    if (key == null || key.length != KEY_LEN) throw new GeneralSecurityException("INVALID_KEY_LEN");
    // head is 5 + 12 = 17, the offset where the ciphertext starts.
    int head = MAGIC.length + NONCE_LEN;
    // The minimum is 17 + 16 = 33 bytes, because the tag is always present, even for an empty
    // plaintext. A 32-byte blob fails here before the magic is looked at.
    if (blob == null || blob.length < head + TAG_LEN) {
      throw new GeneralSecurityException("BLOB_TOO_SHORT");
    }
    if (!Arrays.equals(Arrays.copyOf(blob, MAGIC.length), MAGIC)) {
      throw new GeneralSecurityException("BAD_MAGIC");
    }
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
        new GCMParameterSpec(TAG_LEN * 8, blob, MAGIC.length, NONCE_LEN));
    // Everything from offset 17 to the end is ciphertext plus tag; doFinal checks the tag before
    // it returns any plaintext.
    return c.doFinal(blob, head, blob.length - head);
  }
}
