/*
 * Turns a text into speech through the TtsImpl engine and feeds the audio to a player and to
 * progress reporting. tts() cuts the text into chunks of at most 500 characters, preferring a cut
 * at a '.' or '。', applies optional engine settings, then submits every chunk with one shared
 * TtsSynthesizeListener. That listener builds a single DcsStream on the first audio callback and
 * hands it out as AudioData. It queues each audio block into that stream and keeps character and
 * time offsets as running totals across chunks. Totals go out in MarkSpeechProgress directives of
 * up to 30 entries; when the last chunk finishes or fails, the stream is marked finished and the
 * rest of the batch is sent.
 */
package com.baidu.duer.dcs.tts;

import android.text.TextUtils;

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
    private static final String TAG = "TtsToSpeekDirectiveData";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;

    private TtsImpl mTtsImpl;

    public void tts(boolean isError, String eventName, String messageId, String text, String cid,
                    String token, int[] aryOffsets, JSONObject ttsParamJson,
                    final AudioDataListener audioDataListener,
                    final MarkProgressDirectiveListener markProgressDirectiveListener,
                    final IDecodeListener decodeListener) {
        // TextUtils.isEmpty is true for null and for "", so such a text returns with no AudioData,
        // finish or error callback at all.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        LogUtil.ic(TAG, "text length:" + text.length() + " text :" + text);
        //对text生成多个list,每个list长度不超过500字符
        List<Integer> droppedAfter = new ArrayList<>();
        List<String> strs = stringSplit(text, 500, droppedAfter);
        if (strs == null || strs.size() == 0) {
            return;
        }
        final int count = strs.size();
        LogUtil.ic(TAG, "tts() count:" + count);
        // One listener serves all chunks: count lets it tell when the last chunk has ended, and
        // its offsets keep growing across chunks instead of restarting at each one.
        TtsSynthesizeListener ttsSynthesizeListener = new TtsSynthesizeListener(isError, eventName, messageId, text, cid, token, aryOffsets,
                count, audioDataListener,
                markProgressDirectiveListener, decodeListener);
        ttsSynthesizeListener.droppedAfter = droppedAfter;
        // Settings are applied to this engine before any chunk is submitted, so every chunk of
        // this text uses them; setTtsParam needs mTtsImpl to be set here first.
        mTtsImpl = TtsImpl.getInstance();
        //设置参数
        if (ttsParamJson != null) {
            setTtsParam(ttsParamJson);
        }
        //合成发生
        for (int i = 0; i < count; i++) {
            String str = strs.get(i);
            mTtsImpl.tts(str, ttsSynthesizeListener);
            LogUtil.ic(TAG, "tts() i:" + i);
        }
    }

    /**
     * Copies each setting present in the JSON to the engine. Integer keys use -1 as the absent
     * marker, so a key set to -1 is treated as missing; string keys are skipped when missing or
     * empty, since optString then gives "". For example {"speed":5,"pid":""} changes only the
     * speed.
     */
    private void setTtsParam(JSONObject jsonObject) {
        if (mTtsImpl != null && jsonObject != null) {
            int volume = jsonObject.optInt("volume", -1);
            if (volume != -1) {
                mTtsImpl.setVolume(volume);
            }
            int speed = jsonObject.optInt("speed", -1);
            if (speed != -1) {
                mTtsImpl.setSpeed(speed);
            }
            int pitch = jsonObject.optInt("pitch", -1);
            if (pitch != -1) {
                mTtsImpl.setPitch(pitch);
            }
            String pid = jsonObject.optString("pid");
            if (!TextUtils.isEmpty(pid)) {
                mTtsImpl.setPid(pid);
            }
            String key = jsonObject.optString("key");
            if (!TextUtils.isEmpty(key)) {
                mTtsImpl.setKey(key);
            }
            int speaker = jsonObject.optInt("speaker", -1);
            if (speaker != -1) {
                mTtsImpl.setSpeaker(speaker);
            }
            int aue = jsonObject.optInt("aue", -1);
            if (aue != -1) {
                mTtsImpl.setAue(aue);
            }
            int rate = jsonObject.optInt("rate", -1);
            if (rate != -1) {
                mTtsImpl.setRate(rate);
            }
            int xml = jsonObject.optInt("xml", -1);
            if (xml != -1) {
                mTtsImpl.setXml(xml);
            }
        }
    }

    /**
     * 按照长度length进行分割字符串，分割原则，在‘。’符号或‘.’符号进行切分，尽量保证切出来的字符串小于length长度
     */
    private List<String> stringSplit(String currentInput, int length, List<Integer> dropped) {
        List<String> lists = new ArrayList<>();

        int startCurrentCut = 0;

        // Example with length 500: "ab.cd" gives "ab" and "cd", and the '.' lands in neither
        // chunk; dropped gets 1 for such a cut, else 0. With no delimiter, 1200 characters give
        // 500, 500 and 200.
        while (startCurrentCut < currentInput.length()) {
            // Each pass looks for the last '.' or '。' strictly after the chunk start and before
            // start + length, so a delimiter at the chunk's own first position is never a cut
            // point. For "a.b.c" the cut lands on the second '.', giving "a.b" and then "c".
            int endCurrentCut = startCurrentCut;
            int currentStart = startCurrentCut + 1;
            while (currentStart < currentInput.length()) {
                // The scan ends at start + length; a delimiter at or beyond that point is left for
                // a later chunk.
                if (currentStart < startCurrentCut + length) {
                    if ('.' == currentInput.charAt(currentStart) || '。' == currentInput.charAt(currentStart)) {
                        endCurrentCut = currentStart;
                    }
                } else {
                    break;
                }
                currentStart++;
            }

            // An unchanged endCurrentCut means no delimiter was found, so a hard cut of length
            // characters is taken, or the remainder when fewer are left, and no character is
            // skipped.
            if (startCurrentCut == endCurrentCut) {
                endCurrentCut = startCurrentCut + length < currentInput.length() ? startCurrentCut + length : currentInput.length();
                lists.add(currentInput.substring(startCurrentCut, endCurrentCut));
                dropped.add(0);
                startCurrentCut = endCurrentCut;
            } else {
                lists.add(currentInput.substring(startCurrentCut, endCurrentCut));
                dropped.add(1);
                // The next chunk starts past the delimiter, which is why that character belongs to
                // neither chunk.
                startCurrentCut = endCurrentCut + 1;
            }
        }
        return lists;
    }


    public interface MarkProgressDirectiveListener {
        void onMarkProgressDirective(DcsResponseBody responseBody);
    }

    public interface IDecodeListener {
        void onDecodeFinish();

        void onDecodeError(String msg);
    }

    public interface AudioDataListener {
        void onAudioData(AudioData audioData);
    }

    private class TtsSynthesizeListener implements ITts.TtsSynthesizeListener {
        boolean isError;
        String eventName;
        String messageId;
        private String speekCid;
        private String speakPayloadToken;
        private int[] subContentsInCharacters;
        private int count;
        private String text;
        private IDecodeListener decodeLister;
        private AudioData audioData;
        private DcsStream dcsStream;
        /**
         * Cleared by the first audio callback; the stream, the AudioData and the progress list
         * exist only after it, so they stay null if no audio ever arrives.
         */
        private boolean isFrist = true;
        private long lastProgress = 0;
        private List<Integer> droppedAfter;
        /**
         * Character offset reported in progress entries, summed over all chunks.
         */
        private long posInTotal = 0;
        /**
         * Audio offset in milliseconds, summed over all chunks.
         */
        private long timeInTotal = 0;
        private ArrayList<MarkSpeechProgressPayload.Progress> progressList;
        private AudioDataListener audioDataListener;
        private MarkProgressDirectiveListener markProgressDirectiveListener;
        /**
         * Size at which a batch of progress entries is sent.
         */
        private static final int PROCESS_MAX_SIZE = 30;

        public TtsSynthesizeListener(boolean isError, String eventName, String messageId, String text, String speekCid,
                                     String token, int[] aryOffsets, int count,
                                     AudioDataListener audioDataListener,
                                     MarkProgressDirectiveListener markProgressDirectiveListener,
                                     IDecodeListener decodeListener) {
            this.isError = isError;
            this.eventName = eventName;
            this.messageId = messageId;
            this.text = text;
            this.speekCid = speekCid;
            this.speakPayloadToken = token;
            this.subContentsInCharacters = aryOffsets;
            this.count = count;
            this.audioDataListener = audioDataListener;
            this.markProgressDirectiveListener = markProgressDirectiveListener;
            this.decodeLister = decodeListener;
        }

        @Override
        public void onSynthesizeDataArrived(byte[] data, int progress) {
            if (isFrist) {
                isFrist = false;

                progressList = new ArrayList<>(PROCESS_MAX_SIZE);

                //设置dcsStream
                dcsStream = new DcsStream();
                dcsStream.isFirstAudioStream = isError;
                dcsStream.sampleRate = SAMPLE_RATE;
                dcsStream.channels = CHANNELS;
                dcsStream.enableCharWithTTSSys = true;
                audioData = new AudioData(speekCid, dcsStream);
                if (audioDataListener != null) {
                    LogUtil.dc(TAG, "add audioData");
                    // The listener gets the AudioData once, on the first block, before that block
                    // is queued into the stream.
                    audioDataListener.onAudioData(audioData);
                }

                StatisticsHelper.getInstance().setVoiceObjectTtsDataT();

            }
            LogUtil.dc(TAG, "progress:" + progress);
            // progress restarts for each chunk because lastProgress is reset to 0 when a chunk
            // ends (-1 after a dropped delimiter, so it still counts), so only the increase is
            // added. Example: 10, 20 in chunk one and 5 in chunk two give totals 10, 20, 25, or 26.
            posInTotal += (progress - lastProgress);
            lastProgress = progress;
            // Counts 32 bytes as one millisecond with integer division, so 3200 bytes add 100 ms
            // and a 20-byte block adds nothing.
            timeInTotal = timeInTotal + (long) (data.length / 32);
            //创建payload
            MarkSpeechProgressPayload.Progress p = new MarkSpeechProgressPayload.Progress();
            p.contentOffsetInCharacters = posInTotal;
            p.audioOffsetInMilliseconds = timeInTotal;
            LogUtil.dc(TAG, "posInTotal:" + posInTotal);
            LogUtil.dc(TAG, "timeInTotal:" + timeInTotal);
            progressList.add(p);
            // Reaching 30 entries sends and clears the batch, so a long text yields several
            // directives; a smaller remainder waits until the last chunk ends.
            if (progressList.size() >= PROCESS_MAX_SIZE) {
                sendMarkProgressDirective();
            }

            //偶数长度的数据分成两半加入队列
            if (dcsStream != null) {
                int length = data.length;
                // An even-length block goes in as two equal halves in order, e.g. 640 bytes become
                // two 320-byte arrays; an odd-length block is queued whole as a copy.
                if (length % 2 == 0) {
                    int subStrLen = length / 2;
                    byte[] audioSubData;
                    int copyLen;
                    for (int index = 0; index < 2; ++index) {
                        copyLen = (index) * subStrLen;
                        audioSubData = new byte[subStrLen];
                        System.arraycopy(data, copyLen, audioSubData, 0, audioSubData.length);
                        dcsStream.dataQueue.add(audioSubData);
                    }
                } else {
                    dcsStream.dataQueue.add(Arrays.copyOfRange(data, 0, data.length));
                }
            }
        }

        /**
         * Sends the gathered entries as one directive carrying the speak token. The entries are
         * copied to a new list before clearing, so the directive keeps them while progressList
         * refills; with no listener the entries are dropped.
         */
        private void sendMarkProgressDirective() {
            if (markProgressDirectiveListener != null) {
                DcsResponseBody dcsResponseBody = new DcsResponseBody();
                ArrayList<MarkSpeechProgressPayload.Progress> progressBatch = new ArrayList<>();
                progressBatch.addAll(progressList);
                progressList.clear();
                dcsResponseBody.setDirective(createMarkSpeechProgressDirective(speakPayloadToken, progressBatch));
                LogUtil.dc(TAG, "add MarkProgressDirective");
                markProgressDirectiveListener.onMarkProgressDirective(dcsResponseBody);
            } else {
                progressList.clear();
            }
        }

        @Override
        public void onSynthesizeFinish() {
            LogUtil.ic(TAG, "onSynthesizeFinish() finish count:" + count);
            // The decode listener hears of every finished chunk, not only the last one.
            if (decodeLister != null) {
                decodeLister.onDecodeFinish();
            }
            count--;
            // Only the end of the last chunk marks the stream finished and flushes progress.
            // dcsStream is null when no chunk produced audio; the check then also keeps the flush
            // away from progressList, which is created together with the stream.
            if (count == 0) {
                if (dcsStream != null) {
                    dcsStream.isFin = true;
                    sendMarkProgressDirective();
                }
            }
            // Every chunk end, finished or failed, consumes exactly one droppedAfter entry.
            lastProgress = droppedAfter.isEmpty() ? 0 : -droppedAfter.remove(0);
        }

        @Override
        public void onTtsError(String s) {
            LogUtil.ic(TAG, "onTtsError() errorMsg:" + s);
            // The error goes to the statistics component when one is registered; the failed chunk
            // is then counted like a finished one, so the stream still gets closed after the last
            // chunk.
            IDCSStatistics stat = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
            if (stat != null) {
                stat.reportError(messageId, eventName, -1, s, 105);
            }
            if (decodeLister != null) {
                decodeLister.onDecodeError(s);
            }
            count--;
            if (count == 0) {
                if (dcsStream != null) {
                    dcsStream.isFin = true;
                    sendMarkProgressDirective();
                }
            }
            lastProgress = droppedAfter.isEmpty() ? 0 : -droppedAfter.remove(0);
        }
    }

    public void stop() {
        // Does nothing before the first tts() call, since mTtsImpl is set only there.
        if (mTtsImpl != null) {
            LogUtil.ic(TAG, "stop()");
            mTtsImpl.stop();
        }
    }

    public void release() {
        // Stops synthesis before releasing the engine; like stop(), it does nothing if tts() was
        // never called.
        if (mTtsImpl != null) {
            stop();
            mTtsImpl.release();
        }
    }

    /**
     * 创建MarkProgressDirective回复连接云端数据
     *
     * @param progressList 每个百度语音返回的数据分批次发送的数据
     * @return Directive
     */
    public Directive createMarkSpeechProgressDirective(String speakPayloadToken,
                                                       List<MarkSpeechProgressPayload.Progress> progressList) {
        // Builds a MarkSpeechProgress directive in the voice_output namespace; the payload holds
        // the token and refers to the given list itself, which is why sendMarkProgressDirective
        // passes a fresh copy.
        DialogRequestIdHeader dialogRequestIdHeader = new DialogRequestIdHeader(
                "ai.dueros.device_interface.voice_output", ApiConstants.Directives.MarkSpeechProgress.NAME, null);
        MarkSpeechProgressPayload markSpeechProgressPayload = new MarkSpeechProgressPayload();
        markSpeechProgressPayload.token = speakPayloadToken;
        markSpeechProgressPayload.progress = progressList;
        Directive directive = new Directive();
        directive.header = dialogRequestIdHeader;
        directive.payload = markSpeechProgressPayload;
        return directive;
    }
}
