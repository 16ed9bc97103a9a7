/*
 * Exposes the helper operations to JavaScript through Capacitor. Each method reads string
 * arguments from the call, runs one helper, copies the result fields into a JSObject and resolves
 * the call. Any exception rejects the call with an operation prefix followed by the exception
 * message, giving one failure code per method. Argument checks run before the try block, so
 * missing arguments are rejected with a bare code and no prefix.
 */
package com.obdano.agent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge to ObdanoSecurityHelpers.
 *
 * Exposes:
 *   - getPackageSignatureDigest()            → { digest, signerCount }
 *   - ensureDeviceKey()                      → { publicKeySpkiB64, alias, backend }
 *   - signCanonical({ payload })             → { signatureB64, publicKeySpkiB64, format }
 *   - wrapVaultKey({ rawKeyB64 })            → { ivB64, ciphertextB64, backend }
 *   - unwrapVaultKey({ ivB64, ciphertextB64 }) → { rawKeyB64 }
 */
@CapacitorPlugin(name = "ObdanoSecurity")
public class ObdanoSecurityPlugin extends Plugin {

    @PluginMethod
    public void getPackageSignatureDigest(PluginCall call) {
        try {
            // The digest is computed before the count. With multiple signers the digest call
            // throws, so the call is rejected as DIGEST_FAILED and no count is returned.
            String digest = ObdanoSecurityHelpers.packageSignatureDigest(getContext());
            int signerCount = ObdanoSecurityHelpers.packageSignerCount(getContext());
            JSObject ret = new JSObject();
            ret.put("digest", digest);
            ret.put("signerCount", signerCount);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("DIGEST_FAILED: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void ensureDeviceKey(PluginCall call) {
        try {
            String publicKeySpkiB64 = ObdanoSecurityHelpers.ensureDeviceKey();
            JSObject ret = new JSObject();
            ret.put("publicKeySpkiB64", publicKeySpkiB64);
            // The alias and backend come from constants, not from the keystore entry.
            ret.put("alias", ObdanoSecurityHelpers.DEVICE_KEY_ALIAS);
            ret.put("backend", "android-keystore");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("DEVICE_KEY_FAILED: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void signCanonical(PluginCall call) {
        // getString gives null when payload is absent, and the check below turns that into
        // PAYLOAD_REQUIRED.
        String payload = call.getString("payload");
        if (payload == null || payload.isEmpty()) {
            call.reject("PAYLOAD_REQUIRED");
            return;
        }
        try {
            ObdanoSecurityHelpers.SignResult r = ObdanoSecurityHelpers.signCanonical(payload);
            JSObject ret = new JSObject();
            ret.put("signatureB64", r.signatureB64);
            ret.put("publicKeySpkiB64", r.publicKeySpkiB64);
            ret.put("format", r.format);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("SIGN_FAILED: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void wrapVaultKey(PluginCall call) {
        // The key stays Base64 text here and is decoded in the helper, so malformed input is
        // rejected as WRAP_FAILED.
        String rawKeyB64 = call.getString("rawKeyB64");
        if (rawKeyB64 == null || rawKeyB64.isEmpty()) {
            call.reject("RAW_KEY_REQUIRED");
            return;
        }
        try {
            ObdanoSecurityHelpers.WrapResult r = ObdanoSecurityHelpers.wrapVaultKey(rawKeyB64);
            JSObject ret = new JSObject();
            ret.put("ivB64", r.ivB64);
            ret.put("ciphertextB64", r.ciphertextB64);
            ret.put("backend", r.backend);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("WRAP_FAILED: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void unwrapVaultKey(PluginCall call) {
        String ivB64 = call.getString("ivB64");
        String ciphertextB64 = call.getString("ciphertextB64");
        // Only missing values are rejected here, and empty strings are passed on to the helper.
        if (ivB64 == null || ciphertextB64 == null) {
            call.reject("WRAPPED_REQUIRED");
            return;
        }
        try {
            // The result is the raw key bytes as Base64, handed back to JavaScript unchanged.
            String rawKeyB64 = ObdanoSecurityHelpers.unwrapVaultKey(ivB64, ciphertextB64);
            JSObject ret = new JSObject();
            ret.put("rawKeyB64", rawKeyB64);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("UNWRAP_FAILED: " + e.getMessage(), e);
        }
    }
}
