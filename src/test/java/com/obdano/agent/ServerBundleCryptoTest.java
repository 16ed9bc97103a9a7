/*
 * Tests ServerBundleCrypto against bundles built here with the JDK's AES-GCM. Key decoding must
 * accept only trimmed base64 of exactly 32 bytes, and open must return the plaintext only for an
 * intact bundle, failing a changed byte, a wrong magic and a short blob each with its own error.
 */
package com.obdano.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerBundleCryptoTest {
  /**
   * 32 ASCII characters, so the bytes work directly as an AES-256 key.
   */
  static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

  /** Builds a bundle as its maker does: "OBSB1" | nonce | AES-256-GCM ciphertext and tag. */
  static byte[] seal(byte[] plain, byte[] key) throws Exception {
    // A fresh random nonce on every call means two seals of the same plaintext differ.
    byte[] nonce = new byte[12];
    new SecureRandom().nextBytes(nonce);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    byte[] ct = c.doFinal(plain);
    // 17 = 5 magic bytes + 12 nonce bytes; ct already ends with the 16-byte tag.
    byte[] out = new byte[17 + ct.length];
    System.arraycopy("OBSB1".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 5);
    System.arraycopy(nonce, 0, out, 5, 12);
    System.arraycopy(ct, 0, out, 17, ct.length);
    return out;
  }

  @Test
  public void decodesOnlyA32ByteBase64Key() {
    // The leading spaces and the trailing newline must be trimmed before decoding.
    assertArrayEquals(KEY, ServerBundleCrypto.decodeKey("  " + Base64.getEncoder().encodeToString(KEY) + "\n"));
    // "a" fails to decode, "" fails the emptiness check, and 16 bytes decode but have the wrong
    // length.
    String[][] bad = {{"a", "INVALID_BUNDLE_KEY"}, {"", "INVALID_BUNDLE_KEY"},
        {Base64.getEncoder().encodeToString(new byte[16]), "INVALID_KEY_LEN"}};
    for (String[] b : bad) {
      try {
        ServerBundleCrypto.decodeKey(b[0]);
        fail(b[0]);
      } catch (IllegalArgumentException e) {
        assertEquals(b[1], e.getMessage());
      }
    }
    assertEquals(16, ServerBundleCrypto.fingerprint(KEY).length());
  }

  @Test
  public void opensOnlyAnIntactBundleWithItsKey() throws Exception {
    byte[] plain = "gzipped tar".getBytes(StandardCharsets.US_ASCII);
    byte[] blob = seal(plain, KEY);
    assertArrayEquals(plain, ServerBundleCrypto.open(blob, KEY));

    // The 11-byte plaintext gives 17 + 11 + 16 = 44 bytes, so index 24 falls in the ciphertext (17
    // to 27) and fails the tag.
    blob[blob.length - 20] ^= 1;
    try {
      ServerBundleCrypto.open(blob, KEY);
      fail("changed byte");
    } catch (AEADBadTagException expected) {
    }
    byte[] magic = seal(plain, KEY);
    magic[0] = 'X';
    assertOpenFails(magic, "BAD_MAGIC");
    // 32 bytes is one short of the 33-byte minimum, so the length check fires before the magic is
    // compared.
    assertOpenFails(new byte[32], "BLOB_TOO_SHORT");
  }

  private static void assertOpenFails(byte[] blob, String code) {
    try {
      ServerBundleCrypto.open(blob, KEY);
      fail(code);
    } catch (GeneralSecurityException e) {
      assertEquals(code, e.getMessage());
    }
  }
}
