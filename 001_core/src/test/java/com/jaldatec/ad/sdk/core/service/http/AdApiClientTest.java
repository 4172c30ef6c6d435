/*
 * Tests AdApiClient over real HTTP against two servers. The test AdServer covers filtered fetches,
 * posted events, signature checks and token renewal. A local HttpServer with a fixed status and
 * body shows how HTTP statuses and body error codes become typed exceptions. The client throws
 * checked exceptions without declaring them, so thrown catches any Exception and returns it for
 * the class checks.
 */
package com.jaldatec.ad.sdk.core.service.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.SdkTestSupport;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.data.DeviceToken;
import com.jaldatec.ad.sdk.core.service.http.exception.BlankSquarException;
import com.jaldatec.ad.sdk.core.service.http.exception.ForbiddenSquarException;
import com.jaldatec.ad.sdk.core.service.http.exception.InvalidRequestSquarException;
import com.jaldatec.ad.sdk.core.service.http.exception.ResourceNotFoundException;
import com.jaldatec.ad.sdk.core.service.http.exception.SquarApiException;
import com.jaldatec.ad.sdk.core.service.http.exception.TakenSquarException;
import com.jaldatec.ad.sdk.core.service.http.exception.UnauthorizedSquarException;
import com.jaldatec.ad.sdk.core.service.tracking.Filter;
import com.jaldatec.ad.sdk.core.service.tracking.FilterType;
import com.jaldatec.ad.sdk.core.service.tracking.QueryBuilder;
import com.jaldatec.stubs.adserver.AdServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdApiClientTest {

    private AdServer server;
    private HttpServer fixed;
    /**
     * Volatile because the HttpServer handler reads these on its own thread while the test thread
     * changes them between calls.
     */
    private volatile int fixedStatus;
    private volatile String fixedBody = "{}";
    /**
     * Counts requests to the fixed server, so a test can see how many attempts the client made.
     */
    private final AtomicInteger fixedRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initSdk();
        server = SdkTestSupport.server();
        // answers every request with fixedStatus and fixedBody
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", exchange -> {
            fixedRequests.incrementAndGet();
            byte[] body = fixedBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(fixedStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fixed.start();
    }

    @After
    public void tearDown() {
        fixed.stop(0);
    }

    /**
     * The two ports let a test point API calls and tracking calls at different servers.
     */
    private AdApiClient client(int apiPort, int trackPort) {
        return new AdApiClient(SdkTestSupport.config(apiPort, trackPort), new DefaultAuthHttpRequestProvider(), null);
    }

    /**
     * What the call throws; the client throws its checked exceptions undeclared.
     */
    private static Exception thrown(Runnable call) {
        try {
            call.run();
        } catch (Exception e) {
            return e;
        }
        // Outside the try, so this AssertionError, an Error rather than an Exception, is not
        // caught by the handler above.
        throw new AssertionError("no failure");
    }

    private static Class<?> failureOf(AdApiClient client) {
        // A fetch with no query, so only the failure type matters.
        return thrown(() -> client.fetchAds(MyAd.getDeviceToken(), null)).getClass();
    }

    @Test
    public void fetchesTheFilteredRotationAndPostsEvents() {
        List<Ad> ads = new AdApiClient().fetchAds(MyAd.getDeviceToken(), new QueryBuilder().setPerPage(2)
                .addFilter(Filter.of(FilterType.ad_unit_size, "320x50")).build());
        // Both per page 2 and the 320x50 size filter must reach the server: two ads come back,
        // each 50 dp high.
        assertEquals(2, ads.size());
        for (Ad ad : ads) {
            assertEquals(50, ad.getAdUnit().getSize().getHeight());
        }

        new AdApiClient().sendEvents(MyAd.getDeviceToken(), Arrays.asList(ads.get(1).getClickEvent()));
        // The server records events per device id, and the first one recorded is the click just
        // sent.
        assertEquals("click", server.eventsOf(MyAd.getDeviceToken().getId()).get(0).get("action").getAsString());
    }

    @Test
    public void aRejectedTokenRegistersTheDeviceAgainAndRetriesOnce() {
        String first = MyAd.getDeviceToken().getId();
        DeviceToken unknown = BaseApiClient.GSON.fromJson("{\"id\":\"unknown\",\"token\":\"x\",\"app_id\":\"test-app\"}",
                DeviceToken.class);

        // The unknown token is refused, the client registers the device again and retries, so the
        // fetch still returns 4 ads and MyAd then holds a new token id.
        assertEquals(4, new AdApiClient().fetchAds(unknown, null).size());
        assertNotEquals(first, MyAd.getDeviceToken().getId());

        // the tracking host refuses the new token too: that second 401 reaches the caller
        fixedStatus = 401;
        // API calls go to the AdServer and tracking calls to the fixed server, which answers 401.
        AdApiClient client = client(server.getPort(), fixed.getAddress().getPort());
        assertEquals(UnauthorizedSquarException.class, thrown(() -> client.sendEvents(MyAd.getDeviceToken(),
                Collections.singletonList(BaseApiClient.GSON.fromJson("{\"id\":1}", Ad.class).getViewEvent()))).getClass());
        // Two requests: the first attempt and the one retry after registering again.
        assertEquals(2, fixedRequests.get());
    }

    @Test
    public void mapsHttpStatusesToTypedExceptions() {
        AdApiClient client = client(fixed.getAddress().getPort(), fixed.getAddress().getPort());
        int[] statuses = {404, 403, 401, 400, 422, 500};
        // Both 400 and 422 map to InvalidRequestSquarException, and 500 gives the base
        // SquarApiException.
        Class<?>[] types = {ResourceNotFoundException.class, ForbiddenSquarException.class,
                UnauthorizedSquarException.class, InvalidRequestSquarException.class,
                InvalidRequestSquarException.class, SquarApiException.class};
        for (int i = 0; i < statuses.length; i++) {
            fixedStatus = statuses[i];
            assertEquals("HTTP " + statuses[i], types[i], failureOf(client));
        }
    }

    @Test
    public void mapsBodyErrorCodesThroughTheExceptionFactory() {
        AdApiClient client = client(fixed.getAddress().getPort(), fixed.getAddress().getPort());
        fixedStatus = 200;
        // A 200 status does not save a body whose code is 422. The taken error code gives
        // TakenSquarException, with the field and the suggestions list copied from the error
        // entry.
        fixedBody = "{\"code\":422,\"errors\":[{\"code\":\"taken\",\"field\":\"name\",\"extra\":{\"suggestions\":[\"a2\",\"a3\"]}}]}";
        TakenSquarException taken = (TakenSquarException) thrown(() -> client.fetchAds(MyAd.getDeviceToken(), null));
        assertEquals(Arrays.asList("a2", "a3"), taken.getExtra());
        assertEquals("name", taken.getField());
        // A body code without errors is mapped by the code alone.
        fixedBody = "{\"code\":404}";
        assertEquals(ResourceNotFoundException.class, failureOf(client));
        // An error code of unknown gives the base SquarApiException.
        fixedBody = "{\"code\":500,\"errors\":[{\"code\":\"unknown\"}]}";
        assertEquals(SquarApiException.class, failureOf(client));

        // Registering with an empty app id yields BlankSquarException naming app_id as its field.
        BlankSquarException blank = (BlankSquarException) thrown(() -> new AdApiClient().registerDevice("", MyAd.getDeviceInfo()));
        assertEquals("app_id", blank.getField());
    }

    @Test
    public void theServerAcceptsTheSignatureAndRefusesATamperedOne() {
        DeviceToken token = MyAd.getDeviceToken();
        String url = "http://127.0.0.1:" + server.getPort() + "/v1/ads/rotation?per_page=1";
        // A request signed with the stored token passes the server's check with 200.
        assertEquals(200, new SignedHttpRequest(url, "GET").authorize(token).code());

        // Swaps only the token string in the JSON, so id and app id stay valid and only the
        // signature is wrong.
        DeviceToken tampered = BaseApiClient.GSON.fromJson(
                BaseApiClient.GSON.toJson(token).replace(token.getToken(), "forged"), DeviceToken.class);
        assertEquals(401, new SignedHttpRequest(url, "GET").authorize(tampered).code());
    }
}
