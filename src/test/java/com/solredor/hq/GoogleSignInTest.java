/*
 * Sends googleSignIn calls through the page bridge to ShadowCredentialService and checks the data
 * or error code that comes back. The shadow's asked list records each credential type requested,
 * so the tests also check the order: the picker type comes first, and the button type is requested
 * only after the picker finds no account. start resets the shadow before building the activity, so
 * an account, error or request left by an earlier test does not leak in.
 */
package com.solredor.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.credentials.Credential;
import android.credentials.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import phone.ShadowCredentialService;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * These are the two credential types as they appear in ShadowCredentialService.asked.
     */
    private static final String PICKER = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
    private static final String BUTTON = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL;
    private MainActivity app;

    @Before
    public void start() {
        ShadowCredentialService.reset();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the error code of the answer; getJSONObject throws if the call resolved instead of
     * rejecting.
     */
    private String rejectedWith(String options) throws Exception {
        JSONObject answer = Page.call(app, "googleSignIn", options);
        return answer.getJSONObject("error").getString("code");
    }

    /**
     * Passes a client id so that the call reaches the service, which leaves only the error set
     * here to decide the code.
     */
    private String failsWith(String type, String message) throws Exception {
        ShadowCredentialService.error = new GetCredentialException(type, message);
        return rejectedWith("{serverClientId:'web-client'}");
    }

    @Test
    public void signsInWithTheAccountsGoogleIdToken() throws Exception {
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder().setId("ana@shell.example").setIdToken("token-1").build();
        ShadowCredentialService.account = new Credential(google.getType(), google.getData());
        JSONObject data = Page.call(app, "googleSignIn", "{serverClientId:'web-client',nonce:'n1'}").getJSONObject("data");
        assertEquals("token-1", data.getString("idToken"));
        assertEquals("ana@shell.example", data.getString("email"));
        // A found account ends the flow after a single picker request.
        assertEquals(Arrays.asList(PICKER), ShadowCredentialService.asked);
    }

    @Test
    public void withoutAccountAsksThePickerThenTheButtonFlow() throws Exception {
        assertEquals("no_account", rejectedWith("{serverClientId:'web-client'}"));
        assertEquals(Arrays.asList(PICKER, BUTTON), ShadowCredentialService.asked);
    }

    @Test
    public void withoutClientIdNeverAsksTheService() throws Exception {
        // A missing client id and an empty one are both rejected before any request, so asked
        // stays empty.
        assertEquals("not_configured", rejectedWith("{}"));
        assertEquals("not_configured", rejectedWith("{serverClientId:''}"));
        assertTrue(ShadowCredentialService.asked.isEmpty());
    }

    @Test
    public void errorsMapToCodesInOrder() throws Exception {
        // The cancel type wins even though its message carries the same number that makes the next
        // case not_configured, so the type is checked before the message text.
        assertEquals("cancelled", failsWith(GetCredentialException.TYPE_USER_CANCELED, "28444 closed"));
        assertEquals("not_configured", failsWith(GetCredentialException.TYPE_NO_CREDENTIAL, "[28444] Developer console is not set up"));
        assertEquals("not_configured", failsWith(GetCredentialException.TYPE_UNKNOWN, "status 28433"));
        assertEquals("not_configured", failsWith(GetCredentialException.TYPE_UNKNOWN, "Check the Developer Console"));
        assertEquals("error", failsWith(GetCredentialException.TYPE_UNKNOWN, "network down"));
        // Each call makes one picker request and no button request: an error ends the flow instead
        // of falling through to the button type.
        assertEquals(Arrays.asList(PICKER, PICKER, PICKER, PICKER, PICKER), ShadowCredentialService.asked);
    }
}
