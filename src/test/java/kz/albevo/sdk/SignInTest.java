/*
 * Runs the SDK's sign-in and sign-up calls against the test server from MarketTestCase. It checks
 * the client side, meaning the current user and its token, and the server's store of tokens and
 * mails. One test stops the shared server and restarts it before finishing; another enqueues a raw
 * request and waits for its listener.
 */
package kz.albevo.sdk;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.JsonRequest;
import kz.albevo.sdk.network.NetworkManager;
import kz.albevo.sdk.network.Request;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.dalteto.MarketTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Signing in and up through the SDK's own classes (User, UserHelper, AuthRequest, JsonRequest,
 * RequestQueue) against the replacement server.
 */
public class SignInTest extends MarketTestCase {

    @Test
    public void signInStoresTheUserWithItsToken() throws Exception {
        User.signIn("user@example.com", "secret");

        User user = User.getCurrentUser();
        assertEquals("Test User", user.username);
        // The X-AUTH-TOKEN in the credentials must be a token the server's store knows, and it
        // must map there to 1.
        String token = user.getCredentials().get("X-AUTH-TOKEN");
        assertEquals(Long.valueOf(1), sServer.getStore().tokens.get(token));
    }

    @Test
    public void newUserSignsInAfterActivation() throws Exception {
        User.signUp("Fred Fresh", "fresh@example.com", "pass1");
        // Sign-in is refused before activation, as notActivatedUserIsRefused shows; following the
        // mailed link activates the account.
        openLastMailLink();

        User.signIn("fresh@example.com", "pass1");

        assertEquals("Fred Fresh", User.getCurrentUser().username);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            User.signIn("user@example.com", "wrong");
            fail();
        } catch (AuthenticationException e) {
            // A wrong password is reported through API error code 100, while the inactive account
            // in the next test is identified by HTTP status 403.
            assertEquals(100, e.getApiErrorCode());
        }
        assertNull(User.getCurrentUser());
    }

    @Test
    public void notActivatedUserIsRefused() throws Exception {
        try {
            User.signIn("new@example.com", "secret");
            fail();
        } catch (AuthenticationException e) {
            assertEquals(403, e.getServerStatusCode());
        }
        assertNull(User.getCurrentUser());
    }

    @Test
    public void enqueuedRequestReachesItsListener() {
        JsonRequest request = new JsonRequest(Request.Method.GET, "/v1/user/getOne.json");
        request.setParams(Collections.<String, Object>singletonMap("email", "seller@example.com"));
        // AtomicReference carries the response from whatever thread the listener runs on to the
        // test thread. A call with a null response leaves the reference null, so only a delivered
        // response ends the wait.
        AtomicReference<Response<JsonNode>> delivered = new AtomicReference<>();

        NetworkManager.enqueue(request, new Response.Listener<JsonNode>() {
            @Override
            public void onResponse(Response<JsonNode> response, Exception e) {
                delivered.set(response);
            }
        });

        waitFor(() -> delivered.get() != null);
        assertEquals("Sam Seller", delivered.get().result.get("name").asText());
    }

    @Test
    public void signInWithoutServerFailsWithNoConnection() throws Exception {
        // sServer is shared across the class, so the finally block restarts it even when an
        // assertion fails; otherwise every later test would find no server.
        sServer.stop();
        try {
            User.signIn("user@example.com", "secret");
            fail();
        } catch (NoConnectionException expected) {
            // nobody listens on the server's port
        } finally {
            sServer.start();
        }
    }

    /** The user's part: follows the link of the last mail the server sent. */
    private static void openLastMailLink() throws Exception {
        // Takes the newest mail whatever its recipient, so it must be called right after the
        // action that sent the mail.
        Map<String, Object> mail = sServer.getStore().mails.get(sServer.getStore().mails.size() - 1);
        HttpURLConnection connection = (HttpURLConnection) new URL((String) mail.get("link")).openConnection();
        // getResponseCode is what actually sends the request; the link must answer 200.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
