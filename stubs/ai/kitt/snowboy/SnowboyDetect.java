package ai.kitt.snowboy;

import java.io.File;

/**
 * Stand-in for the Snowboy hotword detector (the native engine behind ai.kitt.snowboy). It takes
 * 16 kHz mono 16-bit PCM and reports its first hotword (1) when a chunk's energy rises above a
 * threshold computed from the audio heard before: the mean level of the quiet chunks since the
 * last Reset, plus a margin that shrinks as the sensitivity grows, and never below -50 dBFS. The
 * audio gain scales the samples first. Otherwise it answers 0. The resource file and each model
 * file must exist; their content is not read. The high sensitivity and the front end are accepted
 * with no effect.
 */
public class SnowboyDetect {
    /**
     * No hotword is heard below this level (dBFS), however quiet the room.
     */
    private static final double MIN_LEVEL_DB = -50;
    /**
     * Margin above the quiet level (dB) at sensitivity 0; sensitivity 1 needs none.
     */
    private static final double MAX_MARGIN_DB = 30;

    private final int hotwords;
    private double sensitivity = 0.5;
    private float audioGain = 1f;
    private double quietLevelSum;
    private int quietChunks;

    public SnowboyDetect(String resPath, String models) {
        if (resPath == null || !new File(resPath).isFile()) {
            throw new IllegalArgumentException("snowboy resource not found: " + resPath);
        }
        String[] modelPaths = models == null ? new String[0] : models.split(",");
        for (String model : modelPaths) {
            if (!new File(model.trim()).isFile()) {
                throw new IllegalArgumentException("snowboy model not found: " + model);
            }
        }
        hotwords = modelPaths.length;
    }

    /**
     * One value per model, comma-separated; the first hotword's value is used.
     */
    public void SetSensitivity(String sensitivity) {
        this.sensitivity = Double.parseDouble(sensitivity.split(",")[0].trim());
    }

    public void SetHighSensitivity(String highSensitivity) {
    }

    public void SetAudioGain(float audioGain) {
        this.audioGain = audioGain;
    }

    public void ApplyFrontend(boolean applyFrontend) {
    }

    public void Reset() {
        quietLevelSum = 0;
        quietChunks = 0;
    }

    /**
     * @return 1-based index of the hotword heard, 0 when none
     */
    public int RunDetection(short[] data, int length) {
        if (hotwords == 0 || length <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < length; i++) {
            double sample = data[i] * (double) audioGain;
            sum += sample * sample;
        }
        double meanSquare = sum / length / (32768.0 * 32768.0);
        double level = 10 * Math.log10(Math.max(meanSquare, 1e-12));
        double threshold = MIN_LEVEL_DB;
        if (quietChunks > 0) {
            double margin = MAX_MARGIN_DB * (1 - sensitivity);
            threshold = Math.max(threshold, quietLevelSum / quietChunks + margin);
        }
        if (level > threshold) {
            return 1;
        }
        quietLevelSum += level;
        quietChunks++;
        return 0;
    }

    public void delete() {
    }
}
