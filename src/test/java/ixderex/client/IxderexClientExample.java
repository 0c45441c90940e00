/*
 * Runs the client's calls in this order: sign-in in the constructor, REST reads and one
 * configuration change, then one websocket session that is opened, fed audio and finished before
 * the client closes. Each call returns a future, and get() blocks on it, so a failed step ends
 * main with an exception. Listeners passed when the session opens print transcripts, translations
 * and errors as they arrive.
 */
package ixderex.client;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;

import ixderex.client.IxderexClient.TranscriptionSession;
import ixderex.client.model.rest.configuration.ConfigOption;
import ixderex.client.model.rest.configuration.Configuration;
import ixderex.client.model.rest.configuration.NlpConfig;
import ixderex.client.model.rest.configuration.TranslationConfig;
import ixderex.client.model.ws.MsgInInfo;
import ixderex.client.model.ws.MsgInTranscript;
import ixderex.client.model.ws.MsgInTranslation;

/**
 * Example caller: signs in, prints the status tree and the configuration, turns translation on,
 * and transcribes a raw 16 kHz 16-bit mono PCM file in one session.
 * Arguments: host, port, username, password, audio file, and optionally a session id to continue.
 */
public class IxderexClientExample {

    /** One second of audio a chunk. */
    private static final int CHUNK_BYTES = 32000;

    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        // A sixth argument continues that session, and without it null asks for a new one; a value
        // that is not a number throws NumberFormatException.
        Long sessionId = args.length > 5 ? Long.valueOf(args[5]) : null;
        // Annotations off, so that printing shows each option's isAllowed as well.
        ObjectWriter json = JsonMapper.builder().disable(MapperFeature.USE_ANNOTATIONS).build().writer();

        // Sign-in and transcription share host and port here, and try-with-resources closes the
        // client even when a step below throws.
        try (IxderexClient client = new IxderexClient(host, port, host, port, false, 10, args[2], args[3])) {
            System.out.println("Status: " + json.writeValueAsString(client.getSttStatus().get()));
            System.out.println("Configuration: " + json.writeValueAsString(client.getConfiguration().get()));

            // Only translation.enabled is given a value; the null parts of the configuration are
            // left unset.
            TranslationConfig translationOn = new TranslationConfig(new ConfigOption<>(null, true), null);
            client.setConfiguration(new Configuration(null, new NlpConfig(null, null, null, translationOn))).get();
            // Read again to print what the server stored after the change.
            System.out.println("Configuration: " + json.writeValueAsString(client.getConfiguration().get()));

            // Other message types fall through both checks and are not printed.
            TranscriptionSession session = client.openTranscriptionSession(sessionId, message -> {
                if (message instanceof MsgInTranscript transcript) {
                    System.out.printf("Transcript %d (%.3f s decoded): %s%n", transcript.getTranscript().getId(),
                            transcript.getDecoded(), transcript.getTranscript().getContent());
                } else if (message instanceof MsgInTranslation translation) {
                    System.out.printf("Translation of %d: %s%n", translation.getTranscriptId(), translation.getContent());
                }
            }, error -> System.out.println("Error: " + error.getMessage())).get();
            // Read once get() has returned the open session; a continued session would report
            // isNew false and its earlier recordings.
            MsgInInfo info = session.getSessionInfo();
            System.out.printf("Session %d, new: %b, previous recordings: %d, recorded: %.3f s%n", info.getSessionId(),
                    info.getIsNew(), info.getPreviousRecordings(), info.getTotalRecordedSeconds());

            byte[] audio = Files.readAllBytes(Path.of(args[4]));
            // Chunks of 32000 bytes with a shorter last one: a 70000-byte file goes out as 32000,
            // 32000 and 6000, and Math.min keeps the final slice inside the array.
            for (int offset = 0; offset < audio.length; offset += CHUNK_BYTES) {
                session.sendAudioChunk(ByteBuffer.wrap(audio, offset, Math.min(CHUNK_BYTES, audio.length - offset)));
            }
            // finish() ends the recording, and its future yields a string that is printed before
            // try-with-resources closes the client.
            System.out.println("Closed: " + session.finish().get());
        }
    }
}
