package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud's side of the dialogue, as the stand-in server plays it: the directives (and speech)
 * that answer one event. TextInput{query} gets a Speak of "You said: <query>"; ListenStarted with
 * audio gets the text recognized from the audio (screen RenderVoiceInputText, type FINAL) and a
 * Speak of "You said: <text>"; SpeakRequested{content} a Speak of the content; other events
 * nothing. Each Speak is followed by its MPEG audio (4 silent frames a character) in a part whose
 * Content-ID its url names ("cid:<id>"). Directives echo the event's dialogRequestId.
 */
class Assistant {
    private static final String VOICE_OUTPUT = "ai.dueros.device_interface.voice_output";
    private static final String SCREEN = "ai.dueros.device_interface.screen";
    private static final int FRAME_BYTES = 640;
    private static final int SPEECH_DB = 40;
    /**
     * MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: 104 bytes, 1152 samples (26 ms)
     */
    private static final int MP3_FRAME_BYTES = 144 * 32000 / 44100;
    private static final int MP3_FRAMES_PER_CHARACTER = 4;

    /**
     * The answer to the event of this metadata ({"event":{"header","payload"},..}); recognized is
     * the text of its audio, if it had any.
     */
    static List<Multipart.Part> answer(JSONObject metadata, String recognized) throws JSONException {
        JSONObject event = metadata.getJSONObject("event");
        JSONObject header = event.getJSONObject("header");
        JSONObject payload = event.optJSONObject("payload");
        if (payload == null) {
            payload = new JSONObject();
        }
        String name = header.optString("name");
        String dialogRequestId = header.optString("dialogRequestId", null);
        List<Multipart.Part> parts = new ArrayList<>();
        if ("TextInput".equals(name)) {
            speak(parts, dialogRequestId, "You said: " + payload.optString("query"));
        } else if ("ListenStarted".equals(name) && recognized != null) {
            parts.add(Multipart.Part.json(directive(SCREEN, "RenderVoiceInputText", dialogRequestId,
                    new JSONObject().put("text", recognized).put("type", "FINAL"))));
            speak(parts, dialogRequestId, "You said: " + recognized);
        } else if ("SpeakRequested".equals(name)) {
            speak(parts, dialogRequestId, payload.optString("content"));
        }
        return parts;
    }

    /**
     * Text "recognized" from 16 kHz mono PCM16: how long and how loud the speech in it is (frames of
     * 20 ms louder than 40 dB).
     */
    static String recognize(byte[] pcm) {
        int speechFrames = 0;
        long decibels = 0;
        for (int offset = 0; offset + FRAME_BYTES <= pcm.length; offset += FRAME_BYTES) {
            int db = decibels(pcm, offset);
            if (db > SPEECH_DB) {
                speechFrames++;
                decibels += db;
            }
        }
        if (speechFrames == 0) {
            return "silence";
        }
        return String.format(Locale.ROOT, "speech of %.2f seconds at %d decibels",
                speechFrames * 0.02, decibels / speechFrames);
    }

    /**
     * {"directive":{"header":{namespace,name,messageId,dialogRequestId},"payload":..}}
     */
    static String directive(String namespace, String name, String dialogRequestId, JSONObject payload)
            throws JSONException {
        JSONObject header = new JSONObject().put("namespace", namespace).put("name", name)
                .put("messageId", UUID.randomUUID().toString());
        if (dialogRequestId != null) {
            header.put("dialogRequestId", dialogRequestId);
        }
        return new JSONObject().put("directive", new JSONObject().put("header", header)
                .put("payload", payload)).toString();
    }

    private static void speak(List<Multipart.Part> parts, String dialogRequestId, String text)
            throws JSONException {
        String contentId = UUID.randomUUID().toString();
        parts.add(Multipart.Part.json(directive(VOICE_OUTPUT, "Speak", dialogRequestId,
                new JSONObject().put("url", "cid:" + contentId).put("format", "AUDIO_MPEG")
                        .put("token", contentId).put("content", text))));
        parts.add(Multipart.Part.audio(contentId, speech(text)));
    }

    /**
     * Silent MPEG audio as long as the text takes to say (at least one frame).
     */
    static byte[] speech(String text) {
        int frames = Math.max(1, text.length() * MP3_FRAMES_PER_CHARACTER);
        byte[] mp3 = new byte[frames * MP3_FRAME_BYTES];
        for (int i = 0; i < frames; i++) {
            int offset = i * MP3_FRAME_BYTES;
            mp3[offset] = (byte) 0xFF;
            mp3[offset + 1] = (byte) 0xFB;
            mp3[offset + 2] = (byte) 0x10;
            mp3[offset + 3] = (byte) 0xC0;
        }
        return mp3;
    }

    private static int decibels(byte[] pcm, int offset) {
        long sum = 0;
        for (int i = offset; i < offset + FRAME_BYTES; i += 2) {
            int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            sum += (long) sample * sample;
        }
        return sum == 0 ? 0 : (int) Math.max(0, 20 * Math.log10(Math.sqrt(sum / (FRAME_BYTES / 2.0))));
    }
}
