// Stand-in for the phone's sign-in service (see README), at Android's own CredentialManager, which never
// answers under Robolectric. It answers "no credential" unless a test hands it an account (the account's
// credential, token and ID are the test's own), or the error that a test sets.
package phone;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialService {
    public static Credential account;
    public static GetCredentialException error;
    /** The kinds of credential asked for, in order: Google's ID token subtype where given, else the type. */
    public static final List<String> asked = new ArrayList<>();

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            asked.add(option.getCredentialRetrievalData().getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE, option.getType()));
        }
        if (error != null) {
            GetCredentialException e = error;
            executor.execute(() -> callback.onError(e));
        } else if (account != null) {
            GetCredentialResponse response = new GetCredentialResponse(account);
            executor.execute(() -> callback.onResult(response));
        } else {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential")));
        }
    }

    public static void reset() {
        account = null;
        error = null;
        asked.clear();
    }
}
