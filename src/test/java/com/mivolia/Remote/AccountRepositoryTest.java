/*
 * Checks registerExternal against a local HTTP server that answers every path with a fixed status
 * and body. register starts the server on a free port, points the repository at it through a
 * system property and calls registerExternal. It then pumps the main looper until a callback
 * records either the user id or failure. tearDown stops the server and clears the property.
 */
package com.mivolia.Remote;

import static org.junit.Assert.assertEquals;

import com.mivolia.MainScreen;
import com.mivolia.Remote.model.DataRequest;
import com.mivolia.Remote.model.ExternalLoginRequest;
import com.mivolia.Remote.model.RegisterExternalResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** An answer the account server refuses, or one without a result, ends in onFailure. */
@RunWith(RobolectricTestRunner.class)
public class AccountRepositoryTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        System.clearProperty(AccountRepository.BASE_URL_PROPERTY);
    }

    private String register(int status, String answer) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read fully before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(AccountRepository.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        AtomicReference<String> outcome = new AtomicReference<>();
        AccountRepository.getInstance().registerExternal("agent", new DataRequest<>(new ExternalLoginRequest("google", "t")),
                new AccountCallbacks.RegisterExternalCallback() {
                    @Override
                    public void onSuccess(RegisterExternalResponse response) {
                        // Success is recorded as the user id from the response's result.
                        outcome.set(response.getResult().getUserId());
                    }

                    @Override
                    public void onFailure() {
                        outcome.set("failure");
                    }
                });
        // The callback arrives through the main looper, so waitFor pumps it until one of the two
        // branches sets the outcome.
        MainScreen.waitFor(() -> outcome.get() != null);
        // Stopped here because register runs three times in one test, and tearDown stops only the
        // last server.
        server.stop(0);
        return outcome.get();
    }

    @Test
    public void refusedOrIncompleteAnswersFail() throws Exception {
        // A 500 fails, and so does a 200 whose result holds only an access token. A full result
        // with refresh token, expiry and user id succeeds with u1.
        assertEquals("failure", register(500, "{}"));
        assertEquals("failure", register(200, "{\"result\":{\"accessToken\":\"a\"}}"));
        assertEquals("u1", register(200, "{\"result\":{\"accessToken\":\"a\",\"refreshToken\":\"r\",\"expiresIn\":60,\"userId\":\"u1\"}}"));
    }
}
