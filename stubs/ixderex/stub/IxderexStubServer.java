/*
 * Stand-in for the two servers that IxderexClient talks to, which these machines lack: the
 * sign-in service's OpenID Connect token endpoint and the transcription service (REST and
 * websocket). It serves both on one port, keeps its state in memory and recognises no speech:
 * every answer is computed from what it was sent and what it holds.
 */
package ixderex.stub;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;
import io.javalin.http.BadRequestResponse;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.HttpResponseException;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.websocket.WsBinaryMessageContext;
import io.javalin.websocket.WsConnectContext;

public class IxderexStubServer implements AutoCloseable {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** 16 kHz, 16-bit, mono PCM. */
    private static final double BYTES_PER_SECOND = 32000;

    private static final String STATUS = """
            {"frameworks": [{"code": "NEMO", "isAllowed": true, "languages": [
              {"code": "sl-SI", "isAllowed": true, "domains": [{"code": "COL", "isAllowed": true, "models": [
                {"code": "20221208-0800", "isAllowed": true, "isAvailable": true, "isRealtime": true,
                 "dictationCommandsSupport": true, "diarizationSupport": false}]}]},
              {"code": "en-US", "isAllowed": false, "domains": [{"code": "COL", "isAllowed": false, "models": [
                {"code": "20230101-0800", "isAllowed": false, "isAvailable": true, "isRealtime": false,
                 "dictationCommandsSupport": false, "diarizationSupport": false}]}]}]}]}
            """;

    private static final String CONFIGURATION = """
            {"stt": {"framework": {"isAllowed": true, "value": "NEMO"},
                     "language": {"isAllowed": true, "value": "sl-SI"},
                     "domain": {"isAllowed": true, "value": "COL"},
                     "model": {"isAllowed": true, "value": "20221208-0800"},
                     "enableInterimTranscripts": {"isAllowed": true, "value": false},
                     "enableDiarization": {"isAllowed": false, "value": false},
                     "enableDictatedPunctuations": {"isAllowed": true, "value": true},
                     "enableDictatedCommands": {"isAllowed": true, "value": true},
                     "enableUnks": {"isAllowed": true, "value": false}},
             "nlp": {"punctuation": {"enabled": {"isAllowed": true, "value": true},
                                     "model": {"isAllowed": true, "value": "default"},
                                     "enableOnInterimTranscripts": {"isAllowed": true, "value": false},
                                     "enableRealFinals": {"isAllowed": true, "value": true}},
                     "enableDenormalization": {"isAllowed": true, "value": true},
                     "enableTruecasing": {"isAllowed": true, "value": true},
                     "translation": {"enabled": {"isAllowed": true, "value": false},
                                     "language": {"isAllowed": true, "value": "en"}}}}
            """;

    private final String username;
    private final String password;
    private final long accessTokenSeconds;

    /** Access tokens with the moment they expire, and the refresh tokens not used yet. */
    private final Map<String, Instant> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger refreshGrants = new AtomicInteger();
    private final AtomicInteger refusedRefreshGrants = new AtomicInteger();

    private volatile ObjectNode configuration;

    /** Transcription sessions by id: the recordings that ended in them and their seconds. */
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    private final Javalin app;

    private static class Session {
        int previousRecordings;
        double totalRecordedSeconds;
    }

    public IxderexStubServer(int port, String username, String password, long accessTokenSeconds) throws Exception {
        this.username = username;
        this.password = password;
        this.accessTokenSeconds = accessTokenSeconds;
        this.configuration = (ObjectNode) objectMapper.readTree(CONFIGURATION);
        JsonNode status = objectMapper.readTree(STATUS);

        app = Javalin.create()
                .exception(HttpResponseException.class, (e, ctx) -> ctx.status(e.getStatus()).json(Map.of("message", e.getMessage())))
                .post("/auth/realms/ixderex/protocol/openid-connect/token", this::token)
                .before("/api/*", this::authorize)
                .get("/api/stt/status", ctx -> ctx.json(status))
                .get("/api/client/configuration", ctx -> ctx.json(configuration))
                .patch("/api/client/configuration", this::patchConfiguration)
                .wsBeforeUpgrade("/ws", this::authorize)
                .ws("/ws", ws -> {
                    ws.onConnect(this::connect);
                    ws.onBinaryMessage(this::audio);
                })
                .start(port);
    }

    public int port() {
        return app.port();
    }

    /** How many refresh-token grants have reached this server. */
    public int refreshGrants() {
        return refreshGrants.get();
    }

    /** Answers the next refresh-token grants with 503, as a sign-in server that is briefly down. */
    public void refuseRefreshGrants(int count) {
        refusedRefreshGrants.set(count);
    }

    @Override
    public void close() {
        app.stop();
    }

    private void token(Context ctx) {
        String grantType = ctx.formParam("grant_type");
        boolean granted;
        if ("password".equals(grantType)) {
            granted = username.equals(ctx.formParam("username")) && password.equals(ctx.formParam("password"));
        } else if ("refresh_token".equals(grantType)) {
            refreshGrants.incrementAndGet();
            if (refusedRefreshGrants.getAndUpdate(count -> Math.max(0, count - 1)) > 0) {
                ctx.status(503).json(Map.of("error", "temporarily_unavailable", "error_description", "Sign-in service is down"));
                return;
            }
            granted = refreshTokens.remove(String.valueOf(ctx.formParam("refresh_token")));
        } else {
            ctx.status(401).json(Map.of("error", "unsupported_grant_type", "error_description", "Unsupported grant type: " + grantType));
            return;
        }
        if (!granted) {
            ctx.status(401).json(Map.of("error", "invalid_grant", "error_description",
                    "password".equals(grantType) ? "Invalid user credentials" : "Invalid refresh token"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, Instant.now().plusSeconds(accessTokenSeconds));
        refreshTokens.add(refreshToken);
        // The success reply here has no token_type and no Cache-Control no-store header, unlike a
        // standard OAuth 2.0 token endpoint, which must send both, with token_type normally
        // Bearer.
        ctx.json(Map.of("access_token", accessToken, "expires_in", accessTokenSeconds, "refresh_token", refreshToken));
    }

    private void authorize(Context ctx) {
        String header = ctx.header("Authorization");
        Instant expiresAt = header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7));
        if (expiresAt == null || expiresAt.isBefore(Instant.now())) {
            throw new UnauthorizedResponse("Missing, unknown or expired access token");
        }
    }

    /** Merges the values sent into a copy of the configuration, which replaces it only when every value is allowed. */
    private synchronized void patchConfiguration(Context ctx) throws Exception {
        ObjectNode merged = configuration.deepCopy();
        merge(merged, objectMapper.readTree(ctx.body()), "");
        configuration = merged;
        ctx.status(204);
    }

    private static void merge(JsonNode stored, JsonNode sent, String path) {
        sent.fields().forEachRemaining(field -> {
            String name = path + field.getKey();
            JsonNode target = stored.get(field.getKey());
            if (target == null || !field.getValue().isObject()) {
                throw new BadRequestResponse("Unknown configuration option: " + name);
            }
            if (!target.has("isAllowed")) {
                merge(target, field.getValue(), name + ".");
            } else if (field.getValue().has("value")) {
                if (!target.get("isAllowed").asBoolean()) {
                    throw new ForbiddenResponse("Configuration option is not allowed: " + name);
                }
                ((ObjectNode) target).set("value", field.getValue().get("value"));
            }
        });
    }

    private void connect(WsConnectContext ctx) {
        String sessionId = ctx.queryParam("session_id");
        long id = sessionId == null ? ids.incrementAndGet() : Long.parseLong(sessionId);
        boolean isNew = !sessions.containsKey(id);
        Session session = sessions.computeIfAbsent(id, key -> new Session());
        ctx.attribute("session", session);
        ctx.attribute("received", 0L);
        synchronized (session) {
            ctx.send(Map.of("messageType", "INFO", "sessionId", id, "isNew", isNew,
                    "previousRecordings", session.previousRecordings, "totalRecordedSeconds", session.totalRecordedSeconds));
        }
    }

    private void audio(WsBinaryMessageContext ctx) {
        Session session = ctx.attribute("session");
        long received = ctx.attribute("received");
        if (ctx.length() == 0) {
            double seconds = received / BYTES_PER_SECOND;
            synchronized (session) {
                session.previousRecordings++;
                session.totalRecordedSeconds += seconds;
            }
            ctx.closeSession(4500, String.format("Recording of %.3f s saved", seconds));
            return;
        }
        if (ctx.length() % 2 != 0) {
            ctx.closeSession(4400, String.format("Audio chunk of %d bytes is not 16-bit PCM", ctx.length()));
            return;
        }
        ctx.attribute("received", received + ctx.length());
        double decoded = (received + ctx.length()) / BYTES_PER_SECOND;
        long transcriptId = ids.incrementAndGet();
        String content = String.format("%d bytes of audio, %.3f s to %.3f s", ctx.length(), received / BYTES_PER_SECOND, decoded);
        ctx.send(Map.of("messageType", "TRANSCRIPT", "decoded", decoded, "isFinal", true,
                "transcript", Map.of("id", transcriptId, "content", content)));
        JsonNode translation = configuration.path("nlp").path("translation");
        if (translation.path("enabled").path("value").asBoolean()) {
            ctx.send(Map.of("messageType", "TRANSLATION", "transcriptId", transcriptId,
                    "content", "[" + translation.path("language").path("value").asText() + "] " + content));
        }
    }

    /** Arguments: port, username, password, access token lifetime in seconds. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String username = args.length > 1 ? args[1] : "demo";
        String password = args.length > 2 ? args[2] : "demo";
        long seconds = args.length > 3 ? Long.parseLong(args[3]) : 300;
        new IxderexStubServer(port, username, password, seconds);
        System.out.printf("Stand-in for the sign-in server and the transcription service on port %d, user %s%n", port, username);
    }
}
