/*
 * Drives IxderexClient end to end against IxderexStubServer. Each test gets a fresh stub on a free
 * port with a 300-second token lifetime and a newly signed-in client, and both are closed
 * afterwards. The tests cover a failed sign-in, token refresh past expiry and its end on close,
 * and reading the status tree. They also cover patching allowed and forbidden options, and a
 * websocket session from audio through finish to continuing the same id, plus an error close.
 * Expected values come from the stub's fixed status and configuration JSON and from its arithmetic
 * at 32000 bytes a second.
 */
package ixderex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ixderex.client.IxderexClient.TranscriptionSession;
import ixderex.client.exception.AuthenticationRequestException;
import ixderex.client.exception.IxderexRequestException;
import ixderex.client.exception.WebsocketClosedWithErrorException;
import ixderex.client.exception.WebsocketNotReadyException;
import ixderex.client.model.rest.configuration.ConfigOption;
import ixderex.client.model.rest.configuration.Configuration;
import ixderex.client.model.rest.configuration.NlpConfig;
import ixderex.client.model.rest.configuration.SttConfig;
import ixderex.client.model.rest.configuration.TranslationConfig;
import ixderex.client.model.rest.status.SttLanguage;
import ixderex.client.model.rest.status.SttModel;
import ixderex.client.model.ws.MsgIn;
import ixderex.client.model.ws.MsgInInfo;
import ixderex.client.model.ws.MsgInTranscript;
import ixderex.client.model.ws.MsgInTranslation;
import ixderex.stub.IxderexStubServer;

class IxderexClientTest {

    /** A space and an ampersand, which only the form encoding keeps apart from the other fields. */
    private static final String USERNAME = "jane doe&co";
    private static final String PASSWORD = "secret";

    /**
     * Both are replaced before each test and closed after it, so no tokens, configuration or
     * sessions carry over between tests.
     */
    private IxderexStubServer server;
    private IxderexClient client;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets Javalin pick a free port, which is read back through server.port().
        server = new IxderexStubServer(0, USERNAME, PASSWORD, 300);
        client = newClient(server, 5, PASSWORD);
    }

    @AfterEach
    void stop() {
        client.close();
        server.close();
    }

    private static IxderexClient newClient(IxderexStubServer server, int requestTimeout, String password) {
        // The stub serves the token endpoint and the transcription API on one port, so the sign-in
        // and service addresses are the same.
        return new IxderexClient("localhost", server.port(), "localhost", server.port(), false, requestTimeout, USERNAME, password);
    }

    @Test
    void wrongPasswordFailsTheConstructorWithTheServersError() {
        // The stub answers a wrong password with 401, invalid_grant and the description Invalid
        // user credentials, and the test expects that text in the exception.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> newClient(server, 5, "wrong"));
        Throwable cause = thrown;
        // The thrown exception can wrap the one sought, so the cause chain is walked to the first
        // AuthenticationRequestException; if there is none, cause ends null and the assertion
        // below fails.
        while (cause != null && !(cause instanceof AuthenticationRequestException)) {
            cause = cause.getCause();
        }
        assertInstanceOf(AuthenticationRequestException.class, cause);
        assertTrue(cause.getMessage().contains("Invalid user credentials"), cause.getMessage());
    }

    @Test
    void staysSignedInPastTheFirstTokenAndStopsRefreshingWhenClosed() throws Exception {
        // Tokens from this stub last 3 seconds, so the 4.5-second sleep outlives the first access
        // token, which the stub's authorize check then rejects with 401.
        try (IxderexStubServer shortTokens = new IxderexStubServer(0, USERNAME, PASSWORD, 3)) {
            // The first refresh fails, and the refresher has to try again for the status request to pass.
            shortTokens.refuseRefreshGrants(1);
            IxderexClient refreshing = newClient(shortTokens, 1, PASSWORD);
            Thread.sleep(4500);
            // The stub's status lists two languages, sl-SI and en-US; this request passes only if
            // a refresh after the refused one produced a valid token.
            assertEquals(2, refreshing.getSttStatus().get().getFrameworks().get(0).getLanguages().size());
            refreshing.close();
            // refreshGrants counts every refresh request, the refused 503 one included, so it is
            // at least 1 here.
            int refreshes = shortTokens.refreshGrants();
            assertTrue(refreshes > 0);
            // Over one full 3-second token lifetime the count must not grow, so no refresh request
            // reaches the stub after close.
            Thread.sleep(3000);
            assertEquals(refreshes, shortTokens.refreshGrants());
        }
    }

    @Test
    void readsTheStatusTreeDownToTheModels() throws Exception {
        // Index 1 is en-US, the language the stub marks not allowed; its only model is available
        // but not realtime.
        SttLanguage notAllowed = client.getSttStatus().get().getFrameworks().get(0).getLanguages().get(1);
        assertFalse(notAllowed.getIsAllowed());
        SttModel model = notAllowed.getDomains().get(0).getModels().get(0);
        assertEquals("20230101-0800", model.getCode());
        assertTrue(model.getIsAvailable());
        assertFalse(model.getIsRealtime());
    }

    @Test
    void changesAnAllowedOptionAndRefusesOneThatIsNot() throws Exception {
        // enableUnks has isAllowed true in the stub, so the patch is merged and the next read
        // shows value true.
        client.setConfiguration(sttOption(null, new ConfigOption<>(null, true))).get();
        assertTrue(client.getConfiguration().get().getStt().getEnableUnks().getValue());

        // enableDiarization has isAllowed false, so the stub's merge throws ForbiddenResponse. Its
        // exception handler sends that as 403 with a name built from the prefix stt. and the key.
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> client.setConfiguration(sttOption(new ConfigOption<>(null, true), null)).get());
        assertInstanceOf(IxderexRequestException.class, refused.getCause());
        assertTrue(refused.getCause().getMessage().contains("code 403. Message: Configuration option is not allowed: stt.enableDiarization"),
                refused.getCause().getMessage());
        // The stub merges into a deep copy and stores it only after merge returns, so the refused
        // patch leaves enableDiarization at false.
        assertFalse(client.getConfiguration().get().getStt().getEnableDiarization().getValue());
    }

    private static Configuration sttOption(ConfigOption<Boolean> enableDiarization, ConfigOption<Boolean> enableUnks) {
        // Only the two given options are set; every other SttConfig field and the whole nlp part
        // stay null.
        return new Configuration(new SttConfig(null, null, null, null, null, enableDiarization, null, null, enableUnks), null);
    }

    @Test
    void transcribesTranslatesFinishesAndContinuesASession() throws Exception {
        // Translation has to be on before audio is sent, since the stub reads
        // nlp.translation.enabled for each chunk.
        client.setConfiguration(new Configuration(null, new NlpConfig(null, null, null,
                new TranslationConfig(new ConfigOption<>(null, true), null)))).get();
        BlockingQueue<MsgIn> messages = new LinkedBlockingQueue<>();
        // A null session id makes the stub allocate a new id, so its INFO reports isNew true.
        TranscriptionSession session = client.openTranscriptionSession(null, messages::add, Throwable::printStackTrace).get();
        assertTrue(session.getSessionInfo().getIsNew());

        // 3200 bytes is 0.1 s at 32000 bytes a second; each even-length chunk gets a TRANSCRIPT
        // and, with translation on, a TRANSLATION with the same id.
        session.sendAudioChunk(ByteBuffer.wrap(new byte[3200]));
        session.sendAudioChunk(ByteBuffer.wrap(new byte[3200]));
        // Messages are expected in send order: transcript one, its translation, then transcript
        // two, with the second translation left in the queue. Decoded is cumulative, 0.1 s then
        // 0.2 s.
        MsgInTranscript first = (MsgInTranscript) messages.poll(5, TimeUnit.SECONDS);
        MsgInTranslation translation = (MsgInTranslation) messages.poll(5, TimeUnit.SECONDS);
        MsgInTranscript second = (MsgInTranscript) messages.poll(5, TimeUnit.SECONDS);
        assertEquals(first.getTranscript().getId(), translation.getTranscriptId());
        assertTrue(second.getDecoded() > first.getDecoded());

        // The stub says saved only in the 4500 close it sends on an empty binary message, here
        // Recording of 0.200 s saved for the 6400 bytes sent.
        assertTrue(session.finish().get(5, TimeUnit.SECONDS).contains("saved"));
        // Once finished, the session refuses further audio with an exception instead of sending
        // it.
        assertNotNull(assertThrows(WebsocketNotReadyException.class, () -> session.sendAudioChunk(ByteBuffer.wrap(new byte[2]))).getMessage());

        // Reopening with the same id finds the stored session, so isNew is false and the one
        // finished recording is counted.
        MsgInInfo continued = client.openTranscriptionSession(session.getSessionInfo().getSessionId(), messages::add,
                Throwable::printStackTrace).get().getSessionInfo();
        assertFalse(continued.getIsNew());
        assertEquals(1, continued.getPreviousRecordings());
    }

    @Test
    void reportsAnErrorCloseToTheErrorListener() throws Exception {
        CompletableFuture<Exception> error = new CompletableFuture<>();
        // The future keeps only the first error passed to complete, and later ones are ignored.
        TranscriptionSession session = client.openTranscriptionSession(null, message -> { }, error::complete).get();
        // An odd length of 3 bytes cannot be 16-bit PCM, so the stub closes the websocket with
        // code 4400.
        session.sendAudioChunk(ByteBuffer.wrap(new byte[3]));
        Exception reported = error.get(5, TimeUnit.SECONDS);
        assertInstanceOf(WebsocketClosedWithErrorException.class, reported);
        assertTrue(reported.getMessage().contains("code 4400"), reported.getMessage());
    }
}
