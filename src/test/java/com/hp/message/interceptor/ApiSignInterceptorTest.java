/*
 * Runs ApiSignInterceptor over real Retrofit calls to a local mock HTTP server and checks what it
 * adds: an appId header, a timestamp on query and form requests, and an MD5 sign header. Each test
 * queues one empty response, makes one call through SignedClient, takes the recorded request and
 * recomputes the expected sign from its parts. The server is shared static state. It starts while
 * properties are registered, before the context builds the client, and it stops after all tests.
 * One test blanks the secret on the shared AppConfig bean and restores it afterwards so the other
 * tests still sign.
 */
package com.hp.message.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.lianjiatech.retrofit.spring.boot.annotation.Intercept;
import com.github.lianjiatech.retrofit.spring.boot.annotation.RetrofitClient;
import com.hp.message.config.AppConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.DigestUtils;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Fixed id and secret let the assertions compute the exact headers.
 */
@SpringBootTest(properties = {"app.app-id=test-app", "app.app-secret=test-secret"})
public class ApiSignInterceptorTest {

    // Static because the static property hook needs it before any test instance exists.
    private static final MockWebServer server = new MockWebServer();

    @RetrofitClient(baseUrl = "${sign-test.base-url}")
    @Intercept(handler = ApiSignInterceptor.class)
    public interface SignedClient {

        /**
         * Parameters are declared out of alphabetical order, so the test can show that the sign
         * sorts them.
         */
        @GET("items")
        Void get(@Query("z") String z, @Query("a") String a, @Query("e") String e);

        @FormUrlEncoded
        @POST("form")
        Void form(@Field("name") String name, @Field("city") String city);

        @POST("json")
        Void json(@Body Map<String, Object> body);

        /**
         * No body, so the request carries no media type.
         */
        @POST("empty")
        Void empty();
    }

    @Autowired
    private SignedClient client;

    @Autowired
    private AppConfig appConfig;

    @DynamicPropertySource
    static void baseUrl(DynamicPropertyRegistry registry) throws IOException {
        // The server must be started here so that url() can report its port before the client
        // reads the base URL.
        server.start();
        registry.add("sign-test.base-url", () -> server.url("/").toString());
    }

    @AfterAll
    static void stop() throws IOException {
        server.shutdown();
    }

    private static String md5(String str) {
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void getIsSignedOverSortedNonEmptyQueryAndTimestamp() throws Exception {
        server.enqueue(new MockResponse());
        // e is empty and must be left out of the signed string.
        client.get("3", "1", "");

        RecordedRequest request = server.takeRequest();
        String timestamp = request.getRequestUrl().queryParameter("timestamp");
        assertNotNull(timestamp);
        assertEquals("test-app", request.getHeader("appId"));
        // For timestamp T, the keys are sorted a, timestamp, z, empty e is dropped and the secret
        // is appended last as accessToken.
        assertEquals(md5("a=1&timestamp=" + timestamp + "&z=3&accessToken=test-secret"), request.getHeader("sign"));
    }

    @Test
    void formPostGetsTimestampFieldAndIsSignedOverEncodedFields() throws Exception {
        server.enqueue(new MockResponse());
        client.form("Li Lei", "Rome");

        RecordedRequest request = server.takeRequest();
        String body = request.getBody().readUtf8();
        // Fields stay in declaration order with the space encoded as %20, and the timestamp field
        // is appended last.
        String prefix = "name=Li%20Lei&city=Rome&timestamp=";
        assertEquals(prefix, body.substring(0, prefix.length()));
        String timestamp = body.substring(prefix.length());
        assertEquals("test-app", request.getHeader("appId"));
        // The sign sorts the encoded fields: city, then name, then timestamp.
        assertEquals(md5("city=Rome&name=Li%20Lei&timestamp=" + timestamp + "&accessToken=test-secret"),
                request.getHeader("sign"));
    }

    @Test
    void jsonPostIsSignedOverBodyWithoutTimestamp() throws Exception {
        server.enqueue(new MockResponse());
        // LinkedHashMap keeps insertion order, so the serialized body can be matched exactly.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("to", "u1");
        json.put("text", "hi");
        client.json(json);

        RecordedRequest request = server.takeRequest();
        String body = request.getBody().readUtf8();
        assertEquals("{\"to\":\"u1\",\"text\":\"hi\"}", body);
        assertNull(request.getRequestUrl().queryParameter("timestamp"));
        assertEquals("test-app", request.getHeader("appId"));
        // For JSON, the sign is the MD5 of the raw body followed by &accessToken=secret.
        assertEquals(md5(body + "&accessToken=test-secret"), request.getHeader("sign"));
    }

    @Test
    void postWithoutMediaTypeIsSentWithoutSign() throws Exception {
        server.enqueue(new MockResponse());
        client.empty();

        RecordedRequest request = server.takeRequest();
        assertEquals("test-app", request.getHeader("appId"));
        // The appId header is still added, but no sign.
        assertNull(request.getHeader("sign"));
    }

    @Test
    void missingSecretSendsRequestUnsigned() throws Exception {
        String secret = appConfig.getAppSecret();
        // Changes the shared bean, so the finally block must restore it for the other tests.
        appConfig.setAppSecret("");
        try {
            server.enqueue(new MockResponse());
            client.get("3", "1", "");

            RecordedRequest request = server.takeRequest();
            assertNull(request.getHeader("sign"));
            // With no secret, nothing at all is added: no sign, no appId and no timestamp.
            assertNull(request.getHeader("appId"));
            assertNull(request.getRequestUrl().queryParameter("timestamp"));
        } finally {
            appConfig.setAppSecret(secret);
        }
    }
}
