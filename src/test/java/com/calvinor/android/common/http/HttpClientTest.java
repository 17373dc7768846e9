/*
 * Robolectric tests that run HttpClient against an in-process HTTP server and check that
 * PrefsCookieStore keeps cookies across instances. startServer creates a fresh server on a free
 * localhost port before each test, and stopServer stops it afterwards. base holds the server's URL
 * for building requests. The handler answers /login with a cookie, /moved with a redirect to
 * /echo, and /echo by repeating the Cookie and X-Lang headers it received. Anything else gets a
 * 404.
 */
package com.calvinor.android.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String path = exchange.getRequestURI().getPath();
                    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                    int code = 200;
                    String body;
                    if (path.equals("/login")) {
                        exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
                        body = "welcome";
                    } else if (path.equals("/moved")) {
                        // The redirect target uses base, which is set once start returns and
                        // before any request arrives.
                        exchange.getResponseHeaders().add("Location", base + "/echo");
                        code = 302;
                        body = "";
                    } else if (path.equals("/echo")) {
                        body = "cookie=" + cookie + " lang=" + exchange.getRequestHeaders().getFirst("X-Lang");
                    } else {
                        code = 404;
                        body = "none";
                    }
                    byte[] bytes = body.getBytes("utf-8");
                    // A length of -1 tells the server that no body follows. This applies to the
                    // empty 302 answer, since 0 would mean a chunked body.
                    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(bytes);
                    os.close();
                } catch (Exception e) {
                    // handle declares no checked exceptions here, so failures are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getKeepsCookiesFollowsRedirectsAndSendsHeaders() {
        HttpClient client = HttpClient.getInstance(RuntimeEnvironment.getApplication());
        // The login answer sets sid=abc, which the client must keep for later requests.
        assertEquals("welcome", client.get(base + "/login", null));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Lang", "zh");
        // The expected text proves three things: the client followed the 302 to /echo, sent the
        // stored sid cookie there, and passed the X-Lang header through.
        assertEquals("cookie=sid=abc lang=zh", client.getWithParams(base + "/moved", headers, "utf-8", null));
        // A 404 answer makes get return null.
        assertNull(client.get(base + "/missing", null));
    }

    /**
     * 11 rounds of 3 failed requests make 33, more than the ten connections a route holds. If any
     * failed request kept its connection, the loop would block, and the thread would still be
     * alive after the join.
     */
    @Test
    public void failedRequestsGiveTheirConnectionsBackToThePool() throws Exception {
        final HttpClient client = HttpClient.getInstance(RuntimeEnvironment.getApplication());
        // a route holds ten connections: answers other than 200 must not keep theirs
        Thread requests = new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 11; i++) {
                    client.get(base + "/missing", null);
                    client.post(base + "/missing", "x", "utf-8");
                    client.getBytes(base + "/missing", null);
                }
            }
        };
        requests.start();
        // The 20 s limit makes a hang fail the assertion instead of stalling the test run.
        requests.join(20000);
        assertTrue(!requests.isAlive());
        // Succeeds only if a connection is still free after all the failures.
        assertEquals("welcome", client.get(base + "/login", null));
    }

    @Test
    public void cookieStoreKeepsCookiesAcrossInstancesAndDropsExpired() {
        PrefsCookieStore store = new PrefsCookieStore(RuntimeEnvironment.getApplication());
        BasicClientCookie kept = new BasicClientCookie("sid", "abc");
        kept.setDomain("localhost");
        kept.setPath("/");
        store.addCookie(kept);
        BasicClientCookie old = new BasicClientCookie("old", "x");
        old.setDomain("localhost");
        old.setPath("/");
        // Expires one minute ahead, so it is stored as a valid cookie.
        old.setExpiryDate(new Date(System.currentTimeMillis() + 60000));
        store.addCookie(old);

        // A new instance sees both cookies, which shows they were kept outside the first store.
        PrefsCookieStore reopened = new PrefsCookieStore(RuntimeEnvironment.getApplication());
        assertEquals(2, reopened.getCookies().size());
        // Asked about a moment two minutes ahead, "old" has expired, and clearExpired reports that
        // it removed something.
        assertTrue(reopened.clearExpired(new Date(System.currentTimeMillis() + 120000)));
        // Fresh instances see only "sid", which shows the removal was kept as well.
        assertEquals(1, new PrefsCookieStore(RuntimeEnvironment.getApplication()).getCookies().size());
        assertEquals("abc", new PrefsCookieStore(RuntimeEnvironment.getApplication()).getCookies().get(0).getValue());
    }
}
