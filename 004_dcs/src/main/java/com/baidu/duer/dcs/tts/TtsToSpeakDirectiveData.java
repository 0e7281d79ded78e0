/*
 * Splits text into pieces of at most 500 characters, hands each one to the speech engine, and
 * turns the engine's callbacks into a single audio stream plus batched MarkSpeechProgress
 * directives. Each tts call builds one TtsSynthesizeListener that is shared by all of its pieces.
 * That listener creates the DcsStream on the first start callback, queues every audio chunk into
 * it, and records a character offset and a millisecond offset for each chunk. Progress entries go
 * out in batches of 30, and once more when the last piece finishes or fails, or when the engine
 * stops; at that point the stream is marked finished.
 */
package com.baidu.duer.dcs.tts;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.duer.dcs.devicemodule.voiceoutput.message.MarkSpeechProgressPayload;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.mediaplayer.DcsStream;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.statistic.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 负责合成语音和生成mark progress指令
 */

public class TtsToSpeakDirectiveData {

    private static final String TAG = "TTSDirectiveData";

    private TtsWrapper tts;


    /**
     * These give the stream format: 16 kHz mono. The 32 bytes per millisecond used for timing
     * equals 16000 samples × 1 channel × 2 bytes / 1000, so these values and that divisor must
     * change together.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;

    public TtsToSpeakDirectiveData(TtsWrapper tts) {
        this.tts = tts;
    }

    /**
     * Null or empty text returns before the engine is touched. updateParams runs once, before any
     * piece is queued, so every piece shares the same parameters. The listener's count starts at
     * the number of pieces, which is how it recognises the last finish.
     */
    public void tts(boolean needStatistics
            , String eventName
            , String messageId
            , String text
            , String speakCid
            , String speakPayloadToken
            , int[] subContentsInCharacters
            , JSONObject ttsParam
            , final AudioDataListener audioDataListener
            , final MarkProgressDirectiveListener markProgressDirectiveListener,
                    IDecodeListener decodeLister) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        LogUtil.ic(TAG, "text length:" + text.length() + " text :" + text);
        // Example: 1200 characters with no '.' or '。' become pieces of 500, 500 and 200, and
        // droppedAfter becomes [0, 0, 0].
        int MAX_LENGTH = 500;
        List<Integer> droppedAfter = new ArrayList<Integer>();
        List<String> splitList = stringSplit(text, MAX_LENGTH, droppedAfter);
        if (splitList == null || splitList.size() == 0) {
            return;
        }
        int size = splitList.size();
        LogUtil.ic(TAG, "splitList-count:" + size);
        TtsSynthesizeListener ttsSynthesizeListener = new TtsSynthesizeListener(needStatistics
                , eventName
                , messageId
                , text
                , speakCid
                , speakPayloadToken
                , subContentsInCharacters
                , size
                , audioDataListener
                , markProgressDirectiveListener
                , decodeLister);
        // Set after construction but before any piece is queued; the finish and error callbacks
        // read it.
        ttsSynthesizeListener.droppedAfter = droppedAfter;
        tts.updateParams(ttsParam);
        for (int i=0; i<size; i++) {
            tts.tts(splitList.get(i), ttsSynthesizeListener);
        }
    }

    /**
     * Text shorter than maxlength comes back whole. Otherwise each piece ends at the last '.' or
     * '。' in positions i+1 to i+maxlength-1, and that mark is dropped. With no mark, the piece is
     * cut hard at maxlength. Example with maxlength 3: "ab.cd" gives ["ab", "cd"]. dropped gets 1
     * per piece whose mark was dropped, else 0.
     */
    private List<String> stringSplit(String string, int maxlength, List<Integer> dropped) {
        List<String> stringList = new ArrayList<String>();
        if (string.length() < maxlength) {
            stringList.add(string);
            return stringList;
        }
        int i = 0;
        for (; i < string.length(); ) {
            int endCurrentCut = i;
            // j starts at i+1, so a mark at the piece's first position can never be a cut point,
            // and each pass moves i forward. When several marks fall inside the window, the last
            // one is used.
            for (int j = i + 1; j < string.length() && j < i + maxlength; j++) {
                if ('.' == string.charAt(j) || '。' == string.charAt(j)) {
                    endCurrentCut = j;
                }
            }
            // Equality here means no mark was found inside the window.
            if (i == endCurrentCut) {
                endCurrentCut = i + maxlength < string.length() ? i + maxlength : string.length();
                stringList.add(string.substring(i, endCurrentCut));
                dropped.add(0);
                i = endCurrentCut;
            } else {
                stringList.add(string.substring(i, endCurrentCut));
                dropped.add(1);
                i = endCurrentCut + 1;
            }
        }
        return stringList;
    }

    public void stop() {
        LogUtil.ic(TAG, "stop");
        tts.stop();
    }

    public void release() {
        stop();
        tts.release();
    }

    /**
     * The header carries no dialog request id; only the token links these progress entries to the
     * Speak payload. rawPayload is filled with the JSON form of the payload before
     * fillJsonObjectDirective runs.
     */
    private Directive createMarkSpeechProgressDirective(String token, List<MarkSpeechProgressPayload.Progress> mProgressList) {
        DialogRequestIdHeader header = new DialogRequestIdHeader("ai.dueros.device_interface.voice_output",
                "MarkSpeechProgress", null);
        MarkSpeechProgressPayload payload = new MarkSpeechProgressPayload();
        payload.token = token;
        payload.progress = mProgressList;
        Directive directive = new Directive();
        directive.header = header;
        directive.payload = payload;
        directive.rawPayload = JSON.toJSON(directive.payload).toString();
        directive.fillJsonObjectDirective();
        return directive;
    }

    /**
     * Receives each batch of progress as a complete response body.
     */
    @KeepClassAll
    public interface MarkProgressDirectiveListener {
        void onMarkProgressDirective(DcsResponseBody responseBody);
    }

    /**
     * One instance serves every piece of one tts call, so its fields hold totals that carry across
     * pieces. Those totals rely on the pieces reporting one after another, in the order they were
     * queued.
     */
    private class TtsSynthesizeListener implements ITts.TtsSynthesizeListener {

        private DcsStream dcsStream;
        /**
         * Only the first start callback of the call creates the progress list and the stream;
         * starts of later pieces reuse both.
         */
        private boolean isFrist = true;
        private long lastProgress;
        private List<Integer> droppedAfter;

        private boolean needStatistics;
        String eventName;
        String messageId;
        private String text;
        private String speekCid;
        private String speakPayloadToken;
        private int[] subContentsInCharacters;
        /**
         * Number of pieces that have not yet finished or failed.
         */
        private int count;
        private AudioData audioData;
        private AudioDataListener audioDataListener;
        private ArrayList<MarkSpeechProgressPayload.Progress> mProgressList;
        private MarkProgressDirectiveListener markProgressDirectiveListener;

        /**
         * Running character and millisecond offsets across the whole text, never reset by this
         * instance.
         */
        private long posInTotal;
        private long timeInTotal;

        private IDecodeListener decodeLister;

        /**
         * Progress entries are held until this many have piled up, then sent as one directive.
         */
        private static final int PROCESS_MAX_SIZE = 30;

        public TtsSynthesizeListener(boolean needStatistics
                , String eventName
                , String messageId
                , String text
                , String speekCid
                , String speakPayloadToken
                , int[] subContentsInCharacters
                , int size
                , AudioDataListener audioDataListener
                , MarkProgressDirectiveListener markProgressDirectiveListener,
                                     IDecodeListener decodeLister) {
            this.needStatistics = needStatistics;

            this.eventName = eventName;
            this.messageId = messageId;
            this.text = text;
            this.speekCid = speekCid;
            this.speakPayloadToken = speakPayloadToken;
            this.subContentsInCharacters = subContentsInCharacters;
            this.count = size;
            this.audioDataListener = audioDataListener;
            this.markProgressDirectiveListener = markProgressDirectiveListener;
            this.decodeLister = decodeLister;
        }

        @Override
        public void onSynthesizeStart() {
            LogUtil.dc(TAG, "onSynthesizeStart");
            if (isFrist) {
                isFrist = false;
                mProgressList = new ArrayList<MarkSpeechProgressPayload.Progress>(PROCESS_MAX_SIZE);
                dcsStream = new DcsStream();
                dcsStream.isFirstAudioStream = needStatistics;
                dcsStream.sampleRate = SAMPLE_RATE;
                dcsStream.channels = CHANNELS;
                dcsStream.enableCharWithTTSSys = true;
                audioData = new AudioData(speekCid, dcsStream);
                if (audioDataListener != null) {
                    LogUtil.dc(TAG, "add audioData");
                    // The stream is handed over before any bytes are queued; later chunks reach
                    // the consumer only through dcsStream.dataQueue.
                    audioDataListener.onAudioData(audioData);
                }
            }
        }


        @Override
        public void onSynthesizeDataArrived(byte[] audioData, int characterPosition) {
            // Positions restart per piece (lastProgress is reset on finish), so adding deltas
            // gives a whole-text position. Example: piece one reports 10 then 25, giving 25. Piece
            // two then reports 8, giving 33, or 34 after a dropped sentence mark, which still counts.
            posInTotal += (characterPosition - lastProgress);
            lastProgress = characterPosition;
            // Integer division truncates per chunk: a 3210-byte chunk adds 100 ms, and its
            // leftover 10 bytes are never counted, so the total can fall slightly behind the
            // audio.
            timeInTotal += audioData.length / 32; //采样率是16K、16bit，故是32字节一毫秒，这个数值是写死的
            MarkSpeechProgressPayload.Progress progress = new MarkSpeechProgressPayload.Progress();
            progress.contentOffsetInCharacters = posInTotal;
            progress.audioOffsetInMilliseconds = timeInTotal;
            LogUtil.dc(TAG, "posInTotal:" + posInTotal);
            LogUtil.dc(TAG, "timeInTotal:" + timeInTotal);
            mProgressList.add(progress);
            // Because the list is emptied after each send, batches hold exactly 30 entries, apart
            // from the flush at the end.
            if (mProgressList.size() >= PROCESS_MAX_SIZE) {
                sendMarkProgressDirective();
            }
            if (dcsStream != null) {
                // 偶数长度的数据拆成两半放入队列
                if (audioData.length % 2 == 0) {
                    // Example: a 6400-byte chunk is queued as two 3200-byte arrays, while a
                    // 6401-byte chunk is queued as a single copy.
                    int byteCount = audioData.length / 2;
                    //根据具体情况而定
                    int splitByteCount = 2;
                    byte[] tempBytes;
                    for (int i = 0; i < splitByteCount; i++) {
                        tempBytes = new byte[byteCount];
                        System.arraycopy(audioData, i * byteCount, tempBytes, 0, tempBytes.length);
                        dcsStream.dataQueue.add(tempBytes);
                    }
                } else {
                    // Copied rather than queued as is, as in the even branch, so the queue never
                    // holds the engine's own array.
                    byte[] tempBytes = Arrays.copyOfRange(audioData, 0, audioData.length);
                    dcsStream.dataQueue.add(tempBytes);
                }

            }
        }

        /**
         * The pending entries are copied and cleared before sending, so entries added during the
         * callback start a new batch. With no listener the entries are just dropped. An empty list
         * is still sent when the final flush finds nothing pending.
         */
        private void sendMarkProgressDirective() {
            if (markProgressDirectiveListener != null) {
                DcsResponseBody responseBody = new DcsResponseBody();
                ArrayList<MarkSpeechProgressPayload.Progress> tempList = new ArrayList<>();
                tempList.addAll(mProgressList);
                mProgressList.clear();
                responseBody.setDirective(createMarkSpeechProgressDirective(speakPayloadToken, tempList));
                LogUtil.dc(TAG, "add MarkProgressDirective");
                markProgressDirectiveListener.onMarkProgressDirective(responseBody);
            } else {
                mProgressList.clear();
            }
        }

        @Override
        public void onSynthesizeFinish() {
            LogUtil.ic(TAG, "onSynthesizeFinish-finish count:" + count);
            if (decodeLister != null) {
                decodeLister.onDecodeFinish();
            }
            // Only the last piece to finish marks the stream done and flushes progress.
            // lastProgress resets because the next piece restarts at 0 (-1 after a dropped mark).
            count--;
            if (count == 0 && dcsStream != null) {
                dcsStream.isFin = true;
                sendMarkProgressDirective();
            }
            lastProgress = droppedAfter.isEmpty() ? 0 : -droppedAfter.remove(0);
        }


        @Override
        public void onTtsError(String error) {
            // Each failing piece is reported to statistics with the call's message id and event
            // name. It then counts down exactly like a finished piece, so a failure on the last
            // piece still closes the stream.
            DCSStatisticsImpl.getInstance().reportError("301",
                    messageId, eventName, "-1", error, 105,
                    4111);
            if (decodeLister != null) {
                decodeLister.onDecodeError(error);
            }
            count--;
            if (count == 0 && dcsStream != null) {
                dcsStream.isFin = true;
                sendMarkProgressDirective();
            }
            lastProgress = droppedAfter.isEmpty() ? 0 : -droppedAfter.remove(0);
        }

        @Override
        public void onSpeechSynthesizerStop() {
            LogUtil.ic(TAG, "onSpeechSynthesizerStop");
            // A stop ends the whole call at once. Setting count to 0 means any later finish or
            // error drives it below zero, and the stream is never flushed a second time.
            count = 0;
            if (dcsStream != null) {
                dcsStream.isFin = true;
                sendMarkProgressDirective();
            }
            // Resets to 0 without taking an entry from droppedAfter.
            lastProgress = 0;
        }

    }



    /**
     * Receives this call's single AudioData once, on the first synthesis start.
     */
    @KeepClassAll
    public interface AudioDataListener {
        void onAudioData(AudioData audioData);
    }



    /**
     * Told about every piece's finish or error, before the pending-piece count is lowered.
     */
    @KeepClassAll
    public interface IDecodeListener {

        public void onDecodeFinish();

        public void onDecodeError(String error);
    }
}
