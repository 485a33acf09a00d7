/*
 * Drives the biometric key calls through the page bridge: making and reusing a key, reporting
 * status, forgetting the key, and signing a message after a prompt. AndroidKeyStore.install and
 * ShadowBiometricSensor.reset run before each activity is built. Signing happens in steps: the
 * call is posted, the prompt must show, the sensor answers, and the main looper is idled before
 * the page's answer is read.
 */
package com.solredor.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import phone.AndroidKeyStore;
import phone.ShadowBiometricSensor;

@RunWith(RobolectricTestRunner.class)
public class PhoneKeyTest {
    private MainActivity app;

    @Before
    public void start() {
        AndroidKeyStore.install();
        ShadowBiometricSensor.reset();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the base64 public key, which the signing test decodes as an X.509 EC key.
     */
    private String publicKey(String options) throws Exception {
        return Page.call(app, "biometricKey", options).getJSONObject("data").getString("publicKey");
    }

    private JSONObject status() throws Exception {
        return Page.call(app, "biometricStatus", "{}").getJSONObject("data");
    }

    /** Shows the prompt for a signature, lets the sensor answer, and gives the page's answer. */
    private JSONObject sign(Runnable sensor) throws Exception {
        // The message has a non-ASCII character, so the verifier below must use the same UTF-8
        // bytes.
        Page.post(app, "biometricSign", "{message:'pay 5 €',title:'Confirm',subtitle:'Order 7'}");
        assertTrue(ShadowBiometricSensor.isShown());
        sensor.run();
        // Runs whatever the sensor's answer posted to the main looper before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Page.answer(app);
    }

    private String failure(Runnable sensor) throws Exception {
        return sign(sensor).getJSONObject("error").getString("code");
    }

    @Test
    public void signsTheMessageWithThePhoneKeyAfterTheCheck() throws Exception {
        String key = publicKey("{}");
        // Without fresh, a second call returns the stored key.
        assertEquals(key, publicKey("{}"));
        String signature = sign(ShadowBiometricSensor::succeed).getJSONObject("data").getString("signature");
        // Verifies the signature as SHA256withECDSA over the UTF-8 message with the returned key,
        // which shows that the key and the signature belong together.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        verifier.update("pay 5 €".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));
    }

    @Test
    public void statusFollowsEnrolmentAndTheKey() throws Exception {
        JSONObject s = status();
        assertEquals("granted", s.getString("state"));
        assertFalse(s.getBoolean("hasKey"));
        assertEquals(35, s.getInt("sdk"));
        publicKey("{}");
        assertTrue(status().getBoolean("hasKey"));
        ShadowBiometricManager bm = Shadow.extract(app.getSystemService(BiometricManager.class));
        // Robolectric answers canAuthenticate with an authenticator type other than BIOMETRIC_STRONG.
        bm.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        // A none-enrolled result maps to not_set_up.
        assertEquals("not_set_up", status().getString("state"));
        // Clearing the type and switching authentication off gives unavailable, and biometricKey
        // then rejects with UNAVAILABLE.
        bm.setAuthenticatorType(0);
        bm.setCanAuthenticate(false);
        assertEquals("unavailable", status().getString("state"));
        JSONObject answer = Page.call(app, "biometricKey", "{}");
        assertEquals("UNAVAILABLE", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void freshKeyReplacesAndForgetRemovesIt() throws Exception {
        String key = publicKey("{}");
        // fresh:true makes a new key instead of returning the stored one.
        assertNotEquals(key, publicKey("{fresh:true}"));
        assertTrue(Page.call(app, "biometricForget", "{}").getBoolean("success"));
        assertFalse(status().getBoolean("hasKey"));
        // Forgetting when there is no key still succeeds; signing then rejects with INVALIDATED
        // without showing a prompt.
        assertTrue(Page.call(app, "biometricForget", "{}").getBoolean("success"));
        JSONObject answer = Page.call(app, "biometricSign", "{message:'x'}");
        assertEquals("INVALIDATED", answer.getJSONObject("error").getString("code"));
        assertFalse(ShadowBiometricSensor.isShown());
    }

    @Test
    public void cancelsAndErrorsRejectTheSignature() throws Exception {
        publicKey("{}");
        // Error codes 10 and 5 and the negative button all give CANCELLED, while code 7 gives
        // ERROR.
        assertEquals("CANCELLED", failure(() -> ShadowBiometricSensor.error(10, "user")));
        assertEquals("CANCELLED", failure(() -> ShadowBiometricSensor.error(5, "system")));
        assertEquals("CANCELLED", failure(ShadowBiometricSensor::tapNegative));
        assertEquals("ERROR", failure(() -> ShadowBiometricSensor.error(7, "lockout")));
    }
}
