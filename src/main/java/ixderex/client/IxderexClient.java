/*
 * Wraps an authentication service and a speech-to-text service behind one client, with REST calls
 * for status and configuration and a websocket for transcription sessions. The constructor fetches
 * a token over the password grant and then starts a background thread that keeps renewing it with
 * the refresh token. Each REST method builds its request with whatever token is current, sends it
 * through one shared HttpClient, and turns the reply into a model object or an exception inside
 * the returned future. A transcription session is handed out only after its websocket is open and
 * the server's first INFO message has arrived. After that, audio goes out through the session, and
 * replies come back through the caller's listeners.
 */
package ixderex.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.codehaus.httpcache4j.uri.URIBuilder;

import ixderex.client.exception.AuthenticationRequestException;
import ixderex.client.exception.IxderexRequestException;
import ixderex.client.exception.WebsocketClosedWithErrorException;
import ixderex.client.exception.WebsocketNotReadyException;
import ixderex.client.model.rest.AuthErrorResponse;
import ixderex.client.model.rest.AuthResponse;
import ixderex.client.model.rest.ErrorResponse;
import ixderex.client.model.rest.configuration.Configuration;
import ixderex.client.model.rest.status.SttStatus;
import ixderex.client.model.ws.MsgIn;
import ixderex.client.model.ws.MsgInInfo;
import ixderex.client.model.ws.MsgInTranscript;
import ixderex.client.model.ws.MsgInTranslation;

/**
 * Client for the Ixderex REST and websocket APIs. The constructor authenticates with the password
 * grant. Every request then reads the bearer token held at the moment the request is built, so a
 * token replaced later only affects requests built after that.
 */
public class IxderexClient implements AutoCloseable {

    /**
     * Built once and shared by every request and websocket callback; the reader ignores fields the
     * models lack and the writer drops null fields.
     */
    private static final ObjectReader objectReader;
    private static final ObjectWriter objectWriter;
    static {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Because nulls are omitted, setConfiguration sends only the configuration fields that
        // were actually set.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectReader = objectMapper.reader();
        objectWriter = objectMapper.writer();
    }

    private final String authServiceHost;
    private final int authServicePort;

    /**
     * Written by the constructor and then by the refresher thread; every request builder reads the
     * access token from whatever object is here at build time.
     */
    private AuthResponse authResponse;
    /**
     * Set by sendAuthenticationRequest each time a token reply is parsed successfully; the
     * refresher measures elapsed token lifetime from it.
     */
    private LocalDateTime authTokenRefreshedAt;

    /**
     * Runs until interrupted, which close() does; nothing else stops it.
     */
    private final Thread tokenRefresher;

    private final String ixderexServiceHost;
    private final int ixderexServicePort;

    private final boolean useSSL;
    /**
     * Seconds, used for HTTP timeouts, the websocket connect timeout, the session-open deadline
     * and the refresh safety margin.
     */
    private final int requestTimeout;

    private final HttpClient httpClient;



    /**
     * Blocks for up to requestTimeout seconds while authenticating; if that fails the refresher is
     * never started and the constructor throws RuntimeException with the cause attached.
     */
    public IxderexClient(String authServiceHost, int authServicePort,
                         String ixderexServiceHost, int ixderexServicePort, boolean useSSL,
                         int requestTimeout, String username, String password) {

        this.ixderexServiceHost = ixderexServiceHost;
        this.ixderexServicePort = ixderexServicePort;
        this.useSSL = useSSL;
        this.requestTimeout = requestTimeout;

        this.authServiceHost = authServiceHost;
        this.authServicePort = authServicePort;

        // One client serves the REST calls, the token calls and the websocket connections.
        this.httpClient = HttpClient.newBuilder().build();

        try {
            authResponse = getAccessToken(username, password).get(requestTimeout, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new RuntimeException("Error authenticating with username and password.", e);
        }

        tokenRefresher = new Thread(() -> {
            while (!Thread.interrupted()) {
                try {
                    // Sleeps until requestTimeout seconds before expiry, e.g. expiresIn 300, 2
                    // seconds since the last refresh and timeout 10 give 288 seconds; a zero or
                    // negative result makes sleep return at once.
                    TimeUnit.SECONDS.sleep(authResponse.getExpiresIn() - Duration.between(authTokenRefreshedAt, LocalDateTime.now()).getSeconds() - requestTimeout);
                    try {
                        // A successful refresh replaces authResponse and resets
                        // authTokenRefreshedAt, so the next pass computes its wait from the new
                        // token's lifetime.
                        authResponse = refreshAccessToken(authResponse.getRefreshToken()).get(requestTimeout, TimeUnit.SECONDS);
                    } catch (ExecutionException | TimeoutException e) {
                        // A failed refresh keeps the refresher running: it tries again after
                        // requestTimeout seconds with the same refresh token.
                        TimeUnit.SECONDS.sleep(requestTimeout);
                    }
                }
                catch (InterruptedException interrupted) {
                    // An interrupt arriving during either sleep or while waiting on the refresh
                    // ends the loop, since the inner catch does not take InterruptedException.
                    break;
                }
            }
        });
        tokenRefresher.start();
    }


    /**
     * Completes with the parsed status on HTTP 200. Any other code completes exceptionally with
     * IxderexRequestException, wrapped in a CompletionException.
     */
    public CompletableFuture<SttStatus> getSttStatus() {
        // Resolves to http(s)://host:port/api/stt/status; the token is copied into the header now,
        // so a later refresh does not affect this request.
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URIBuilder
                        .empty()
                        .withScheme(useSSL ? "https" : "http")
                        .withHost(ixderexServiceHost)
                        .withPort(ixderexServicePort)
                        .withPath("api", "stt", "status")
                        .toURI())
                .timeout(Duration.ofSeconds(requestTimeout))
                .setHeader("AUTHORIZATION", "Bearer " + authResponse.getAccessToken())
                .GET()
                .build();

        // A non-200 body is parsed as ErrorResponse and raised as IxderexRequestException; if that
        // body itself cannot be parsed, a RuntimeException is raised instead.
        return httpClient
                .sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    try {
                        if (response.statusCode() != 200) {
                            ErrorResponse errorResponse = objectReader.readValue(response.body(), ErrorResponse.class);
                            throw new IxderexRequestException(response.statusCode(), errorResponse);
                        }
                        return objectReader.readValue(response.body(), SttStatus.class);
                    } catch (IOException e) {
                        throw new RuntimeException("Can not parse SttStatus response.", e);
                    }
                });
    }


    /**
     * Same request and error handling as getSttStatus, but against /api/client/configuration and
     * parsed as Configuration.
     */
    public CompletableFuture<Configuration> getConfiguration() {
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URIBuilder
                        .empty()
                        .withScheme(useSSL ? "https" : "http")
                        .withHost(ixderexServiceHost)
                        .withPort(ixderexServicePort)
                        .withPath("api", "client", "configuration")
                        .toURI())
                .timeout(Duration.ofSeconds(requestTimeout))
                .setHeader("AUTHORIZATION", "Bearer " + authResponse.getAccessToken())
                .GET()
                .build();

        return httpClient
                .sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    try {
                        if (response.statusCode() != 200) {
                            ErrorResponse errorResponse = objectReader.readValue(response.body(), ErrorResponse.class);
                            throw new IxderexRequestException(response.statusCode(), errorResponse);
                        }
                        return objectReader.readValue(response.body(), Configuration.class);
                    } catch (IOException e) {
                        throw new RuntimeException("Can not parse configuration response.", e);
                    }
                });
    }


    /**
     * Sends the configuration as a JSON PATCH; a serialization failure is thrown directly to the
     * caller instead of going through the future.
     */
    public CompletableFuture<Void> setConfiguration(Configuration configuration) {
        HttpRequest httpRequest;

        try {
            httpRequest = HttpRequest.newBuilder()
                    .uri(URIBuilder
                            .empty()
                            .withScheme(useSSL ? "https" : "http")
                            .withHost(ixderexServiceHost)
                            .withPort(ixderexServicePort)
                            .withPath("api", "client", "configuration")
                            .toURI())
                    .timeout(Duration.ofSeconds(requestTimeout))
                    .setHeader("AUTHORIZATION", "Bearer " + authResponse.getAccessToken())
                    .header("Content-Type", "application/json")
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(objectWriter.writeValueAsString(configuration)))
                    .build();
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Error writing configuration object as JSON.", e);
        }

        return httpClient
                .sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    try {
                        // Only 204 counts as success here, unlike the 200 the GET calls expect.
                        if (response.statusCode() != 204) {
                            ErrorResponse errorResponse = objectReader.readValue(response.body(), ErrorResponse.class);
                            throw new IxderexRequestException(response.statusCode(), errorResponse);
                        }
                        // Void futures complete with null.
                        return null;
                    } catch (IOException e) {
                        throw new RuntimeException("Can not parse configuration response.", e);
                    }
                });
    }



    /**
     * Creates new transcription session.
     *
     * @param sessionId New transcription session wil use this Session ID.
     * If sessionId is set to NULL a new session ID will be created.
     * @param messageListener Incoming messages on the websocket has to be processed by the user through
     *                        this listener.
     *                        On each incoming transcript or translation message the listener's accept method will be called.
     * @param errorListener Listener which processes internal asynchronous errors.
     * @return Transcription session
     */
    public CompletableFuture<TranscriptionSession> openTranscriptionSession(
            Long sessionId,
            Consumer<MsgIn> messageListener,
            Consumer<Exception> errorListener) {

        // Created before the socket exists; its fields are filled in later by the listener
        // callbacks and the thenApply below.
        TranscriptionSession transcriptionSession = new TranscriptionSession();
        transcriptionSession.messageListener = messageListener;
        transcriptionSession.errorListener = errorListener;

        // Completed by the first INFO message, so sessionInfo is already set when the session
        // reaches the caller; later INFO messages overwrite sessionInfo but complete nothing
        // further.
        CompletableFuture<Void> futureInfoMessageReceived = new CompletableFuture<>();
        URIBuilder wsUrlBuilder = URIBuilder
                .empty()
                .withScheme(useSSL ? "wss" : "ws")
                .withHost(ixderexServiceHost)
                .withPort(ixderexServicePort)
                .withPath("ws");

        if (sessionId != null) {
            wsUrlBuilder = wsUrlBuilder.addParameter("session_id", String.valueOf(sessionId));
        }

        // Collects the fragments of one text message across onText calls until the fragment marked
        // last arrives.
        StringBuilder messageBuilder = new StringBuilder();

        CompletableFuture<WebSocket> futureWebsocket = httpClient.
                newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(requestTimeout))
                .header("AUTHORIZATION", "Bearer " + authResponse.getAccessToken())
                .buildAsync(wsUrlBuilder.toURI(), new WebSocket.Listener() {

                    // Parses each complete message twice, first as MsgIn to read its type and then
                    // as the matching subclass. Parse errors, listener exceptions and unknown
                    // types all go to errorListener instead of propagating. Returning the default
                    // result asks the socket for the next message.
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        try {
                            messageBuilder.append(data.toString());
                            if (last) {
                                String finalMessage = messageBuilder.toString();
                                // Cleared before parsing, so a message that fails to parse does
                                // not corrupt the next one.
                                messageBuilder.setLength(0);
                                MsgIn msgIn = objectReader.readValue(finalMessage, MsgIn.class);
                                switch (msgIn.getMessageType()) {
                                    case INFO -> {
                                        transcriptionSession.sessionInfo = objectReader.readValue(finalMessage, MsgInInfo.class);
                                        futureInfoMessageReceived.complete(null);
                                    }
                                    case TRANSCRIPT -> messageListener.accept(objectReader.readValue(finalMessage, MsgInTranscript.class));
                                    case TRANSLATION -> messageListener.accept(objectReader.readValue(finalMessage, MsgInTranslation.class));
                                    // A null message type fails the switch with
                                    // NullPointerException, which is reported the same way.
                                    default -> throw new RuntimeException(String.format("Unrecognized message type received : %s", msgIn.getMessageType()));
                                }
                            }
                        } catch (Exception e) {
                            errorListener.accept(e);
                        }
                        return WebSocket.Listener.super.onText(webSocket, data, last);
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                        // Close code 4500 is treated as the normal end and completes the finish()
                        // future with the server's reason; if finish() was never called, a 4500
                        // close goes unreported.
                        if (statusCode == 4500) {
                            if (transcriptionSession.wsCloseFuture != null) {
                                transcriptionSession.wsCloseFuture.complete(reason);
                            }
                        } else {
                            // Any other code is reported to errorListener and cancels a pending
                            // finish() future.
                            errorListener.accept(new WebsocketClosedWithErrorException(statusCode, reason));
                            if (transcriptionSession.wsCloseFuture != null) {
                                transcriptionSession.wsCloseFuture.cancel(true);
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onError(WebSocket webSocket, Throwable error) {
                        // Transport failures reach the caller only through errorListener.
                        errorListener.accept(new RuntimeException("Websocket client returned error", error));
                    }
                })
                .thenApply(webSocket -> {
                    // Stored before allOf can complete, so the session's send methods always find
                    // a socket.
                    transcriptionSession.webSocket = webSocket;
                    return webSocket;
                });

        // Connecting and receiving the INFO message must both finish within requestTimeout seconds
        // in total, or the returned future fails with TimeoutException.
        return CompletableFuture
                .allOf(futureWebsocket, futureInfoMessageReceived)
                .orTimeout(requestTimeout, TimeUnit.SECONDS)
                .whenComplete((unused, error) -> {
                    // A session that is not handed out closes its websocket, open or opened later.
                    if (error != null) {
                        futureWebsocket.thenAccept(WebSocket::abort);
                    }
                })
                .thenApply(unused -> transcriptionSession);
    }


    @Override
    public void close() {
        // Stops only token renewal; open sessions and the HttpClient are left as they are.
        tokenRefresher.interrupt();
    }


    /**
     * Can only be built by openTranscriptionSession, which fills in its fields.
     */
    public static class TranscriptionSession {

        private WebSocket webSocket;

        private Consumer<MsgIn> messageListener;
        private Consumer<Exception> errorListener;

        private MsgInInfo sessionInfo;

        /**
         * Null until finish() runs; onClose completes or cancels it only if it is set.
         */
        private CompletableFuture<String> wsCloseFuture;

        private TranscriptionSession() { }


        /**
         * The INFO message the server sent when the session opened.
         */
        public MsgInInfo getSessionInfo() {
            return sessionInfo;
        }


        /**
         * Sends recorded or streamed audio to the Transcription service but does not wait for the transcription.
         * Transcription result will be sent back asynchronously through websocket and will be read by
         * the messageListener (configured by the user, see {@link IxderexClient#openTranscriptionSession(Long, Consumer, Consumer)}).
         */
        public void sendAudioChunk(ByteBuffer audioChunk) {
            // Fails fast with WebsocketNotReadyException if either direction of the socket is
            // already closed.
            if (isWebsocketClosed()) {
                throw new WebsocketNotReadyException();
            }

            // Each chunk is sent as a complete binary message (last = true). The send is awaited,
            // because the websocket refuses a new binary message while one is still being sent.
            webSocket.sendBinary(audioChunk, true).join();
        }

        /**
         * This method has to be called when user finishes sending audio chunks to the transcription session.
         * Method sends an empty audio chunk and returns a future which completes when the websocket is closed.
         *
         * @return Close reason sent by the transcription service.
         */
        public CompletableFuture<String> finish() {
            if (isWebsocketClosed()) {
                throw new WebsocketNotReadyException();
            }

            // Each call makes a new future, so one returned by an earlier finish() call is no
            // longer completed by onClose.
            wsCloseFuture = new CompletableFuture<>();
            // The empty binary message marks the end of audio; the send is not awaited, and the
            // returned future completes only when the server closes the socket.
            webSocket.sendBinary(ByteBuffer.wrap(new byte[0]), true);
            return wsCloseFuture;
        }

        private boolean isWebsocketClosed() {
            // Either half being closed counts as closed, because sending needs output and results
            // need input.
            return webSocket.isInputClosed() || webSocket.isOutputClosed();
        }

    }


    /**
     * Password-grant form fields for the fixed client id used by both token requests.
     */
    private CompletableFuture<AuthResponse> getAccessToken(String username, String password) {
        Map<Object, Object> requestData = new HashMap<>();
        requestData.put("grant_type", "password");
        requestData.put("username", username);
        requestData.put("password", password);
        requestData.put("client_id", "ixderex-client");
        return sendAuthenticationRequest(requestData);
    }

    /**
     * Refresh-grant form; the refresh token comes from the most recent AuthResponse.
     */
    private CompletableFuture<AuthResponse> refreshAccessToken(String refreshToken) {
        Map<Object, Object> requestData = new HashMap<>();
        requestData.put("grant_type", "refresh_token");
        requestData.put("refresh_token", refreshToken);
        requestData.put("client_id", "ixderex-client");
        return sendAuthenticationRequest(requestData);
    }


    /**
     * POSTs a form-encoded request to the OpenID Connect token endpoint of the ixderex realm.
     * Non-200 replies become AuthenticationRequestException.
     */
    private CompletableFuture<AuthResponse> sendAuthenticationRequest(Map<Object, Object> requestData) {
        // Posts to /auth/realms/ixderex/protocol/openid-connect/token on the auth host, with the
        // same scheme choice as the service calls.
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URIBuilder
                        .empty()
                        .withScheme(useSSL ? "https" : "http")
                        .withHost(authServiceHost)
                        .withPort(authServicePort)
                        .withPath("auth", "realms", "ixderex", "protocol", "openid-connect", "token")
                        .toURI())
                .timeout(Duration.ofSeconds(requestTimeout))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(buildFormData(requestData))
                .build();

        // A non-200 reply raises AuthenticationRequestException carrying the parsed
        // AuthErrorResponse; an unparseable body raises RuntimeException.
        return httpClient
                .sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    try {
                        if (response.statusCode() != 200) {
                            AuthErrorResponse authErrorResponse = objectReader.readValue(response.body(), AuthErrorResponse.class);
                            throw new AuthenticationRequestException(response.statusCode(), authErrorResponse);
                        }
                        AuthResponse authResponse = objectReader.readValue(response.body(), AuthResponse.class);
                        // Set before the future completes, so the constructor and the refresher
                        // already see the new time when they receive the token.
                        authTokenRefreshedAt = LocalDateTime.now();
                        return authResponse;
                    } catch (IOException e) {
                        throw new RuntimeException("Can not parse authentication service response.", e);
                    }
                });
    }

    /**
     * Encodes each pair as UTF-8 form data; e.g. grant_type=refresh_token and refresh_token "a b"
     * give grant_type=refresh_token&refresh_token=a+b, in HashMap iteration order. An empty map
     * yields an empty body, and a null key or value throws NullPointerException.
     */
    private static HttpRequest.BodyPublisher buildFormData(Map<Object, Object> data) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Object, Object> entry : data.entrySet()) {
            // Puts the separator only between pairs, never before the first or after the last.
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(URLEncoder.encode(entry.getKey().toString(), StandardCharsets.UTF_8));
            builder.append("=");
            builder.append(URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8));
        }
        return HttpRequest.BodyPublishers.ofString(builder.toString());
    }

}
