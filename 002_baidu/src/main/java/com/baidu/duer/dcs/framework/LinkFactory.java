/*
 * Chooses, for one link type fixed at construction, which audio input and client implementations
 * the SDK uses. It loads each implementation by class name through reflection, so only the chosen
 * link's classes need to be on the classpath at runtime. The order in the class comment applies:
 * getAudioInput first yields the BaseAudioInput used to build the DcsFramework. getDcsClient then
 * takes that framework's response dispatcher (and, for E2E, its dialog request id handler and the
 * same audio input) to build the client. Both methods log and return null for an unhandled type or
 * when loading, lookup or construction throws, so callers must check the result.
 */
package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.api.DcsSdkBuilder;
import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.recorder.NullAudioRecordImpl;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.util.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.lang.reflect.Constructor;

/**
 * 创建该对象以后，调用getAudioInput获得BaseAudioInput，进而构造DCSFramework，
 * 然后调用getDcsClient来获得使用指定链路的DcsClient。
 */
public class LinkFactory {
    private static final String TAG = "LinkFactory";

    /**
     * Each constant matches one branch in getAudioInput and getDcsClient; ACL, DCS and PUFFER with
     * a real recorder all resolve to the same audio input class name.
     */
    public enum LinkType {
        ACL,
        DCS,
        PUFFER,
        E2E,
    }

    /**
     * These names are resolved with Class.forName only when a getter runs, so a missing class
     * shows up as a caught exception and a null result.
     */
    private static final String ACL_AUDIO_INPUT_CLASS_NAME = "com.baidu.duer.dcs.androidsystemimpl.audioinput.AudioInputImpl";
    private static final String ACL_DCS_CLIENT_CLASS_NAME = "com.baidu.dcs.acl.ACLDcsClient";
    /**
     * Loaded by name to serve as the second constructor parameter type for both the ACL and PUFFER
     * clients.
     */
    private static final String ACL_CLIENT_CONFIG_CLASS_NAME = "com.baidu.duer.dcs.api.config.SdkConfigProvider";

    private static final String E2E_AUDIO_INPUT_CLASS_NAME = "com.baidu.duer.dcs.e2e.androidsystemimpl.audioinput.E2EAudioVoiceInputImpl";
    private static final String E2E_DCS_CLIENT_CLASS_NAME = "com.baidu.duer.dcs.e2e.E2EDcsClient";

    private static final String PUFFER_NO_AUDIO_INPUT_CLASS_NAME = "com.baidu.duer.dcs.link.puffer.androidsystemimpl.audioinput.PufferNoAudioInputImpl";
    private static final String PUFFER_AUDIO_INPUT_CLASS_NAME = "com.baidu.duer.dcs.androidsystemimpl.audioinput.AudioInputImpl";
    private static final String PUFFER_DCS_CLIENT_CLASS_NAME = "com.baidu.duer.dcs.link.puffer.framework.PufferDcsClient";

    private static final String DCS_DCS_CLIENT_CLASS_NAME = "com.baidu.dcs.DcsClient";
    private static final String DCS_AUDIO_INPUT_CLASS_NAME = "com.baidu.duer.dcs.androidsystemimpl.audioinput.AudioInputImpl";

    /**
     * A null type matches no branch, so both getters then return null.
     */
    private LinkType linkType;

    public LinkFactory(LinkType linkType) {
        this.linkType = linkType;
    }

    /**
     * 该方法需要根据启动SDK时使用的链路get不同的BaseAudioInput，请勿随意调用。
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BaseAudioInput getAudioInput(BaseAudioRecorder audioRecorder) {
        try {
            if (linkType == LinkType.ACL) {
                Class clazz = Class.forName(ACL_AUDIO_INPUT_CLASS_NAME);
                // getConstructor finds only a public constructor taking exactly
                // (BaseAudioRecorder); if there is none, NoSuchMethodException is thrown and
                // handled by the catch below.
                Constructor c = clazz.getConstructor(new Class[]{BaseAudioRecorder.class});
                c.setAccessible(true);
                return (BaseAudioInput) c.newInstance(audioRecorder);
            } else if (linkType == LinkType.E2E) {
                Class clazz = Class.forName(E2E_AUDIO_INPUT_CLASS_NAME);
                // E2E ignores the recorder argument and uses the no-argument constructor.
                return (BaseAudioInput) clazz.newInstance();
            } else if (linkType == LinkType.PUFFER) {
                // Only a NullAudioRecordImpl recorder selects the no-audio-input variant; any
                // other recorder, including null, falls to the regular AudioInputImpl.
                if (audioRecorder instanceof NullAudioRecordImpl) {
                    LogUtil.dc(TAG, "switch-PUFFER-PufferNoAudioInputImpl");
                    Class clazz = Class.forName(PUFFER_NO_AUDIO_INPUT_CLASS_NAME);
                    Constructor c = clazz.getConstructor(new Class[]{BaseAudioRecorder.class});
                    c.setAccessible(true);
                    return (BaseAudioInput) c.newInstance(audioRecorder);
                } else {
                    LogUtil.dc(TAG, "switch-PUFFER-AudioInputImpl");
                    Class clazz = Class.forName(PUFFER_AUDIO_INPUT_CLASS_NAME);
                    Constructor c = clazz.getConstructor(new Class[]{BaseAudioRecorder.class});
                    c.setAccessible(true);
                    return (BaseAudioInput) c.newInstance(audioRecorder);
                }
            } else if (linkType == LinkType.DCS) {
                Class clazz = Class.forName(DCS_AUDIO_INPUT_CLASS_NAME);
                Constructor c = clazz.getConstructor(new Class[]{BaseAudioRecorder.class});
                c.setAccessible(true);
                return (BaseAudioInput) c.newInstance(audioRecorder);
            } else {
                return null;
            }
        } catch (Exception e) {
            // Catching Exception covers a missing class, a missing constructor, instantiation and
            // invocation failures, and a ClassCastException from the casts; each ends in null.
            e.printStackTrace();
            LogUtil.ecf(TAG, "getAudioInput", e);
            return null;
        }
    }


    /**
     * 该方法需要根据启动SDK时使用的链路get不同的DcsClient，请勿随意调用。
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public AbsDcsClient getDcsClient(DcsSdkBuilder builder, DcsFramework dcsFramework, BaseAudioInput audioInput) {
        try {
            if (linkType == LinkType.ACL) {
                Class clazz = Class.forName(ACL_DCS_CLIENT_CLASS_NAME);
                // The config parameter type is itself loaded by name, so this lookup fails if that
                // class is absent; the matching argument comes from
                // builder.getSdkConfigProvider().
                Constructor c = clazz.getConstructor(new Class[]{IDcsResponseDispatcher.class, Class.forName(ACL_CLIENT_CONFIG_CLASS_NAME), IDecoder.class});
                c.setAccessible(true);
                return (AbsDcsClient) c.newInstance(dcsFramework.dcsResponseDispatcher, builder.getSdkConfigProvider(), builder.getDecoder());
            } else if (linkType == LinkType.E2E) {
                Class clazz = Class.forName(E2E_DCS_CLIENT_CLASS_NAME);
                // E2E needs the audioInput returned earlier by getAudioInput, plus two objects
                // taken from the framework.
                Constructor c = clazz.getConstructor(new Class[]{DialogRequestIdHandler.class, IDcsResponseDispatcher.class, BaseAudioInput.class});
                c.setAccessible(true);
                return (AbsDcsClient) c.newInstance(dcsFramework.dialogRequestIdHandler, dcsFramework.dcsResponseDispatcher, audioInput);
            } else if (linkType == LinkType.PUFFER) {
                Class clazz = Class.forName(PUFFER_DCS_CLIENT_CLASS_NAME);
                // PUFFER uses the same constructor shape and arguments as ACL.
                Constructor c = clazz.getConstructor(new Class[]{IDcsResponseDispatcher.class, Class.forName(ACL_CLIENT_CONFIG_CLASS_NAME), IDecoder.class});
                c.setAccessible(true);
                return (AbsDcsClient) c.newInstance(dcsFramework.dcsResponseDispatcher, builder.getSdkConfigProvider(), builder.getDecoder());
            } else if (linkType == LinkType.DCS) {
                Class clazz = Class.forName(DCS_DCS_CLIENT_CLASS_NAME);
                // DCS needs only the dispatcher and decoder; the builder's config provider and
                // audioInput are not used here.
                Constructor c = clazz.getConstructor(new Class[]{IDcsResponseDispatcher.class, IDecoder.class});
                c.setAccessible(true);
                return (AbsDcsClient) c.newInstance(dcsFramework.dcsResponseDispatcher, builder.getDecoder());
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.ecf(TAG, "getDcsClient", e);
            return null;
        }
    }

    public LinkType getLinkType() {
        return linkType;
    }
}
