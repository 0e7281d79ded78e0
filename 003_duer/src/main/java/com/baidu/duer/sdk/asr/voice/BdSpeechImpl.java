/*
 * Bridges the Baidu speech SDK's event callbacks to the app's IVoiceEventListener, turning each
 * SDK event string into a VoiceResult with a VoiceState. startRecognition lazily registers one
 * WebViewAsrEventManagerListener with BdSpeechRecognitionManager, stores the caller's listener and
 * starts recognition in a speak mode chosen from the VoiceParam. While a session runs, the inner
 * listener accumulates recognized text and "dumi" payload chunks in shared buffers that asr.begin
 * resets, and asr.finish reads them to build the final or error result. stop, cancel and finish
 * calls go to the audio and recognition managers, and destory unregisters the listener so the next
 * start registers a new one.
 */
package com.baidu.duer.sdk.asr.voice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.duer.dcs.util.LogUtil;
import com.baidu.speech.EventListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 说明：百度语音识别接口
 */

public class BdSpeechImpl implements BdSpeechInterface {
    private static final String TAG = "BdSpeechImpl";
    private static final String TAG_TIME = "VoiceImpl2";
    private static final String TAG_PCM = "Pcm";

    /**
     * Counts the dumi payload chunks received in the current session for the timing log;
     * startRecognition resets it to 0 and each chunk with a non-empty payload increments it.
     */
    private int isLogDumiTimeIndex = 0;

    /**
     * Parameters of the most recent startRecognition call, never null; asr.finish reads its
     * network mode, while other event handling asks BdSpeechRecognitionManager for its current
     * parameters instead.
     */
    private VoiceParam curVoiceParam = new VoiceParam();

    /**
     * Callback for the current session; every event handler checks it for null, so after destory
     * the SDK events are still parsed but nothing is forwarded.
     */
    private IVoiceEventListener eventStartListener;

    /**
     * The context is ignored here; each call receives its own context instead.
     */
    public BdSpeechImpl(Context context) {

    }

    @Override
    public void startRecognition(final Context context, VoiceParam param, final IVoiceEventListener iVoiceEventListener) {

        //1 启动识别
        try {
            // A null parameter falls back to a default VoiceParam, so later reads of the voice
            // mode and keyword never see null.
            if (param == null) {
                param = new VoiceParam();
            }

            curVoiceParam = param;

            LogUtil.i(TAG_TIME, "startRecognition-1" + ":" + System.currentTimeMillis());

            isLogDumiTimeIndex = 0;


            // The SDK listener is registered only once per instance; repeated starts reuse it
            // until destory sets it back to null.
            if (mEventManagerListener == null) {
                mEventManagerListener = new WebViewAsrEventManagerListener();
                //1.1 注册识别监听器
                BdSpeechRecognitionManager.getInstance().registerEventManagerListener(context, mEventManagerListener);
            }
            //2 启动语音识别
            String speakMode = "touch";

            // Maps the voice mode to the SDK speak mode: TOUCH gives "touch", AUTO_REC gives
            // "model-vad", and any other or null mode keeps the default "touch".
            if (null != param.getVoiceMode()) {
                switch (param.getVoiceMode()) {
                    case TOUCH: {
                        // 点击说话模式
                        speakMode = "touch";
                        break;
                    }
                    case AUTO_REC: {
                        //免唤醒
                        speakMode = "model-vad";
                        break;
                    }

                    default:
                        break;
                }
            }

            LogUtil.i(TAG_TIME, "startRecognition-2" + ":" + System.currentTimeMillis());

            // The callback is stored before recognition starts so that events caused by this start
            // are delivered to the new caller rather than the previous one.
            eventStartListener = iVoiceEventListener;
            BdSpeechRecognitionManager.getInstance().startVoiceReco(context, speakMode, param.getKeyworld(), param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the buffered audio stream and then signals the end of touch speech; the finish signal
     * is sent even if clearing the stream throws, because it sits outside the try block.
     */
    public void stopRecognition(Context context) {

        try {
            Log.i(TAG, "voice asr stop");
            BdSpeechAudioManager.getInstance().clearStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BdSpeechRecognitionManager.getInstance().speakTouchFinish();
    }

    /**
     * Same order as stopRecognition, but ends the session with cancelVoiceReco instead of
     * speakTouchFinish.
     */
    @Override
    public void cancelRecognition(Context context) {
        try {
            Log.i(TAG, "voice asr cancel");
            BdSpeechAudioManager.getInstance().clearStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BdSpeechRecognitionManager.getInstance().cancelVoiceReco();
    }

    /**
     * Unlike stopRecognition, this only signals the end of speech and leaves the audio stream as
     * it is.
     */
    @Override
    public void recognitionFinish(Context context) {
        LogUtil.i(TAG, "recognitionFinish");

        BdSpeechRecognitionManager.getInstance().speakTouchFinish();
    }

    @Override
    public void uninstallLoadOffline(NETWORKMODE networkmode) {
        LogUtil.i(TAG, "uninstallLoadOffline：voiceimpl");
        BdSpeechRecognitionManager.getInstance().uninstallLoadOffline(networkmode);
    }

    /**
     * Collects Latin-1 decoded dumi chunks until a 12-byte terminator packet arrives and the whole
     * message is parsed.
     */
    private StringBuffer partialDuerResultBuffer = new StringBuffer();
    /**
     * Collects the best_result text of every final_result partial in the session; asr.finish uses
     * it as the spoken text, so several final results are concatenated.
     */
    private StringBuffer partialVoiceResultBuffer = new StringBuffer();

    /**
     * Holds the parsed dumi messages by index plus the confirm indices for one session; it is
     * created or cleared on asr.begin.
     */
    private DuerResult duerResult;

    /**
     * After this call the instance can still start again, because startRecognition sees the null
     * listener and registers a new one.
     */
    public void destory() {
        BdSpeechRecognitionManager.getInstance().destoryEventManager(mEventManagerListener);
        mEventManagerListener = null;
        eventStartListener = null;
    }

    /**
     * Each event is tested against its own if, except that asr.exit is only checked when the event
     * is not asr.finish; a fresh VoiceResult is built per call.
     */
    public class WebViewAsrEventManagerListener implements EventListener {

        @Override
        public void onEvent(String event, String params, byte[] data, int offset, int length) {
            VoiceResult voiceResult = new VoiceResult();
            LogUtil.i(TAG, "event ：" + event);
            LogUtil.i(TAG, "params ：" + params);

            // Lifecycle events asr.ready, asr.begin, asr.end and asr.exit forward only a status,
            // with error 0, empty text and id, and volume 0.
            if ("asr.ready".equals(event)) {
                LogUtil.i(TAG, "start " + System.currentTimeMillis());
                //初始化引擎
                LogUtil.i(TAG_TIME, "ASR_READY:" + System.currentTimeMillis());
                if(null!=eventStartListener) {
                    // 1.asr.ready
                    voiceResult.setErrorCode(0);
                    voiceResult.setSpeakText("");
                    voiceResult.setSpeechId("");
                    voiceResult.setStatus(VoiceState.READY);
                    voiceResult.setVolume(0);
                    eventStartListener.onVoiceEvent(voiceResult);
                }
            }
            // Starts a new session: both buffers and the DuerResult are emptied here so that text
            // and dumi data from an earlier utterance never leak into this one.
            if ("asr.begin".equals(event)) {
                LogUtil.i(TAG_TIME, "ASR_BEGIN:" + System.currentTimeMillis());
                if (partialDuerResultBuffer == null) {
                    partialDuerResultBuffer = new StringBuffer();
                } else {
                    partialDuerResultBuffer.delete(0, partialDuerResultBuffer.length());
                }
                if (partialVoiceResultBuffer == null) {
                    partialVoiceResultBuffer = new StringBuffer();
                } else {
                    partialVoiceResultBuffer.delete(0, partialVoiceResultBuffer.length());
                }
                if (duerResult == null) {
                    duerResult = new DuerResult();
                } else {
                    duerResult.clearData();
                }
                LogUtil.i(TAG, "speaking");

                if(null!=eventStartListener) {
                    // 2.asr.begin
                    voiceResult.setErrorCode(0);
                    voiceResult.setSpeakText("");
                    voiceResult.setSpeechId("");
                    voiceResult.setStatus(VoiceState.BEGIN);
                    voiceResult.setVolume(0);
                    eventStartListener.onVoiceEvent(voiceResult);
                }
            }
            if ("asr.end".equals(event)) {
                LogUtil.i(TAG_TIME, "ASR_END:" + System.currentTimeMillis());
                LogUtil.i(TAG, "recognition");
                if (null != eventStartListener) {
                    // 3.asr.end
                    voiceResult.setErrorCode(0);
                    voiceResult.setSpeakText("");
                    voiceResult.setSpeechId("");
                    voiceResult.setStatus(VoiceState.REC_END);
                    voiceResult.setVolume(0);
                    eventStartListener.onVoiceEvent(voiceResult);
                }
            }
            // Reads "volume-percent" from the params JSON; for params {"volume-percent":42} the
            // callback gets volume 42, and unparsable params still forward a VOLUME event with
            // volume 0.
            if ("asr.volume".equals(event)) {
                // 4.asr.volume
                int volumePercent = 0;
                try {
                    JSONObject volumeJson = new JSONObject(params);
                    volumePercent = volumeJson.optInt("volume-percent");
                    LogUtil.i(TAG_TIME, "ASR_VOLUME:" + volumePercent + " " + System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != eventStartListener) {
                    voiceResult.setErrorCode(0);
                    voiceResult.setSpeakText("");
                    voiceResult.setSpeechId("");
                    voiceResult.setStatus(VoiceState.VOLUME);
                    voiceResult.setVolume(volumePercent);
                    eventStartListener.onVoiceEvent(voiceResult);
                }

            }
            // Partial results come in three kinds chosen by result_type: "third_result" with
            // binary data carries dumi packets, "final_result" carries final text, and anything
            // else, including a third_result without data, is treated as intermediate recognition
            // text.
            if ("asr.partial".equals(event)) {
                LogUtil.i(TAG, "partial:" + params+" data:"+data);
                // 5.asr.partial
                JSONObject partialJson = null;
                try {
                    partialJson = new JSONObject(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Binary packets have a 12-byte header, a 4-byte value at offset 0 and an 8-byte
                // type tag at offset 4, followed by the payload; a packet shorter than 12 bytes
                // makes the copy throw and is dropped by the outer catch.
                if (data!=null&&partialJson != null && partialJson.optString("result_type") != null && partialJson.optString("result_type").equals("third_result")) {
                    // 日志交互结果
                    try {
                        // This header value only appears in the debug log lines below and does not
                        // steer any branch.
                        int i_dataLength = (data[0] & 0xff) | (data[1] << 8) &0xff00 | (data[2] << (8 * 3)) >>> 8 | (data[3] << (8 * 3));
                        byte[] byte_dataType = new byte[8];
                        System.arraycopy(data, 4, byte_dataType, 0, 8);

                        String dataType = new String(byte_dataType);
                        if(LogUtil.getDEBUG()){
                            LogUtil.i(TAG, "datalength:" + i_dataLength + " " + dataType+" all data len:"+data.length);
                            byte[] byte_dataShow = new byte[12];
                            System.arraycopy(data, 0, byte_dataShow, 0,12);
                            LogUtil.logByte(TAG, byte_dataShow);
                        }

                        // A dumi packet with a payload is one chunk of a larger message: a
                        // 112-byte packet adds its 100 payload bytes to the buffer, decoded as
                        // ISO-8859-1 so that each byte maps to exactly one char.
                        if (dataType != null && dataType.contains("dumi") && data.length > 12) {
                            LogUtil.i(TAG_TIME, "ASR_DUMI_RESULT"+(isLogDumiTimeIndex++)+": " + System.currentTimeMillis());

                            byte[] byte_data = new byte[data.length - 12];
                            System.arraycopy(data, 12, byte_data, 0, byte_data.length);
                            String dumidata = new String(byte_data, "ISO-8859-1");
                            if (!TextUtils.isEmpty(dumidata)) {
                                partialDuerResultBuffer.append(dumidata);
                            }
                            LogUtil.i(TAG, "data:" + i_dataLength + " " + dataType + " " + partialDuerResultBuffer);
                        } else if (dataType != null && dataType.contains("dumi") && data.length == 12) {
                            try {
                                // Re-encoding the buffer as ISO-8859-1 gives back the original
                                // bytes, which are then decoded with the platform default charset,
                                // so multi-byte characters split across chunks join up again.
                                String dumiMsg = new String(partialDuerResultBuffer.toString().getBytes("ISO-8859-1"));
                                JSONObject dumiJsonObject = new JSONObject(dumiMsg);
                                // Messages without an "idx" are stored under -1, so several of
                                // them share that key in DuerResult.
                                Integer duerMsgIdx = -1;
                                if (dumiJsonObject.has("idx")) {
                                    duerMsgIdx = dumiJsonObject.optInt("idx");
                                }
                                duerResult.addDuerResult(duerMsgIdx, dumiMsg);
                                // When a message has "confirm_idx", the current "idx" is stored
                                // next to it; when the message has no "idx", optInt returns 0
                                // here, not -1.
                                if (dumiJsonObject.has("confirm_idx")) {
                                    duerResult.setComfirmIdx(dumiJsonObject.optInt("confirm_idx"));
                                    duerResult.setCofirmCurIdx(dumiJsonObject.optInt("idx"));
                                }
                                // The buffer is cleared once the message is handled, so the
                                // next message starts empty.
                                partialDuerResultBuffer.delete(0, partialDuerResultBuffer.length());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The buffer is also cleared on a parse failure so that a bad
                                // message does not corrupt the next one.
                                partialDuerResultBuffer.delete(0, partialDuerResultBuffer.length());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (partialJson != null && partialJson.optString("result_type") != null && partialJson.optString("result_type").equals("final_result")) {
                    if (null != eventStartListener) {
                        String voiceResultStr = "";
                        try {
                            voiceResultStr = partialJson.optString("best_result");
                            LogUtil.i(TAG_TIME, "ASR_FINAL_RESULT: "+System.currentTimeMillis());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String voiceSn = "";
                        try {
                            VoiceParam voiceParam = BdSpeechRecognitionManager.getInstance().getCurrentVoiceParam();
                            if (voiceParam.getVoiceResultMode() == VOICERESULTMODE.VOICE_ONLY) {
                                voiceSn = partialJson.optJSONObject("origin_result").optString("sn");
                            } else if (voiceParam.getVoiceResultMode() == VOICERESULTMODE.VOICE_INPUT) {
                                voiceSn = partialJson.optJSONObject("original_result").optString("sn");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        partialVoiceResultBuffer.append(voiceResultStr);
                        LogUtil.i(TAG_TIME, "ASR_FINISH_RESULTQUERY: "+voiceResultStr+" "+System.currentTimeMillis());

                        // 7.asr.partial
                        voiceResult.setErrorCode(0);
                        voiceResult.setSpeakText(voiceResultStr);
                        voiceResult.setSpeechId(voiceSn);
                        voiceResult.setStatus(VoiceState.PARTIAL);
                        // Only final partials carry the raw SDK params JSON, so the receiver can
                        // read fields this class does not extract.
                        voiceResult.setSpeechRawJson(params);
                        voiceResult.setVolume(0);

                        eventStartListener.onVoiceEvent(voiceResult);
                    }
                } else {
                    if (null != eventStartListener) {
                        String resultRecognition = "";
                        try {
                            // Intermediate text is the first entry of "results_recognition" in
                            // VOICE_ONLY mode or "best_result" in VOICE_INPUT mode; if params
                            // failed to parse, the null JSON throws, the catch runs, and an empty
                            // PARTIAL is still forwarded.
                            VoiceParam voiceParam = BdSpeechRecognitionManager.getInstance().getCurrentVoiceParam();
                            if (voiceParam.getVoiceResultMode() == VOICERESULTMODE.VOICE_ONLY) {
                                JSONArray jsonArray = partialJson.optJSONArray("results_recognition");
                                resultRecognition = jsonArray != null && jsonArray.length() >= 1 ? jsonArray.optString(0) : "";
                            } else if (voiceParam.getVoiceResultMode() == VOICERESULTMODE.VOICE_INPUT) {
                                resultRecognition = partialJson.optString("best_result");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String voiceSn = "";
                        try {
                            //离线和中间结果的sn不一样
                            try {
                                VoiceParam voiceParam = BdSpeechRecognitionManager.getInstance().getCurrentVoiceParam();
                                if (voiceParam.getVoiceResultMode() == VOICERESULTMODE.VOICE_ONLY) {
                                    // In VOICE_ONLY mode the intermediate serial number sits one
                                    // level deeper, under origin_result.result, than for a final
                                    // result.
                                    voiceSn = partialJson.optJSONObject("origin_result").optJSONObject("result").optString("sn");
                                } else if (voiceParam.getVoiceResultMode() == VOICERESULTMODE.VOICE_INPUT) {
                                    voiceSn = partialJson.optJSONObject("original_result").optString("sn");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 6.asr.partial
                        voiceResult.setErrorCode(0);
                        voiceResult.setSpeakText(resultRecognition);
                        voiceResult.setSpeechId(voiceSn);
                        voiceResult.setStatus(VoiceState.PARTIAL);
                        voiceResult.setVolume(0);
                        eventStartListener.onVoiceEvent(voiceResult);
                    }
                }
            }

            if ("asr.finish".equals(event)) {
                LogUtil.i(TAG, "finished：" + params);
                LogUtil.i(TAG_TIME, "ASR_FINISH:" + System.currentTimeMillis());
                // Defaults are success with empty texts, so params that fail to parse as JSON are
                // handled as a successful finish.
                JSONObject asrFinishObject = null;
                //识别结束：成功or 失败
                int errorCode = 0;
                int subErrorCode = 0;
                String errorDes = "";
                String voiceSn = "";
                try {
                    asrFinishObject = new JSONObject(params);
                    errorCode = asrFinishObject.optInt("error", 0);
                    subErrorCode = asrFinishObject.optInt("sub_error", 0);
                    errorDes = asrFinishObject.optString("desc");

                    VoiceParam voiceParam = BdSpeechRecognitionManager.getInstance().getCurrentVoiceParam();
                    // Online sessions read the serial number from origin_result.result.sn in
                    // either result mode, offline sessions from origin_result.sn; any other
                    // network mode leaves it empty.
                    if (voiceParam.getNetworkMode() == NETWORKMODE.NETWORKMODE_ONLINE) {
                        if (voiceParam.getVoiceResultMode() == VOICERESULTMODE.VOICE_ONLY) {
                            voiceSn = asrFinishObject.optJSONObject("origin_result").optJSONObject("result").optString("sn");
                        } else if (voiceParam.getVoiceResultMode() == VOICERESULTMODE.VOICE_INPUT) {
                            voiceSn = asrFinishObject.optJSONObject("origin_result").optJSONObject("result").optString("sn");
                        }
                    } else if (voiceParam.getNetworkMode() == NETWORKMODE.NETWORKMODE_OFFLINE) {
                        voiceSn = asrFinishObject.optJSONObject("origin_result").optString("sn");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (errorCode == 0) {
                    //识别成功

                    try {
                        // If no final_result partial supplied text during the session, the first
                        // entry of "results_recognition" in the finish params becomes the spoken
                        // text.
                        if (partialVoiceResultBuffer != null && partialVoiceResultBuffer.length() == 0) {
                            partialVoiceResultBuffer.append(asrFinishObject.getJSONArray("results_recognition").getString(0));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (null != eventStartListener) {

                        long timgT1 = System.currentTimeMillis();

                        //本次语音识别sn
                        duerResult.setVoiceSn(voiceSn);

                        //取最后一条selectmsg作为logid和session_id
                        String duerConfirmMsgStr = duerResult.getConfirmMsg();
                        try {
                            if (!TextUtils.isEmpty(duerConfirmMsgStr)) {
                                JSONObject selectMsgJson = new JSONObject(duerConfirmMsgStr);
                                duerResult.setConfirmLogId(selectMsgJson.optString("logid"));
                                duerResult.setConfirmSessionId(selectMsgJson.optString("session_id"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (curVoiceParam.getNetworkMode() == NETWORKMODE.NETWORKMODE_OFFLINE) {
                            String voiceTextResult = partialVoiceResultBuffer.toString();
                            voiceResult.setSpeakText(voiceTextResult);
                        } else {
                            voiceResult.setSpeakText(partialVoiceResultBuffer.toString());
                        }

                        LogUtil.i(TAG, "语音解析结果为 \nvoice:" + voiceResult.getSpeakText());

                        try {
                            JSONObject dumiResultJson = new JSONObject();

                            if (!TextUtils.isEmpty(duerConfirmMsgStr)) {
                                dumiResultJson = new JSONObject(duerConfirmMsgStr);
                            }
                            LogUtil.i(TAG_TIME, "ASR_DUMI_LOGID: "+dumiResultJson.optString("logid")+" "+System.currentTimeMillis());
                            LogUtil.i(TAG_TIME, "ASR_VOICE_SN: "+voiceSn+" "+System.currentTimeMillis());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The difference between these two timestamps is only written to the
                        // timing log.
                        long timeT2 = System.currentTimeMillis();
                        LogUtil.i(TAG_TIME, "countidtime: " + (timeT2 - timgT1));

                        // 8.asr.finish
                        voiceResult.setSpeechId(voiceSn);
                        voiceResult.setStatus(VoiceState.FINISH);
                        voiceResult.setVolume(0);
                        // The audio stream is cleared before the callback runs, on success and on
                        // error alike, so the receiver can start a new session straight away.
                        BdSpeechAudioManager.getInstance().clearStream();
                        eventStartListener.onVoiceEvent(voiceResult);
                    }
                } else {
                    // Failure path: the SDK error, sub error and description are forwarded with
                    // ERROR status, empty text and whatever serial number could be read.
                    LogUtil.i(TAG, "错误码：" + errorCode + "，错误信息:" + errorDes);
                    if (null != eventStartListener) {
                        // 9.asr.exception
                        voiceResult.setErrorCode(errorCode);
                        voiceResult.setSubErrorCode(subErrorCode);
                        voiceResult.setErrorDesc(errorDes);
                        voiceResult.setSpeakText("");
                        voiceResult.setSpeechId(voiceSn);
                        voiceResult.setStatus(VoiceState.ERROR);
                        voiceResult.setVolume(0);
                        BdSpeechAudioManager.getInstance().clearStream();
                        eventStartListener.onVoiceEvent(voiceResult);
                    }

                    LogUtil.i(TAG, " VoiceRecognition Exception !  ");

                    try {
                        JSONObject errorJSON = new JSONObject();
                        errorJSON.put("recognizeType", "VOICE_RECOGNIZEING_ERROR");
                        errorJSON.put("recognizeErrorCode", voiceResult.getErrorCode());
                        errorJSON.put("recognizeResult", new JSONArray().toString());
                        JSONObject errorDataJSON = new JSONObject();

                        errorDataJSON.put("errortype", "1");
                        errorDataJSON.put("errorcode", "" + voiceResult.getErrorCode());
                        errorDataJSON.put("errordesc", errorJSON.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ("asr.exit".equals(event)) {
                if (null != eventStartListener) {
                    //10.asr.exit
                    voiceResult.setErrorCode(0);
                    voiceResult.setSpeakText("");
                    voiceResult.setSpeechId("");
                    voiceResult.setStatus(VoiceState.EXIT);
                    voiceResult.setVolume(0);
                    eventStartListener.onVoiceEvent(voiceResult);
                }
            }
        }
    }

    /**
     * Created lazily in startRecognition and reset to null by destory; the inner class reads the
     * outer buffers and callback through this instance.
     */
    private WebViewAsrEventManagerListener mEventManagerListener;

    @Override
    public boolean writeAudioByte(byte[] buffer, int length, int size) {
        LogUtil.i(TAG_PCM, "external write audio pcm, length:" + buffer.length);
        return BdSpeechRecognitionManager.getInstance().writeAudioByte(buffer,length,size);
    }


}
