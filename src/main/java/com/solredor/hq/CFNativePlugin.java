package com.solredor.hq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.Executor;

/**
 * requestPermissionForAlias looks up the "camera" alias here, so androidName must map the same
 * names.
 */
@CapacitorPlugin(name = "CFNative", permissions = {@Permission(alias = "camera", strings = {"android.permission.CAMERA"})})
public class CFNativePlugin extends Plugin {
    private static final String BIO_ALIAS = "cf_stepup_key";
    private static final String PREFS = "cf_permissions";

    private static String androidName(String name) {
        if ("camera".equals(name)) {
            return "android.permission.CAMERA";
        }
        return null;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("cf_permissions", 0);
    }

    // Returns name, state and asked. State is "granted" if the permission is held, "prompt" if it
    // was never asked, "denied" if asked and the system would show a rationale, and
    // "denied_forever" otherwise. The stored asked flag is needed because the rationale check is
    // false both before the first request and after a permanent refusal.
    private JSObject stateOf(String name) {
        JSObject r = new JSObject();
        String perm = androidName(name);
        r.put("name", name);
        if (perm == null) {
            r.put("state", "unavailable");
            return r;
        }
        SharedPreferences preferences = prefs();
        boolean shouldExplain = false;
        boolean asked = preferences.getBoolean("asked_" + name, false);
        boolean granted = ContextCompat.checkSelfPermission(getContext(), perm) == 0;
        boolean rationale = false;
        // With no activity or on an exception, rationale stays false, so an asked, ungranted
        // permission reads as "denied_forever".
        try {
            if (getActivity() != null && getActivity().shouldShowRequestPermissionRationale(perm)) {
                shouldExplain = true;
            }
            rationale = shouldExplain;
        } catch (Exception e) {
        }
        String state = granted ? "granted" : !asked ? "prompt" : rationale ? "denied" : "denied_forever";
        r.put("state", state);
        r.put("asked", asked);
        return r;
    }

    @PluginMethod
    public void permissionStatus(PluginCall call) {
        call.resolve(stateOf(call.getString("name", "camera")));
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        String name = call.getString("name", "camera");
        if (androidName(name) == null) {
            call.resolve(stateOf(name));
            return;
        }
        JSObject now = stateOf(name);
        if ("granted".equals(now.getString("state"))) {
            call.resolve(now);
            return;
        }
        // Marked before the system dialog so the callback can tell a refusal from a never-asked
        // state.
        prefs().edit().putBoolean("asked_" + name, true).apply();
        // The result arrives in permissionAnswered, which is named here by string.
        requestPermissionForAlias(name, call, "permissionAnswered");
    }

    @PermissionCallback
    private void permissionAnswered(PluginCall call) {
        call.resolve(stateOf(call.getString("name", "camera")));
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getContext().getPackageName(), null));
            // 268435456 is FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(268435456);
            getContext().startActivity(i);
            JSObject r = new JSObject();
            r.put("opened", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("settings unavailable");
        }
    }

    @PluginMethod
    public void ringerMode(PluginCall call) {
        String mode = "normal";
        try {
            AudioManager am = (AudioManager) getContext().getSystemService("audio");
            if (am != null) {
                int m = am.getRingerMode();
                // Any mode other than 0 or 1, and any failure, reports "normal".
                mode = m == 0 ? "silent" : m == 1 ? "vibrate" : "normal";
            }
        } catch (Exception e) {
        }
        JSObject r = new JSObject();
        r.put("mode", mode);
        call.resolve(r);
    }

    @PluginMethod
    public void haptic(PluginCall call) {
        // The call always resolves, even if the feedback throws.
        getActivity().runOnUiThread(() -> {
            try {
                // The haptic constant CONFIRM (16) exists from API 30, and older releases use
                // another constant.
                int c = Build.VERSION.SDK_INT >= 30 ? 16 : 3;
                getBridge().getWebView().performHapticFeedback(c);
            } catch (Exception e) {
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void openInChrome(PluginCall call) {
        String url = call.getString("url", "https://shell.example/");
        Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
        i.addFlags(268435456);
        String used = "chrome";
        try {
            i.setPackage("com.android.chrome");
            getContext().startActivity(i);
        } catch (Exception e) {
            try {
                i.setPackage(null);
                getContext().startActivity(i);
                used = "browser";
            } catch (Exception e2) {
                call.reject("no browser");
                return;
            }
        }
        JSObject r = new JSObject();
        r.put("opened", used);
        call.resolve(r);
    }

    @PluginMethod
    public void hasBrowser(PluginCall call) {
        boolean yes = false;
        try {
            // Any app that handles a BROWSABLE https view intent counts. Errors report false.
            Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://shell.example/"));
            i.addCategory("android.intent.category.BROWSABLE");
            yes = !getContext().getPackageManager().queryIntentActivities(i, 0).isEmpty();
        } catch (Exception e) {
        }
        JSObject r = new JSObject();
        r.put("browser", yes);
        call.resolve(r);
    }

    @PluginMethod
    public void googleSignIn(PluginCall call) {
        // Shows the account picker over all accounts with auto-select off. If it finds no
        // credential, retries once with the Sign in with Google button flow. The retry passes
        // null, so a second miss rejects with "no_account".
        final String clientId = call.getString("serverClientId");
        final String nonce = call.getString("nonce");
        // A missing or empty client ID rejects with "not_configured" without contacting Google.
        if (clientId == null || clientId.isEmpty()) {
            call.reject("Google sign-in is being set up", "not_configured");
            return;
        }
        GetGoogleIdOption picker = new GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(false).setServerClientId(clientId).setAutoSelectEnabled(false).setNonce(nonce).build();
        GetCredentialRequest req = new GetCredentialRequest.Builder().addCredentialOption(picker).build();
        askGoogle(call, req, () -> {
            GetSignInWithGoogleOption btn = new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build();
            askGoogle(call, new GetCredentialRequest.Builder().addCredentialOption(btn).build(), null);
        });
    }

    // Starts the request on the UI thread, and callbacks run on the main executor. Only a Google
    // ID token credential resolves, giving idToken and the account ID as email.
    private void askGoogle(PluginCall call, GetCredentialRequest req, final Runnable onNoCredential) {
        if (getActivity() == null) {
            call.reject("The app isn't ready yet", "error");
            return;
        }
        final CredentialManager cm = CredentialManager.create(getActivity());
        final Executor ui = ContextCompat.getMainExecutor(getContext());
        getActivity().runOnUiThread(() -> {
            final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> cb = new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse res) {
                    Credential c = res.getCredential();
                    if (c instanceof CustomCredential && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(c.getType())) {
                        try {
                            GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(c.getData());
                            JSObject r = new JSObject();
                            r.put("idToken", g.getIdToken());
                            r.put("email", g.getId());
                            call.resolve(r);
                            return;
                        } catch (Exception e) {
                            call.reject("Google sent an answer the app couldn't read", "error");
                            return;
                        }
                    }
                    call.reject("Google sent an unexpected kind of sign-in", "error");
                }

                @Override
                public void onError(GetCredentialException e) {
                    String msg = String.valueOf(e.getMessage());
                    // Order matters. Cancellation is checked first, then the message check for
                    // setup errors. So a NoCredentialException whose message matches is reported
                    // as "not_configured" rather than running the fallback.
                    if (e instanceof GetCredentialCancellationException) {
                        call.reject("cancelled", "cancelled");
                    } else if (msg.contains("28444") || msg.contains("28433") || msg.toLowerCase().contains("developer console")) {
                        call.reject(msg, "not_configured");
                    } else if ((e instanceof NoCredentialException) && onNoCredential != null) {
                        onNoCredential.run();
                    } else if (e instanceof NoCredentialException) {
                        call.reject(msg, "no_account");
                    } else {
                        call.reject(msg, "error");
                    }
                }
            };
            cm.getCredentialAsync(getActivity(), req, new CancellationSignal(), ui, cb);
        });
    }

    // "granted" only when strong biometrics can authenticate now (result 0), and 11 means none are
    // enrolled. BiometricManager needs API 29, and the int-argument form, with 15 for
    // BIOMETRIC_STRONG, needs API 30.
    private String bioState() {
        if (Build.VERSION.SDK_INT < 29) {
            return "unavailable";
        }
        try {
            BiometricManager bm = getContext().getSystemService(BiometricManager.class);
            if (bm == null) {
                return "unavailable";
            }
            int c = Build.VERSION.SDK_INT >= 30 ? bm.canAuthenticate(15) : bm.canAuthenticate();
            return c == 0 ? "granted" : c == 11 ? "not_set_up" : "unavailable";
        } catch (Exception e) {
            return "unavailable";
        }
    }

    private KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with null parameters, before any lookup.
        ks.load(null);
        return ks;
    }

    private boolean hasBioKey() {
        try {
            return keyStore().containsAlias(BIO_ALIAS);
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void biometricStatus(PluginCall call) {
        JSObject r = new JSObject();
        r.put("state", bioState());
        r.put("hasKey", hasBioKey());
        r.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    // Returns the existing key's public key unless "fresh" is true, so repeated calls give the
    // same key. Base64 flag 2 is NO_WRAP, which gives a single line.
    @PluginMethod
    public void biometricKey(PluginCall call) {
        if (!"granted".equals(bioState())) {
            call.reject("Fingerprint or face isn't set up on this phone", "UNAVAILABLE");
            return;
        }
        try {
            KeyStore ks = keyStore();
            if (call.getBoolean("fresh", false).booleanValue() && ks.containsAlias(BIO_ALIAS)) {
                ks.deleteEntry(BIO_ALIAS);
            }
            if (!ks.containsAlias(BIO_ALIAS)) {
                // P-256 signing key (purpose 4 is PURPOSE_SIGN) that needs user authentication and
                // becomes unusable once a new biometric is enrolled.
                KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(BIO_ALIAS, 4).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256").setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
                if (Build.VERSION.SDK_INT >= 30) {
                    // Timeout 0 with AUTH_BIOMETRIC_STRONG (2) means every signature needs its own
                    // strong biometric check.
                    b.setUserAuthenticationParameters(0, 2);
                }
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                kpg.initialize(b.build());
                kpg.generateKeyPair();
            }
            PublicKey pk = ks.getCertificate(BIO_ALIAS).getPublicKey();
            JSObject r = new JSObject();
            r.put("publicKey", Base64.encodeToString(pk.getEncoded(), 2));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("Couldn't make the phone key: " + e.getMessage(), "ERROR");
        }
    }

    @PluginMethod
    public void biometricForget(PluginCall call) {
        // Resolves even if the key store fails, so callers can't tell whether a key existed.
        try {
            KeyStore ks = keyStore();
            if (ks.containsAlias(BIO_ALIAS)) {
                ks.deleteEntry(BIO_ALIAS);
            }
        } catch (Exception e) {
        }
        call.resolve();
    }

    // The signature is initialised first and handed to the prompt as a CryptoObject. Only after
    // success is the UTF-8 message fed in and signed, because the key refuses to sign without that
    // authentication.
    @PluginMethod
    public void biometricSign(PluginCall call) {
        String message = call.getString("message", "");
        String title = call.getString("title", "Confirm it's you");
        String subtitle = call.getString("subtitle", "");
        if (Build.VERSION.SDK_INT < 29) {
            call.reject("This phone can't use fingerprint here", "UNAVAILABLE");
            return;
        }
        Signature sig = null;
        try {
            PrivateKey k = (PrivateKey) keyStore().getKey(BIO_ALIAS, null);
            if (k == null) {
                call.reject("No phone key", "INVALIDATED");
                return;
            } else {
                sig = Signature.getInstance("SHA256withECDSA");
                sig.initSign(k);
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            try {
                keyStore().deleteEntry(BIO_ALIAS);
            } catch (Exception e2) {
            }
            call.reject("Fingerprints changed on this phone", "INVALIDATED");
            return;
        } catch (Exception e3) {
            call.reject("Couldn't open the phone key: " + e3.getMessage(), "ERROR");
            return;
        }
        final Signature finalSig = sig;
        PluginCall call2 = call;
        getActivity().runOnUiThread(() -> {
            try {
                Executor ex = getContext().getMainExecutor();
                // BiometricPrompt requires a negative button here, and tapping it rejects with
                // "CANCELLED".
                BiometricPrompt.Builder pb = new BiometricPrompt.Builder(getContext()).setTitle(title).setNegativeButton("Use code instead", ex,  (d, w) -> call2.reject("cancelled", "CANCELLED"));
                if (subtitle != null && !subtitle.isEmpty()) {
                    pb.setSubtitle(subtitle);
                }
                if (Build.VERSION.SDK_INT >= 30) {
                    // Limits the prompt to strong biometrics, matching the key's authentication
                    // rule.
                    pb.setAllowedAuthenticators(15);
                }
                pb.build().authenticate(new BiometricPrompt.CryptoObject(finalSig), new CancellationSignal(), ex, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try {
                            Signature s = result.getCryptoObject().getSignature();
                            s.update(message.getBytes(StandardCharsets.UTF_8));
                            JSObject r = new JSObject();
                            r.put("signature", Base64.encodeToString(s.sign(), 2));
                            call2.resolve(r);
                        } catch (Exception e4) {
                            call2.reject("Couldn't sign: " + e4.getMessage(), "ERROR");
                        }
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {
                        // 10 is user cancelled and 5 is system cancelled, and both report
                        // "CANCELLED".
                        boolean cancel = code == 10 || code == 5;
                        call2.reject(String.valueOf(msg), cancel ? "CANCELLED" : "ERROR");
                    }

                    @Override
                    public void onAuthenticationFailed() {
                    }
                });
            } catch (Exception e4) {
                call2.reject("Fingerprint prompt failed: " + e4.getMessage(), "ERROR");
            }
        });
    }
}
