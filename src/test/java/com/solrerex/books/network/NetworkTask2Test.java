/*
 * Runs the app's request code against an in-process HttpServer on a free loopback port; the JDK's
 * http.proxyHost and http.proxyPort properties point plain-HTTP requests at it, so requests for
 * the app's public host names arrive here with absolute URIs. The handler records what each
 * request sent in mRequest and answers with one fixed plist body, using whatever status mStatus
 * holds at that moment. Each test asserts both on what went out, read back from mRequest, and on
 * how the reply or its status became a result or an error.
 */
package com.solrerex.books.network;

import android.os.Bundle;

import com.solrerex.books.TestSupport;
import com.solrerex.books.models.SpecialSubscription;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * NetworkTask2 with SimpleStringRequest against a local server reached through the JVM proxy
 * setting: what is sent, how the reply is read, and an HTTP error status.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTask2Test {

    /**
     * Recreated in setUp and stopped in tearDown, so every test gets its own server and port.
     */
    private HttpServer mServer;
    /**
     * Last request as "METHOD URI BODY", joined by single spaces; it stays null until a request
     * arrives.
     */
    private String mRequest;
    /**
     * Read each time a reply is sent, so a test that sets it before its call changes the status of
     * that reply.
     */
    private int mStatus = 200;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // With a proxy in use the URI is absolute. A GET has an empty body, so its record ends
            // in a trailing space.
            mRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // One dict holding isEligible "1" and productId "gift_1", the values the first test
            // expects back. The same body also goes out with an error status.
            byte[] body = ("<plist><array><dict><key>isEligible</key><string>1</string>"
                    + "<key>productId</key><string>gift_1</string></dict></array></plist>").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as Content-Length, so the client reads the body to its
            // end.
            exchange.sendResponseHeaders(mStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Set after start so the chosen port is known; the properties then apply to requests made
        // later in the test.
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        mServer.stop(0);
    }

    @Test
    public void postsTheFormAndParsesTheReply() throws Exception {
        SpecialSubscription offer = (SpecialSubscription) TestSupport.call(new SpecialSubscriptionTask("device-1"));
        // The trailing space in the expected prefix marks where the URI ends and the body begins,
        // so a match also proves that no query string was added to the POST.
        assertTrue(mRequest.startsWith("POST http://mobile.audiobooks.example/SpecialSubscription.aspx "));
        assertTrue(mRequest.contains("DeviceType=4"));
        assertTrue(mRequest.contains("UUID=device-1"));
        assertTrue(offer.isEligible());
        assertEquals("gift_1", offer.getProductId());
    }

    @Test
    public void getFetchSendsItsParamsEncodedInTheAddress() throws Exception {
        // A one-element array lets the anonymous listener store its result, because a local
        // captured by it must be effectively final.
        String[] reply = new String[1];
        new HttpPostFetcher().fetch("GET", "http://app.service.example/GetEbookUserAudit.aspx",
                Collections.singletonMap("IcastBookID", "a b&c"), 5, new HttpPostFetcher.StatusListener() {
                    @Override
                    public void onCompleted(String response) {
                        reply[0] = response;
                    }

                    @Override
                    public void onFailed(int errorCode, Bundle data) {
                        reply[0] = "failed";
                    }
                });
        // Both callbacks set reply[0], so a failed request also ends the wait; the assertion below
        // then fails instead of the test hanging.
        TestSupport.waitFor(() -> reply[0] != null);
        // Worked example: the value "a b&c" becomes a+b%26c. The space turns into '+' and '&' into
        // %26, so the '&' cannot split the parameter. The empty GET body leaves the trailing
        // space.
        assertEquals("GET http://app.service.example/GetEbookUserAudit.aspx?IcastBookID=a+b%26c ", mRequest);
    }

    @Test
    public void errorStatusBecomesServerException() throws Exception {
        // Set before the call so the handler answers 500 with the same well-formed XML. The test
        // expects RESPONSE_ERROR, so the status decides the outcome, not the body.
        mStatus = 500;
        try {
            TestSupport.call(new SpecialSubscriptionTask("device-1"));
            fail();
        } catch (ExecutionException e) {
            // The cast assumes the cause is a ServerException; any other cause ends the test with
            // a ClassCastException.
            assertEquals(ServerException.ExceptionType.RESPONSE_ERROR, ((ServerException) e.getCause()).getType());
        }
    }
}
