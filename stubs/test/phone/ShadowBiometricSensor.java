// Stand-in for the phone's biometric sensor (see README): Robolectric's own prompt answers success
// without the app's CryptoObject, so the app could never sign. This one keeps the shown prompt and
// answers it when a test says how: success with the app's own CryptoObject, an error, or the negative button.
package phone;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class ShadowBiometricSensor {
    private static ShadowBiometricSensor shown;
    @RealObject
    private BiometricPrompt prompt;
    private BiometricPrompt.CryptoObject crypto;
    private Executor executor;
    private BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        this.crypto = crypto;
        this.executor = executor;
        this.callback = callback;
        shown = this;
    }

    public static boolean isShown() {
        return shown != null;
    }

    public static void succeed() {
        ShadowBiometricSensor s = shown;
        s.executor.execute(() -> s.callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(s.crypto, 2)));
    }

    public static void error(int code, String message) {
        ShadowBiometricSensor s = shown;
        s.executor.execute(() -> s.callback.onAuthenticationError(code, message));
    }

    public static void tapNegative() {
        Object button = ReflectionHelpers.getField(shown.prompt, "mNegativeButtonInfo");
        Executor executor = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        executor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }

    public static void reset() {
        shown = null;
    }
}
