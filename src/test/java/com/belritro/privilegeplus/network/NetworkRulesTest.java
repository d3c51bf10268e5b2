/*
 * Exercises NetworkManager's request queue and ApiRequest's response handling over real HTTP
 * against a server that AppHarness starts. Every test goes through send: it attaches a listener
 * built by listener, queues the request on NetworkManager's singleton, polls until the listener
 * hears a response or an exception, and returns the first thing heard. ManagerRulesTest reuses
 * send and signIn. The tests cover queue order by priority, when a stored nonce is replaced,
 * session renewal on 40011, host rewriting by the privilegeplus.server property and network
 * failures, and which response codes let the class parser run. Some tests redirect that property,
 * so tearDown points it back at the server's base URL after each test.
 */
package com.belritro.privilegeplus.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belritro.privilegeplus.AppHarness;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetContentRequest;
import com.belritro.privilegeplus.network.requests.GetDownloadCreditRequest;
import com.belritro.privilegeplus.network.requests.LocationRequest;
import com.belritro.privilegeplus.network.requests.LoginRequest;
import com.belritro.privilegeplus.network.requests.RegionAPIKeyRequest;
import com.belritro.privilegeplus.network.requests.RenewSessionRequest;
import com.belritro.privilegeplus.network.requests.VersionCheckRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.StubServer;

/** Rules of NetworkManager and ApiRequest that every request rests on, over real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * The limit in milliseconds for every poll, latch and the release future.
     */
    private static final long WAIT = 20000;

    private StubServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // The StubServer is kept so tests can call expireSessions and getBaseUrl.
        mServer = AppHarness.startServer();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Otherwise a test that pointed the property at a canned server or a closed port, or
        // cleared it, would send later tests' requests there.
        System.setProperty("privilegeplus.server", mServer.getBaseUrl());
    }

    @Test
    public void queueRunsNonzeroPriorityFirstInArrivalOrder() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        // completeOnTimeout releases the held worker after WAIT even if the test fails before
        // complete is reached.
        CompletableFuture<Void> release = new CompletableFuture<Void>().completeOnTimeout(null, WAIT, TimeUnit.MILLISECONDS);
        VersionCheckRequest busy = new VersionCheckRequest(mContext, "2.1.7", "EN");
        // The listener runs on the queue's worker, as the comment below says; counting down and
        // then joining keeps that worker busy, so later requests wait in the queue.
        busy.mResponseListener = listener(o -> {
            entered.countDown();
            release.join();
        });
        NetworkManager.getInstance().queueNetworkRequest(busy);
        // Waiting here makes sure busy is already off the queue, so it takes no part in the order
        // checked below.
        assertTrue(entered.await(WAIT, TimeUnit.MILLISECONDS));

        // The worker is held in the first request's listener while these queue up.
        List<String> order = new CopyOnWriteArrayList<>();
        for (String name : new String[] {"a0", "b0", "P1", "P2", "c0"}) {
            VersionCheckRequest request = new VersionCheckRequest(mContext, "2.1.7", name);
            // P-names get REGULAR_PRIORITY and the rest LOW_PRIORITY, arriving as a0, b0, P1, P2,
            // c0.
            request.mPriority = name.startsWith("P") ? ApiRequest.REGULAR_PRIORITY : ApiRequest.LOW_PRIORITY;
            request.mResponseListener = listener(o -> order.add(name));
            NetworkManager.getInstance().queueNetworkRequest(request);
        }
        release.complete(null);

        assertTrue(AppHarness.waitFor(() -> order.size() == 5, WAIT));
        // REGULAR ones first in their arrival order, then the low ones in theirs.
        assertEquals(Arrays.asList("P1", "P2", "a0", "b0", "c0"), order);
    }

    @Test
    public void nonceIsReplacedOnlyByAUsableOne() throws Exception {
        // A known seed lets the next check see that the version reply replaced it.
        DataManager.setNonce(mContext, "N0");
        send(new VersionCheckRequest(mContext, "2.1.7", "EN"));
        String nonce = DataManager.getNonce(mContext);
        assertFalse(nonce.isEmpty() || nonce.equals("N0") || nonce.equals("null"));

        // The IP lookup answers with a country (the backend checks the app's hash) and no Nonce.
        LocationRequest.Response location = (LocationRequest.Response) send(new LocationRequest(mContext));
        assertEquals("GB", location.countryCode);
        // The location reply carries no Nonce, so the stored one is kept.
        assertEquals(nonce, DataManager.getNonce(mContext));

        // The stand-in never sends an empty or null Nonce, so a canned reply on loopback does.
        String[] body = new String[1];
        // Port 0 lets the system pick a free loopback port.
        HttpServer canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // body is an array so the loop can change the reply this handler sends.
        canned.createContext("/", ex -> {
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        canned.start();
        System.setProperty("privilegeplus.server", "http://127.0.0.1:" + canned.getAddress().getPort() + "/");
        for (String reply : new String[] {"\"\"", "null"}) {
            // A success whose Nonce is "" or JSON null; the request still reports 10000, but the
            // stored nonce must stay as it was.
            body[0] = "{\"ResponseCode\":10000,\"AppSoftwareStatus\":1,\"Nonce\":" + reply + "}";
            assertEquals(10000, ((ApiRequest.ApiResponse) send(new VersionCheckRequest(mContext, "2.1.7", "EN"))).mResponseCode);
            assertEquals(nonce, DataManager.getNonce(mContext));
        }
        // stop(0) closes at once; tearDown restores the server property.
        canned.stop(0);
    }

    @Test
    public void expiredSessionIsRenewedOnlyForDownloadRequests() throws Exception {
        signIn(mContext);
        String old = DataManager.getSession(mContext);
        // From here the stored session is refused with 40011, as the next assertion shows.
        mServer.expireSessions();

        // A plain request hears the 40011 itself, and its fields keep their defaults.
        GetDownloadCreditRequest.Response credits = (GetDownloadCreditRequest.Response) send(new GetDownloadCreditRequest(mContext));
        assertEquals(40011, credits.mResponseCode);
        assertEquals(0, credits.mAvailableDownloads);
        // A plain request does not renew, so the stored session is unchanged.
        assertEquals(old, DataManager.getSession(mContext));

        // A download request renews the session, stores it and is sent again; its listener hears
        // the retry alone.
        List<Object> seen = new CopyOnWriteArrayList<>();
        GetContentRequest content = new GetContentRequest(mContext, "EN", GetContentRequest.USER_CONTENT_LIST, null, "");
        content.mResponseListener = listener(seen::add);
        NetworkManager.getInstance().queueNetworkRequest(content);
        assertTrue(AppHarness.waitFor(() -> !seen.isEmpty(), WAIT));
        // Sending and waiting for one more request gives any second callback for the content
        // request time to arrive before the count is checked.
        send(new VersionCheckRequest(mContext, "2.1.7", "EN"));
        assertEquals(1, seen.size());
        GetContentRequest.Response retry = (GetContentRequest.Response) seen.get(0);
        assertEquals(10000, retry.mResponseCode);
        // 101 is the id of the first item in the server's content list.
        assertEquals(101, retry.mContentList.get(0).mMovieId);
        String renewed = DataManager.getSession(mContext);
        assertFalse(renewed.isEmpty());
        assertNotEquals(old, renewed);

        // The stored session is the live one: the backend's reply parses into the app's fields.
        credits = (GetDownloadCreditRequest.Response) send(new GetDownloadCreditRequest(mContext));
        assertEquals(10000, credits.mResponseCode);
        assertEquals(3, credits.mAvailableDownloads);
        // 3 and 1 are the credits and level the server holds for the user that signIn logs in.
        assertEquals(1, credits.mUserLevel);
    }

    @Test
    public void serverPropertyRewritesTheHostAndFailuresReachTheListener() throws Exception {
        // Set: every call goes to the named server whatever its own host.
        DataManager.setApiKey(mContext, ((RegionAPIKeyRequest.Response) send(new RegionAPIKeyRequest(mContext, "GB"))).mAPIKey);
        VersionCheckRequest.Response version = (VersionCheckRequest.Response) send(new VersionCheckRequest(mContext, "2.1.7", "EN"));
        assertEquals(10000, version.mResponseCode);
        assertEquals(1, version.mVersion);

        // Unset: the app's own host stays, and a .example host never resolves.
        System.clearProperty("privilegeplus.server");
        Object failure = send(new VersionCheckRequest(mContext, "2.1.7", "EN"));
        // An UnknownHostException whose message names the app's own host shows no rewrite took
        // place.
        assertTrue(String.valueOf(failure), failure instanceof UnknownHostException);
        assertTrue(((Exception) failure).getMessage().contains("api.streaming-platform.example"));

        // An exception goes to failedWithException, and the caller inside the manager gets -1.
        int port;
        // Nothing listens on the port once the socket is closed, so connecting to it is refused
        // with ConnectException.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("privilegeplus.server", "http://127.0.0.1:" + port + "/");
        List<Object> seen = new CopyOnWriteArrayList<>();
        VersionCheckRequest request = new VersionCheckRequest(mContext, "2.1.7", "EN");
        request.mResponseListener = listener(seen::add);
        // makeRequest is private; calling it directly on this thread returns the manager's own
        // response, which has code -1 on an exception, while the listener still hears the
        // exception.
        Method make = NetworkManager.class.getDeclaredMethod("makeRequest", ApiRequest.class);
        make.setAccessible(true);
        assertEquals(-1, ((ApiRequest.ApiResponse) make.invoke(NetworkManager.getInstance(), request)).mResponseCode);
        // Exactly one callback, the exception, and no response delivered alongside it.
        assertEquals(1, seen.size());
        assertTrue(seen.get(0) instanceof ConnectException);
    }

    @Test
    public void responseCodesDecideWhatIsParsed() {
        // Below 19999 the class parser runs; from 19999 up it does not.
        GetDownloadCreditRequest.Response credits = new GetDownloadCreditRequest.Response();
        // parseString returns the Nonce; 19998 is under the cutoff, so CreditsAvailable is parsed.
        assertEquals("n1", credits.parseString("{\"ResponseCode\":19998,\"CreditsAvailable\":4,\"Nonce\":\"n1\"}"));
        assertEquals(4, credits.mAvailableDownloads);
        credits = new GetDownloadCreditRequest.Response();
        // 19999 is the first code that skips the parser, so the field stays 0.
        credits.parseString("{\"ResponseCode\":19999,\"CreditsAvailable\":4}");
        assertEquals(0, credits.mAvailableDownloads);

        // No ResponseCode counts as 0 and parses.
        credits = new GetDownloadCreditRequest.Response();
        // With no Nonce present, parseString returns null.
        assertNull(credits.parseString("{\"CreditsAvailable\":2}"));
        assertEquals(0, credits.mResponseCode);
        assertEquals(2, credits.mAvailableDownloads);

        // Malformed JSON, or a missing required key (a download response's Nonce), gives -1.
        credits = new GetDownloadCreditRequest.Response();
        // Non-JSON input sets code -1 and an error message and returns null.
        assertNull(credits.parseString("<html>busy</html>"));
        assertEquals(-1, credits.mResponseCode);
        assertFalse(credits.mErrorMessage.isEmpty());
        RenewSessionRequest.Response renew = new RenewSessionRequest.Response();
        // The code is 10000 and SessionId is present, yet the missing Nonce drops the code to -1.
        renew.parseString("{\"ResponseCode\":10000,\"SessionId\":\"S1\"}");
        assertEquals(-1, renew.mResponseCode);
        renew = new RenewSessionRequest.Response();
        renew.parseString("{\"ResponseCode\":10000,\"SessionId\":\"S1\",\"Nonce\":\"n2\"}");
        assertEquals(10000, renew.mResponseCode);
        assertEquals("S1", renew.mSessionId);
    }

    /** Stores an API key for GB and the seeded user's session and email, as the app does. */
    public static void signIn(Context context) {
        // The API key is stored before the login is sent, and the login's session and email are
        // stored after it, in that order.
        DataManager.setApiKey(context, ((RegionAPIKeyRequest.Response) send(new RegionAPIKeyRequest(context, "GB"))).mAPIKey);
        LoginRequest.Response login = (LoginRequest.Response) send(new LoginRequest(context, "user@example.com", "password1", "EN"));
        // Fails at once if the seeded credentials are refused, rather than later at a request that
        // needs the session.
        assertEquals(10000, login.mResponseCode);
        DataManager.setSession(context, login.mSessionId);
        DataManager.setPreference(context, DataManager.USER_EMAIL, login.mEmail);
    }

    /** Queues the request and returns what its listener hears: the response or the exception. */
    public static Object send(ApiRequest request) {
        List<Object> seen = new CopyOnWriteArrayList<>();
        request.mResponseListener = listener(seen::add);
        NetworkManager.getInstance().queueNetworkRequest(request);
        // Fails if nothing is heard within WAIT; only the first thing heard is returned, and any
        // later callback is ignored.
        assertTrue(AppHarness.waitFor(() -> !seen.isEmpty(), WAIT));
        return seen.get(0);
    }

    private static NetworkResponseListener listener(Consumer<Object> heard) {
        // Both callbacks feed one consumer, so callers tell a response from an exception by its
        // type.
        return new NetworkResponseListener() {
            @Override
            public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
                heard.accept(response);
            }

            @Override
            public void failedWithException(ApiRequest request, Exception e) {
                heard.accept(e);
            }
        };
    }
}
