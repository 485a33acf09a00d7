/*
 * Exposes native phone features to the web layer as a Capacitor plugin: camera permission state,
 * the app settings screen, browser launching, ringer mode, haptics, Google sign-in through
 * Credential Manager, and a biometric-gated signing key. Each plugin method settles its PluginCall
 * with resolve or reject, several of them from a callback on the main thread. Permission state
 * combines the live grant check with an "asked" flag kept in private shared preferences, which
 * requestPermission sets before it prompts. The biometric methods share one Android Keystore
 * alias: biometricKey creates the key and returns its public half, biometricSign needs the key to
 * exist, and biometricForget or a detected invalidation deletes it.
 */
package com.solredor.hq;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.HapticFeedbackConstants;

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
 * Only the camera alias is declared, which matches the one name that androidName maps.
 */
@CapacitorPlugin(name = "CFNative", permissions = {@Permission(alias = "camera", strings = {Manifest.permission.CAMERA})})
public class CFNativePlugin extends Plugin {
    // Keystore alias shared by every biometric method; keys made under an earlier value would no
    // longer be found.
    private static final String BIO_ALIAS = "cf_stepup_key";
    // Private preferences file holding one asked_<name> boolean for each permission that has been
    // requested.
    private static final String PREFS = "cf_permissions";

    // Maps a web-facing permission name to its Android permission string, or to null for any name
    // other than "camera", which callers then report as unavailable.
    private static String androidName(String name) {
        if ("camera".equals(name)) {
            return Manifest.permission.CAMERA;
        }
        return null;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Builds the {name, state, asked} result; unknown names return early without an asked field. A
    // granted permission gives granted whatever the flag says; not granted and never asked gives
    // prompt; asked with a rationale gives denied; asked without one gives denied_forever. The
    // asked flag is needed because shouldShowRequestPermissionRationale also returns false before
    // the first request.
    private JSObject stateOf(String name) {
        JSObject r = new JSObject();
        String perm = androidName(name);
        r.put("name", name);
        if (perm == null) {
            r.put("state", "unavailable");
            return r;
        }
        SharedPreferences preferences = prefs();
        boolean asked = preferences.getBoolean("asked_" + name, false);
        boolean granted = ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
        boolean rationale = false;
        try {
            // With no activity, or if the check throws, rationale stays false, so an asked but
            // ungranted permission reads as denied_forever.
            rationale = getActivity() != null && getActivity().shouldShowRequestPermissionRationale(perm);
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
        // Unknown names resolve at once as unavailable, without prompting or touching preferences.
        if (androidName(name) == null) {
            call.resolve(stateOf(name));
            return;
        }
        JSObject now = stateOf(name);
        // When the permission is already granted, the call resolves without prompting and without
        // setting the asked flag.
        if ("granted".equals(now.getString("state"))) {
            call.resolve(now);
            return;
        }
        // The flag is written before the prompt so that stateOf, run in the answer callback, can
        // tell a refusal apart from a never-asked prompt.
        prefs().edit().putBoolean("asked_" + name, true).apply();
        // The permission name doubles as the alias declared in the annotation, and the answer
        // arrives in permissionAnswered.
        requestPermissionForAlias(name, call, "permissionAnswered");
    }

    @PermissionCallback
    private void permissionAnswered(PluginCall call) {
        // Re-reads the name from the same call, so it reports the state of the permission that was
        // just requested.
        call.resolve(stateOf(call.getString("name", "camera")));
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            // Opens this app's system details page, where a denied_forever permission can still be
            // switched on by hand.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            JSObject r = new JSObject();
            r.put("opened", true);
            call.resolve(r);
        } catch (Exception e) {
            // Any failure to start the settings screen rejects the call rather than resolving with
            // opened false.
            call.reject("settings unavailable");
        }
    }

    @PluginMethod
    public void ringerMode(PluginCall call) {
        String mode = "normal";
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int m = am.getRingerMode();
                // Any mode other than silent or vibrate, and any failure, reports "normal".
                mode = m == AudioManager.RINGER_MODE_SILENT ? "silent" : m == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "normal";
            }
        } catch (Exception e) {
        }
        JSObject r = new JSObject();
        r.put("mode", mode);
        call.resolve(r);
    }

    @PluginMethod
    public void haptic(PluginCall call) {
        // The feedback is performed on the WebView from the UI thread, and the call resolves even
        // when that throws, so callers never see a haptic error.
        getActivity().runOnUiThread(() -> {
            try {
                // CONFIRM exists from API 30, and older releases use KEYBOARD_TAP.
                int c = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.KEYBOARD_TAP;
                getBridge().getWebView().performHapticFeedback(c);
            } catch (Exception e) {
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void openInChrome(PluginCall call) {
        // Without a url argument, a fixed start page is opened.
        String url = call.getString("url", "https://shell.example/");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String used = "chrome";
        // Tries the Chrome package first; if that start throws, the package restriction is cleared
        // and any handler for the URL is used, reporting browser instead of chrome.
        try {
            i.setPackage("com.android.chrome");
            getContext().startActivity(i);
        } catch (Exception e) {
            try {
                i.setPackage(null);
                getContext().startActivity(i);
                used = "browser";
            } catch (Exception e2) {
                // Rejects only when neither Chrome nor any other handler can open the URL.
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
            // Uses a fixed https URL to ask whether any browsable activity handles web links; a
            // failing query reports false.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shell.example/"));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            yes = !getContext().getPackageManager().queryIntentActivities(i, 0).isEmpty();
        } catch (Exception e) {
        }
        JSObject r = new JSObject();
        r.put("browser", yes);
        call.resolve(r);
    }

    @PluginMethod
    public void googleSignIn(PluginCall call) {
        // serverClientId is required, while nonce may be null and is passed to both credential
        // options.
        final String clientId = call.getString("serverClientId");
        final String nonce = call.getString("nonce");
        if (clientId == null || clientId.isEmpty()) {
            call.reject("Google sign-in is being set up", "not_configured");
            return;
        }
        // First attempt: an account picker over all Google accounts, not only previously
        // authorized ones, with auto-select off.
        GetGoogleIdOption picker = new GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(false).setServerClientId(clientId).setAutoSelectEnabled(false).setNonce(nonce).build();
        GetCredentialRequest req = new GetCredentialRequest.Builder().addCredentialOption(picker).build();
        // The fallback runs only when the picker finds no credential; it requests the Sign in with
        // Google option and passes null, so a second missing credential rejects as no_account
        // instead of looping.
        askGoogle(call, req, () -> {
            GetSignInWithGoogleOption btn = new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build();
            askGoogle(call, new GetCredentialRequest.Builder().addCredentialOption(btn).build(), null);
        });
    }

    // Starts one Credential Manager request and settles the call from its callback; a non-null
    // onNoCredential replaces the no_account rejection for NoCredentialException.
    private void askGoogle(PluginCall call, GetCredentialRequest req, final Runnable onNoCredential) {
        if (getActivity() == null) {
            call.reject("The app isn't ready yet", "error");
            return;
        }
        // The manager is created from the activity, the request is launched on the UI thread, and
        // its callbacks are delivered on the main executor.
        final CredentialManager cm = CredentialManager.create(getActivity());
        final Executor ui = ContextCompat.getMainExecutor(getContext());
        getActivity().runOnUiThread(() -> {
            final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> cb = new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse res) {
                    Credential c = res.getCredential();
                    // Only a custom credential of the Google ID token type is accepted; the token
                    // is returned with the credential's id in the email field.
                    if (c instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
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
                    // String.valueOf turns a null message into the text "null", so the contains
                    // checks below cannot throw.
                    String msg = String.valueOf(e.getMessage());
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

    // "granted" only when strong biometrics can authenticate now, and "not_set_up" when none are
    // enrolled. BiometricManager needs API 29, and the form that takes the authenticators needs
    // API 30.
    private String bioState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "unavailable";
        }
        try {
            BiometricManager bm = getContext().getSystemService(BiometricManager.class);
            if (bm == null) {
                return "unavailable";
            }
            // On API 29 the no-argument check is used, so there the result is not limited to
            // strong biometrics.
            int c = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) : bm.canAuthenticate();
            return c == BiometricManager.BIOMETRIC_SUCCESS ? "granted" : c == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ? "not_set_up" : "unavailable";
        } catch (Exception e) {
            return "unavailable";
        }
    }

    // load(null) must be called before the Android Keystore can be queried.
    private KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    // Any Keystore failure is reported as no key.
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
    // same key. The key is sent as one line of Base64.
    @PluginMethod
    public void biometricKey(PluginCall call) {
        // Key creation is refused unless bioState is granted, so a phone without enrolled strong
        // biometrics gets UNAVAILABLE.
        if (!"granted".equals(bioState())) {
            call.reject("Fingerprint or face isn't set up on this phone", "UNAVAILABLE");
            return;
        }
        try {
            KeyStore ks = keyStore();
            // With fresh set, any existing key is deleted first, so the returned public key is new
            // and signatures made with the old key no longer match it.
            if (call.getBoolean("fresh", false) && ks.containsAlias(BIO_ALIAS)) {
                ks.deleteEntry(BIO_ALIAS);
            }
            if (!ks.containsAlias(BIO_ALIAS)) {
                // P-256 signing key that needs user authentication and
                // becomes unusable once a new biometric is enrolled.
                KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(BIO_ALIAS, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Timeout 0 with AUTH_BIOMETRIC_STRONG means every signature needs its own
                    // strong biometric check.
                    b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
                }
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                kpg.initialize(b.build());
                kpg.generateKeyPair();
            }
            // The public key is read from the certificate that the Keystore stores with the
            // generated pair.
            PublicKey pk = ks.getCertificate(BIO_ALIAS).getPublicKey();
            JSObject r = new JSObject();
            // getEncoded gives the X.509 SubjectPublicKeyInfo form of the EC public key.
            r.put("publicKey", Base64.encodeToString(pk.getEncoded(), Base64.NO_WRAP));
            call.resolve(r);
        } catch (Exception e) {
            // Any Keystore or generation error rejects with ERROR and the exception's message.
            call.reject("Couldn't make the phone key: " + e.getMessage(), "ERROR");
        }
    }

    @PluginMethod
    public void biometricForget(PluginCall call) {
        try {
            KeyStore ks = keyStore();
            if (ks.containsAlias(BIO_ALIAS)) {
                ks.deleteEntry(BIO_ALIAS);
            }
        } catch (Exception e) {
        }
        call.resolve();
    }

    @PluginMethod
    public void biometricSign(PluginCall call) {
        // An empty message is signed when none is given.
        String message = call.getString("message", "");
        String title = call.getString("title", "Confirm it's you");
        String subtitle = call.getString("subtitle", "");
        // Unlike biometricKey, only the API level is checked here; a missing key is caught below
        // as INVALIDATED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("This phone can't use fingerprint here", "UNAVAILABLE");
            return;
        }
        Signature sig;
        try {
            // Loading the key and calling initSign happen before any prompt, so a key invalidated
            // by a new enrollment shows up here as KeyPermanentlyInvalidatedException.
            PrivateKey k = (PrivateKey) keyStore().getKey(BIO_ALIAS, null);
            if (k == null) {
                call.reject("No phone key", "INVALIDATED");
                return;
            } else {
                sig = Signature.getInstance("SHA256withECDSA");
                sig.initSign(k);
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            // The invalidated key is deleted so that a later biometricKey call creates a new one;
            // failures of that delete are ignored.
            try {
                keyStore().deleteEntry(BIO_ALIAS);
            } catch (Exception e2) {
            }
            call.reject("Fingerprints changed on this phone", "INVALIDATED");
            return;
        } catch (Exception e) {
            call.reject("Couldn't open the phone key: " + e.getMessage(), "ERROR");
            return;
        }
        // The Signature goes to the prompt as a CryptoObject, and because the key needs user
        // authentication, it can only sign after this prompt succeeds.
        getActivity().runOnUiThread(() -> {
            try {
                Executor ex = getContext().getMainExecutor();
                // The negative button rejects with CANCELLED, and BiometricPrompt requires one
                // when device credentials are not allowed.
                BiometricPrompt.Builder pb = new BiometricPrompt.Builder(getContext()).setTitle(title).setNegativeButton("Use code instead", ex,  (d, w) -> call.reject("cancelled", "CANCELLED"));
                if (subtitle != null && !subtitle.isEmpty()) {
                    pb.setSubtitle(subtitle);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pb.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                }
                pb.build().authenticate(new BiometricPrompt.CryptoObject(sig), new CancellationSignal(), ex, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try {
                            // Uses the Signature unlocked by the prompt: it hashes the UTF-8 bytes
                            // of the message with SHA-256 and returns the DER-encoded ECDSA
                            // signature in Base64.
                            Signature s = result.getCryptoObject().getSignature();
                            s.update(message.getBytes(StandardCharsets.UTF_8));
                            JSObject r = new JSObject();
                            r.put("signature", Base64.encodeToString(s.sign(), Base64.NO_WRAP));
                            call.resolve(r);
                        } catch (Exception e) {
                            call.reject("Couldn't sign: " + e.getMessage(), "ERROR");
                        }
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {
                        // Cancelled by the user or by the system, both report "CANCELLED".
                        boolean cancel = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
                        call.reject(String.valueOf(msg), cancel ? "CANCELLED" : "ERROR");
                    }

                    @Override
                    public void onAuthenticationFailed() {
                    }
                });
            } catch (Exception e) {
                call.reject("Fingerprint prompt failed: " + e.getMessage(), "ERROR");
            }
        });
    }
}
