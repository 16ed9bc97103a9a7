/*
 * Exercises the ObdanoSecurity plugin through PageDriver on a device set up with known signing
 * certificate bytes. It covers the package signature digest, a device key that stays the same,
 * ECDSA signatures that verify with its public key, and wrapping and unwrapping of a vault key
 * together with each required-input and failure code. The error helper comes from
 * TermuxBridgePluginTest.
 */
package com.obdano.agent;

import static com.obdano.agent.TermuxBridgePluginTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdano.agent.stubs.PageDriver;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObdanoSecurityPluginTest {
  /**
   * Certificate bytes installed on the simulated device, hashed here to get the expected digest.
   */
  private static final byte[] CERT = "stand-in signing certificate".getBytes(StandardCharsets.US_ASCII);

  @Before
  public void launch() throws Exception {
    PageDriver.device(true, CERT);
    PageDriver.launch();
  }

  static JSONObject call(String method, String options) throws Exception {
    return PageDriver.call("ObdanoSecurity", method, new JSONObject(options));
  }

  @Test
  public void digestIsTheSha256OfTheSigningCertificate() throws Exception {
    JSONObject data = call("getPackageSignatureDigest", "{}").getJSONObject("data");
    StringBuilder hex = new StringBuilder();
    // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(CERT)) hex.append(String.format("%02x", b));
    assertEquals(hex.toString(), data.getString("digest"));
    assertEquals(1, data.getInt("signerCount"));
  }

  @Test
  public void deviceKeyStaysTheSame() throws Exception {
    JSONObject first = call("ensureDeviceKey", "{}").getJSONObject("data");
    assertEquals("obdano.device.ecdsa.v1", first.getString("alias"));
    assertEquals("android-keystore", first.getString("backend"));
    // The second call must return the same public key, so the key is reused, not created again.
    assertEquals(first.getString("publicKeySpkiB64"),
        call("ensureDeviceKey", "{}").getJSONObject("data").getString("publicKeySpkiB64"));
  }

  @Test
  public void signsInP1363FormatWithTheDeviceKey() throws Exception {
    // The payload is the text {"a":1}; its quotes are escaped once for JSON and once for Java.
    JSONObject data = call("signCanonical", "{\"payload\":\"{\\\"a\\\":1}\"}").getJSONObject("data");
    byte[] sig = Base64.getDecoder().decode(data.getString("signatureB64"));
    // The P1363 form is r and s of 32 bytes each joined together, 64 bytes in all.
    assertEquals(64, sig.length);
    assertEquals("ieee-p1363", data.getString("format"));
    String spki = call("ensureDeviceKey", "{}").getJSONObject("data").getString("publicKeySpkiB64");
    assertEquals(spki, data.getString("publicKeySpkiB64"));
    // The JDK verifies over the same UTF-8 bytes, so success shows the plugin signed exactly the
    // payload it was given.
    Signature verify = Signature.getInstance("SHA256withECDSAinP1363Format");
    verify.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(spki))));
    verify.update("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
    assertTrue(verify.verify(sig));
    assertEquals("PAYLOAD_REQUIRED", error(call("signCanonical", "{\"payload\":\"\"}")));
  }

  @Test
  public void wrapsAndUnwrapsTheVaultKey() throws Exception {
    // The 32 ASCII characters give exactly a 32-byte raw key.
    String raw = Base64.getEncoder().encodeToString("a 32-byte vault key for the test".getBytes(StandardCharsets.US_ASCII));
    JSONObject wrapped = call("wrapVaultKey", "{\"rawKeyB64\":\"" + raw + "\"}").getJSONObject("data");
    assertEquals(raw, call("unwrapVaultKey", wrapped.toString()).getJSONObject("data").getString("rawKeyB64"));

    assertEquals("RAW_KEY_REQUIRED", error(call("wrapVaultKey", "{}")));
    // An iv alone, with no ciphertext, counts as a missing wrapped key.
    assertEquals("WRAPPED_REQUIRED", error(call("unwrapVaultKey", "{\"ivB64\":\"" + wrapped.getString("ivB64") + "\"}")));
    byte[] ct = Base64.getDecoder().decode(wrapped.getString("ciphertextB64"));
    // Flipping one bit must make the unwrap fail; only the prefix of the code is checked, since
    // the message may carry more detail.
    ct[0] ^= 1;
    wrapped.put("ciphertextB64", Base64.getEncoder().encodeToString(ct));
    assertTrue(error(call("unwrapVaultKey", wrapped.toString())).startsWith("UNWRAP_FAILED"));
  }
}
