/*
 * Creates the messaging service, hands it one token before sign-in and one after, and polls the
 * server's token record for that email. A token given while signed out is not sent at once but
 * reaches the server once the user signs in, and a later token is sent as well. The server keeps
 * both in arrival order.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 12: a new push token reaches the intranet for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Rule
    public final Harness.Intranet intranet = new Harness.Intranet();

    @Test
    public void aTokenIsRegisteredOnceSignedIn() {
        KbsMessagingService service = Robolectric.buildService(KbsMessagingService.class).create().get();
        MainActivity activity = Harness.launch();
        service.onNewToken("token-before");
        Harness.idle();
        // Only idle is needed here, since a signed-out token must not be uploaded at all.
        assertTrue(intranet.server.registeredTokens("per.ansatt@firma.example").isEmpty());

        Harness.signIn(activity, "per.ansatt@firma.example", "Per Olsen");
        // The upload runs asynchronously after sign-in, so the test polls until the first token is
        // recorded.
        Harness.waitFor(() -> intranet.server.registeredTokens("per.ansatt@firma.example").size() == 1);

        service.onNewToken("token-after");
        Harness.waitFor(() -> intranet.server.registeredTokens("per.ansatt@firma.example").size() == 2);
        assertEquals(List.of("token-before", "token-after"), intranet.server.registeredTokens("per.ansatt@firma.example"));
    }
}
