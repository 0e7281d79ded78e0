/*
 * Turns a text into a TTS audio stream plus speech-progress directives. tts splits the text into
 * segments of at most 500 characters, applies optional voice settings to the TtsImpl singleton,
 * and submits every segment with one shared TtsSynthesizeListener. That listener builds a single
 * DcsStream at the first synthesis start, hands it out through AudioDataListener, queues arriving
 * PCM into it, and turns each arrival into a cumulative character and millisecond offset. Offsets
 * go out in batches of 30 as MarkSpeechProgress directives through MarkProgressDirectiveListener.
 * The stream is marked finished once every segment has finished or failed, or when synthesis is
 * stopped.
 */
package com.baidu.duer.dcs.tts;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.StatisticsHelper;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.ApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.MarkSpeechProgressPayload;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.mediaplayer.DcsStream;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class TtsToSpeekDirectiveData {
    /**
     * Obtained in tts and null until tts runs with non-empty text, so stop and release do nothing
     * before then.
     */
    private TtsImpl mTtsImpl;

    private static final int CHANNELS = 1;
    /**
     * 16 kHz mono; the millisecond arithmetic in onSynthesizeDataArrived relies on this rate with
     * 2-byte samples.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final String TAG = "TtsToSpeekDirectiveData";

    /**
     * Null or empty text returns at once with no callback at all. One listener per call tracks
     * every segment, so its pending count starts at the segment count.
     */
    public void tts(boolean isFirstStream, String dialogRequestId, String messageId, String text, String avsToken, String markToken, int[] synthParams, JSONObject params, AudioDataListener audioDataListener, MarkProgressDirectiveListener markProgressListener, IDecodeListener listener) {
        if (!TextUtils.isEmpty(text)) {
            LogUtil.ic(TAG, "text length:" + text.length() + " text :" + text);

            List<Integer> droppedAfter = new ArrayList<>();
            List<String> splitList = stringSplit(text, 500, droppedAfter);
            if (splitList == null || splitList.size() == 0) {
                return;
            }
            int size = splitList.size();
            LogUtil.ic(TAG, "splitList-count:" + size);

            TtsSynthesizeListener synthesizeListener = new TtsSynthesizeListener(isFirstStream, dialogRequestId, messageId, text, avsToken, markToken, synthParams, splitList.size(), audioDataListener, markProgressListener, listener);
            // Attached before the first segment is submitted, because the finish and error
            // callbacks read it.
            synthesizeListener.droppedAfter = droppedAfter;
            mTtsImpl = TtsImpl.getInstance();
            // Settings reach the engine before any segment is queued, so they apply to every
            // segment of this call.
            setTtsParam(params);
            for (int i = 0; i < size; i++) {
                mTtsImpl.tts(splitList.get(i), synthesizeListener);
            }
        }
    }

    /**
     * 设置语音请求TTS部分代码
     *
     * @param jsonObject
     */
    private void setTtsParam(JSONObject jsonObject) {
        // -1 is the absence marker, so an int key that is missing, not numeric or explicitly -1
        // leaves that setting untouched; optString gives an empty string for a missing key, so
        // string settings apply only when non-empty. A null object changes nothing.
        if (mTtsImpl != null && jsonObject != null) {
            int id = jsonObject.optInt("volume", -1);
            if (id != -1) {
                mTtsImpl.setVolume(id);
            }

            id = jsonObject.optInt("speed", -1);
            if (id != -1) {
                mTtsImpl.setSpeed(id);
            }

            id = jsonObject.optInt("pitch", -1);
            if (id != -1) {
                mTtsImpl.setPitch(id);
            }

            String pid = jsonObject.optString("pid");
            if (!TextUtils.isEmpty(pid)) {
                mTtsImpl.setPid(pid);

            }

            String key = jsonObject.optString("key");
            if (!TextUtils.isEmpty(key)) {
                mTtsImpl.setKey(key);

            }

            id = jsonObject.optInt("speaker", -1);
            if (id != -1) {
                mTtsImpl.setSpeaker(id);
            }

            id = jsonObject.optInt("aue", -1);
            if (id != -1) {
                mTtsImpl.setAue(id);
            }

            id = jsonObject.optInt("rate", -1);
            if (id != -1) {
                mTtsImpl.setRate(id);
            }

            id = jsonObject.optInt("xml", -1);
            if (id != -1) {
                mTtsImpl.setXml(id);
            }
        }
    }

    /**
     * Cuts at the last '.' or '。' in each window of len characters and drops that period. A window
     * with no period becomes a chunk of len characters. Example: "ab.cd" with len 500 gives "ab"
     * and "cd". dropped gets 1 per chunk cut at a period, else 0.
     */
    private List<String> stringSplit(String source, int len, List<Integer> dropped) {
        List<String> spiltStringList = new ArrayList<>();
        int start = 0;

        while (start < source.length()) {
            int dot = start;

            int i;
            // Scans indices start+1 to start+len-1 and keeps the last period seen; a period
            // exactly at start is never a cut point, so ".ab" stays one chunk.
            for (i = start + 1; i < source.length() && i < start + len; ++i) {
                if ('.' == source.charAt(i) || '。' == source.charAt(i)) {
                    dot = i;
                }
            }

            // No period in the window: take a fixed window, cut short at the end of the text.
            if (start == dot) {
                i = start + len;
                int end;
                if (start + len < source.length()) {
                    end = start + len;
                } else {
                    end = source.length();
                }

                spiltStringList.add(source.substring(start, end));
                dropped.add(0);
                start = end;
            } else {
                // The chunk excludes the period and the next window begins after it. Example with
                // len 4 and "abc.defg": indices 1 to 3 are scanned, the cut at 3 gives "abc", then
                // "defg".
                spiltStringList.add(source.substring(start, dot));
                dropped.add(1);
                start = dot + 1;
            }
        }
        return spiltStringList;
    }

    /**
     * Acts only once tts has obtained the engine.
     */
    public void stop() {
        if (mTtsImpl != null) {
            LogUtil.ic(TAG, "stop");
            mTtsImpl.stop();
        }
    }

    /**
     * Stops before releasing; mTtsImpl keeps its reference, and the next tts call fetches the
     * instance again.
     */
    public void release() {
        if (mTtsImpl != null) {
            stop();
            mTtsImpl.release();
        }
    }

    /**
     * The header carries a null dialog request id, and rawPayload is serialized with fastjson
     * before fillJsonObjectDirective runs.
     */
    public Directive createMarkSpeechProgressDirective(String token, List<MarkSpeechProgressPayload.Progress> progress) {
        DialogRequestIdHeader markSpeechProgressDirectiveHeader = new DialogRequestIdHeader("ai.dueros.device_interface.voice_output", ApiConstants.Directives.MarkSpeechProgress.NAME, null);
        MarkSpeechProgressPayload markSpeechProgressPayload = new MarkSpeechProgressPayload();
        markSpeechProgressPayload.token = token;
        markSpeechProgressPayload.progress = progress;
        Directive markSpeechProgressDirective = new Directive();
        markSpeechProgressDirective.header = markSpeechProgressDirectiveHeader;
        markSpeechProgressDirective.payload = markSpeechProgressPayload;
        markSpeechProgressDirective.rawPayload = JSON.toJSON(markSpeechProgressDirective.payload).toString();
        markSpeechProgressDirective.fillJsonObjectDirective();
        return markSpeechProgressDirective;
    }

    /**
     * Shared by all segments of one tts call. Each finish or error consumes the next droppedAfter
     * entry, so the offsets stay right only when segments complete in the order they were
     * submitted.
     */
    private class TtsSynthesizeListener implements ITts.TtsSynthesizeListener {
        String dialogRequestId;
        String messageId;
        private String text;
        private String audioToken;
        private int[] synthParams;

        /**
         * Segments not yet finished or failed; reaching 0 closes the stream.
         */
        private int pendingCount;
        private boolean isFirstStream;
        private AudioDataListener audioDataListener;
        private IDecodeListener decodeListener;
        private MarkProgressDirectiveListener markProgressListener;
        /**
         * Only the first segment's start builds the stream, the progress list and the AudioData.
         */
        private boolean needsStart = true;
        private String markToken;
        private DcsStream dcsStream;
        private AudioData audioData;
        /**
         * Running character offset over all segments, counting the periods removed at cuts.
         */
        private long totalContentOffset;
        /**
         * Running audio length in milliseconds over all segments.
         */
        private long totalAudioOffset;
        private long lastArrivedPos;
        /**
         * One entry per segment from stringSplit: 1 when a period was removed after that segment,
         * else 0.
         */
        private List<Integer> droppedAfter;
        private ArrayList<MarkSpeechProgressPayload.Progress> progressList;  // 累计到30个元素时一次性发送

        public TtsSynthesizeListener(boolean isFirstStream, String dialogRequestId, String messageId, String text, String audioToken, String markToken, int[] synthParams, int splitListLength, AudioDataListener audioDataListener, MarkProgressDirectiveListener markProgressListener, IDecodeListener decodeListener) {
            this.isFirstStream = isFirstStream;
            this.dialogRequestId = dialogRequestId;
            this.messageId = messageId;
            this.text = text;
            this.audioToken = audioToken;
            this.markToken = markToken;
            this.synthParams = synthParams;
            this.pendingCount = splitListLength;
            this.audioDataListener = audioDataListener;
            this.markProgressListener = markProgressListener;
            this.decodeListener = decodeListener;
        }

        @Override
        public void onSynthesizeStart() {
            LogUtil.dc(TAG, "onSynthesizeStart");
            // Every segment fires this callback, but the listener is notified and the TTS data
            // time is recorded only once per tts call.
            if (needsStart) {
                needsStart = false;
                progressList = new ArrayList<>(30);

                dcsStream = new DcsStream();
                dcsStream.isFirstAudioStream = isFirstStream;
                dcsStream.sampleRate = SAMPLE_RATE;
                dcsStream.channels = CHANNELS;
                //使用系统合成提供字对齐数据
                dcsStream.enableCharWithTTSSys = true;

                audioData = new AudioData(audioToken, dcsStream);
                if (audioDataListener != null) {
                    LogUtil.dc(TAG, "add audioData");
                    audioDataListener.onAudioData(audioData);
                }
                StatisticsHelper.getInstance().setVoiceObjectTtsDataT();
            }
        }

        @Override
        public void onSynthesizeDataArrived(byte[] bytes, int pos) {
            // pos counts within the current segment, and lastArrivedPos goes back to 0 after each
            // segment (-1 after a dropped period, so it still counts), so only the growth is added.
            // Example: pos 10 then 25 gives 25; a next segment's pos 5 gives 30, or 31.
            totalContentOffset += pos - lastArrivedPos;
            lastArrivedPos = pos;
            // Example: 3200 bytes adds 100 ms; the integer division drops any remainder under 32
            // bytes on each call.
            totalAudioOffset += bytes.length / (16 * 2);      // 16 samples per ms at 16kHz, 2 bytes per sample
            MarkSpeechProgressPayload.Progress progress = new MarkSpeechProgressPayload.Progress();
            progress.contentOffsetInCharacters = totalContentOffset;
            progress.audioOffsetInMilliseconds = totalAudioOffset;
            LogUtil.dc(TAG, "posInTotal:" + totalContentOffset);
            LogUtil.dc(TAG, "timeInTotal:" + totalAudioOffset);
            progressList.add(progress);
            // Full batches of 30 go out here; the rest are sent when the stream finishes.
            if (progressList.size() >= 30) {
                flushProgress();
            }

            if (dcsStream != null) {
                // Even-length buffers are queued as two equal halves, e.g. 3200 bytes as two
                // 1600-byte arrays; odd lengths are queued as one copy.
                if (bytes.length % 2 == 0) {

                    int count = 2;  //切分成2份

                    int splitPiece = bytes.length / count;
                    for (int i = 0; i < count; i++) {
                        byte[] bytes1 = new byte[splitPiece];
                        System.arraycopy(bytes, i * splitPiece, bytes1, 0, bytes1.length);
                        dcsStream.dataQueue.add(bytes1);
                    }
                } else {
                    dcsStream.dataQueue.add(Arrays.copyOfRange(bytes, 0, bytes.length));
                }
            }
        }

        /**
         * Sends a copy so that progressList can be cleared and reused; with no listener the batch
         * is discarded. An empty list still produces a directive with no offsets.
         */
        private void flushProgress() {
            if (markProgressListener != null) {
                DcsResponseBody markSpeechProgressDirectiveResponseBody = new DcsResponseBody();
                ArrayList<MarkSpeechProgressPayload.Progress> progresses = new ArrayList<>();
                progresses.addAll(progressList);
                progressList.clear();
                markSpeechProgressDirectiveResponseBody.setDirective(createMarkSpeechProgressDirective(markToken, progresses));
                LogUtil.dc(TAG, "add MarkProgressDirective");
                markProgressListener.onMarkProgressDirective(markSpeechProgressDirectiveResponseBody);
            }else{
                progressList.clear();
            }
        }

        @Override
        public void onSynthesizeFinish() {
            LogUtil.ic(TAG, "onSynthesizeFinish-finish count:" + pendingCount);
            // Called once per segment, not once per text.
            if (decodeListener != null) {
                decodeListener.onDecodeFinish();
            }
            pendingCount--;

            // Last segment: mark the stream finished and send the remaining offsets.
            if (pendingCount == 0) {
                if (dcsStream != null) {
                    dcsStream.isFin = true;
                    flushProgress();
                }
            }


            // The next segment's positions start from 0, after the period dropped at the cut.
            lastArrivedPos = droppedAfter.isEmpty() ? 0L : -droppedAfter.remove(0);
        }

        @Override
        public void onTtsError(String errorMsg) {
            LogUtil.ic(TAG, "onTtsError-errorMsg:" + errorMsg);
            // Reports the failure to the statistics component only if one is registered with the
            // Router.
            IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
            if (statistics != null) {
                statistics.reportError(messageId, dialogRequestId, IDCSStatistics.HTTP_STATUS_FAILED, errorMsg, IDCSStatistics.EVENT_FLAG_TTS_FAILURE_105);
            }
            if (decodeListener != null) {
                decodeListener.onDecodeError(errorMsg);
            }

            // A failed segment counts as done, so the stream still closes after the remaining
            // segments finish.
            pendingCount--;

            if (pendingCount == 0) {
                if (dcsStream != null) {
                    dcsStream.isFin = true;
                    flushProgress();
                }
            }

            // Same position reset as after a successful segment, so later offsets stay aligned.
            lastArrivedPos = droppedAfter.isEmpty() ? 0L : -droppedAfter.remove(0);
        }

        /**
         * 合成被停止后的回调
         */
        @Override
        public void onSpeechSynthesizerStop() {
            LogUtil.ic(TAG, "onSpeechSynthesizerStop");
            // After this, any later finish or error drives the count below zero, so isFin and the
            // final flush happen only once.
            pendingCount = 0;
            if (dcsStream != null) {
                dcsStream.isFin = true;
                flushProgress();
            }

            // droppedAfter is not consumed here, so entries for unfinished segments remain in it.
            lastArrivedPos = 0L;
        }
    }

    /**
     * Receives the AudioData wrapping the stream once per tts call, at the first synthesis start.
     */
    public interface AudioDataListener {
        void onAudioData(AudioData audioData);
    }

    public interface IDecodeListener {
        /**
         * 合成成功时回调
         */
        void onDecodeFinish();

        /**
         * 合成出错时回调
         */
        void onDecodeError(String error);
    }


    /**
     * Receives each batch of progress offsets wrapped in a response body.
     */
    public interface MarkProgressDirectiveListener {
        void onMarkProgressDirective(DcsResponseBody directive);
    }
}
