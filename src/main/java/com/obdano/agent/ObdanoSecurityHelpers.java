/*
 * Keeps two keys in the Android Keystore under fixed aliases: a P-256 key pair that signs
 * payloads, and an AES-256 key that wraps and unwraps vault key bytes with GCM. It also hashes the
 * app's signing certificate and counts its signers. Each key operation first calls its ensure
 * helper, which generates the key only when the alias is absent, then reloads the keystore and
 * fetches the key by alias, so callers need no setup call first. Results are Base64 strings
 * without line breaks.
 */
package com.obdano.agent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class ObdanoSecurityHelpers {
    private ObdanoSecurityHelpers() {}

    /**
     * The aliases are the only link between calls and app runs. Changing one makes the next call
     * generate a new key, so earlier public keys and wrapped ciphertexts no longer match it.
     */
    public static final String DEVICE_KEY_ALIAS = "obdano.device.ecdsa.v1";
    public static final String VAULT_WRAP_ALIAS = "obdano.vault.wrap.v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /** SHA-256 hex of the APK signing certificate. */
    public static String packageSignatureDigest(Context context) throws Exception {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        Signature[] signatures;
        // From API 28 the signing-certificate history is read. A package with several current
        // signers is refused here rather than choosing one of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) throw new IllegalStateException("SIGNING_INFO_MISSING");
            if (signingInfo.hasMultipleSigners()) {
                throw new IllegalStateException("MULTIPLE_SIGNERS");
            }
            signatures = signingInfo.getSigningCertificateHistory();
        } else {
            @SuppressWarnings("deprecation")
            Signature[] legacy = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            signatures = legacy;
        }
        if (signatures == null || signatures.length == 0) {
            throw new IllegalStateException("NO_SIGNATURES");
        }
        // Use the most recent certificate in the history.
        Signature current = signatures[signatures.length - 1];
        // The hash covers the DER certificate bytes, not the APK, and gives 64 lowercase hex
        // characters.
        byte[] certBytes = current.toByteArray();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(certBytes);
        return ObdanoSecurityCrypto.toHex(digest);
    }

    /**
     * Returns 0 when signing info is missing and 1 for a single signer, even one whose history
     * holds rotated certificates. Otherwise it returns the length of the contents-signers array,
     * and below API 28 the length of the legacy signatures array.
     */
    public static int packageSignerCount(Context context) throws Exception {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo si = info.signingInfo;
            if (si == null) return 0;
            if (si.hasMultipleSigners()) {
                Signature[] hist = si.getApkContentsSigners();
                return hist != null ? hist.length : 0;
            }
            return 1;
        } else {
            @SuppressWarnings("deprecation")
            Signature[] legacy = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            return legacy != null ? legacy.length : 0;
        }
    }

    /** Generate or load the device private key in Android Keystore. Returns SPKI base64. */
    public static String ensureDeviceKey() throws Exception {
        // Creating the key first means the certificate lookup below has an entry to find.
        ensureDeviceKeyInternal();
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        java.security.cert.Certificate cert = ks.getCertificate(DEVICE_KEY_ALIAS);
        PublicKey pub = cert.getPublicKey(); // already X.509 SPKI DER via getEncoded()
        return Base64.encodeToString(pub.getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Holds the Base64 signature, the Base64 SPKI public key that verifies it, and the format
     * label.
     */
    public static final class SignResult {
        public final String signatureB64;
        public final String publicKeySpkiB64;
        public final String format;
        public SignResult(String signatureB64, String publicKeySpkiB64, String format) {
            this.signatureB64 = signatureB64;
            this.publicKeySpkiB64 = publicKeySpkiB64;
            this.format = format;
        }
    }

    /** Sign UTF-8 canonical bytes with the device private key. SHA256withECDSA → IEEE P1363. */
    public static SignResult signCanonical(String payload) throws Exception {
        // Empty payloads are refused as well as null, matching the plugin's own check.
        if (payload == null || payload.isEmpty()) throw new IllegalArgumentException("PAYLOAD_REQUIRED");
        ensureDeviceKeyInternal();

        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        PrivateKey priv = (PrivateKey) ks.getKey(DEVICE_KEY_ALIAS, null);

        java.security.Signature sig = java.security.Signature.getInstance("SHA256withECDSA");
        sig.initSign(priv);
        sig.update(payload.getBytes(StandardCharsets.UTF_8));
        byte[] der = sig.sign();
        // 32 bytes is the secp256r1 coordinate width, so the result is always 64 bytes: r in the
        // first 32 and s in the last 32.
        byte[] p1363 = ObdanoSecurityCrypto.derToP1363(der, 32);

        // The public key is returned with each signature so a verifier can compare it with the one
        // from ensureDeviceKey.
        PublicKey pub = ks.getCertificate(DEVICE_KEY_ALIAS).getPublicKey();

        return new SignResult(
            Base64.encodeToString(p1363, Base64.NO_WRAP),
            Base64.encodeToString(pub.getEncoded(), Base64.NO_WRAP),
            "ieee-p1363"
        );
    }

    /**
     * Holds the GCM IV, the ciphertext with its tag appended, and the backend label, the first two
     * in Base64.
     */
    public static final class WrapResult {
        public final String ivB64;
        public final String ciphertextB64;
        public final String backend;
        public WrapResult(String ivB64, String ciphertextB64, String backend) {
            this.ivB64 = ivB64;
            this.ciphertextB64 = ciphertextB64;
            this.backend = backend;
        }
    }

    public static WrapResult wrapVaultKey(String rawKeyB64) throws Exception {
        if (rawKeyB64 == null || rawKeyB64.isEmpty()) throw new IllegalArgumentException("RAW_KEY_REQUIRED");
        ensureVaultWrapKey();

        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        SecretKey sk = (SecretKey) ks.getKey(VAULT_WRAP_ALIAS, null);

        // Malformed Base64 makes decode throw IllegalArgumentException, which surfaces as the
        // method's exception.
        byte[] raw = Base64.decode(rawKeyB64, Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a random one. getIV returns it after encryption,
        // and it must be stored with the ciphertext for unwrapVaultKey.
        cipher.init(Cipher.ENCRYPT_MODE, sk);
        // GCM appends a 16-byte tag, so 32 raw bytes become 48 bytes of output.
        byte[] ctWithTag = cipher.doFinal(raw);
        byte[] iv = cipher.getIV();

        return new WrapResult(
            Base64.encodeToString(iv, Base64.NO_WRAP),
            Base64.encodeToString(ctWithTag, Base64.NO_WRAP),
            "android-keystore"
        );
    }

    public static String unwrapVaultKey(String ivB64, String ciphertextB64) throws Exception {
        if (ivB64 == null || ciphertextB64 == null) throw new IllegalArgumentException("WRAPPED_REQUIRED");
        ensureVaultWrapKey();

        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        SecretKey sk = (SecretKey) ks.getKey(VAULT_WRAP_ALIAS, null);

        byte[] iv = Base64.decode(ivB64, Base64.DEFAULT);
        byte[] ct = Base64.decode(ciphertextB64, Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the default used when wrapping. A wrong IV or key, or
        // altered ciphertext, makes doFinal throw AEADBadTagException instead of returning bytes.
        cipher.init(Cipher.DECRYPT_MODE, sk, new GCMParameterSpec(128, iv));
        byte[] raw = cipher.doFinal(ct);
        // The bytes come back re-encoded without line breaks, so the text can differ from the
        // wrapped input while the key bytes are the same.
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    // ===== Key generation helpers =====

    private static void ensureDeviceKeyInternal() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        // An existing entry is kept, so repeated calls reuse one key pair; a new pair is generated
        // only when the alias is missing.
        if (ks.containsAlias(DEVICE_KEY_ALIAS)) return;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            DEVICE_KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build();
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    private static void ensureVaultWrapKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        // An existing wrap key is reused; generating a new one would make every earlier ciphertext
        // fail to unwrap.
        if (ks.containsAlias(VAULT_WRAP_ALIAS)) return;
        KeyGenerator keyGen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            VAULT_WRAP_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false)
            .build();
        keyGen.init(spec);
        keyGen.generateKey();
    }
}
