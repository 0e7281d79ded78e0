/*
 * Builds the audio input and the DCS client for one link type, fixed at construction, by loading
 * implementation classes by name and calling a public constructor through reflection. This class
 * therefore has no compile-time reference to those implementations. getAudioInput wraps the
 * caller's recorder, and getDcsClient wires the framework's response dispatcher together with the
 * builder's config provider and decoder. Any failure, such as a missing class, a missing
 * constructor or a constructor that throws, is logged and turns into a null return, so callers
 * must handle null.
 */
package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.api.DcsSdkBuilder;
import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.recorder.NullAudioRecordImpl;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.util.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.lang.reflect.Constructor;

public class LinkFactory {
    private static final String TAG = "LinkFactory";
    /**
     * The ACL, PUFFER and DCS audio-input names are the same class string;
     * PUFFER_NO_AUDIO_INPUT_CLASS_NAME is the only input class that differs.
     */
    private static final String ACL_AUDIO_INPUT_CLASS_NAME
            = "com.baidu.duer.dcs.androidsystemimpl.audioinput.AudioInputImpl";
    private static final String ACL_DCS_CLIENT_CLASS_NAME
            = "com.baidu.dcs.acl.ACLDcsClient";
    private static final String ACL_CLIENT_CONFIG_CLASS_NAME
            = "com.baidu.duer.dcs.api.config.SdkConfigProvider";
    private static final String PUFFER_NO_AUDIO_INPUT_CLASS_NAME
            = "com.baidu.duer.dcs.link.puffer.androidsystemimpl.audioinput.PufferNoAudioInputImpl";
    private static final String PUFFER_AUDIO_INPUT_CLASS_NAME
            = "com.baidu.duer.dcs.androidsystemimpl.audioinput.AudioInputImpl";
    private static final String PUFFER_DCS_CLIENT_CLASS_NAME
            = "com.baidu.duer.dcs.link.puffer.framework.PufferDcsClient";
    private static final String DCS_DCS_CLIENT_CLASS_NAME = "com.baidu.dcs.DcsClient";
    private static final String DCS_AUDIO_INPUT_CLASS_NAME
            = "com.baidu.duer.dcs.androidsystemimpl.audioinput.AudioInputImpl";
    /**
     * Decides which branch every factory method takes; a null type matches no branch, so both
     * factory methods return null.
     */
    private LinkType linkType;

    /**
     * 配置支持所需链路
     */
    public LinkFactory(LinkType type) {
        linkType = type;
    }

    /**
     * 根据链路类型获取对应的AudioInput
     */
    public BaseAudioInput getAudioInput(BaseAudioRecorder audioRecorder) {
        try {
            if (linkType == LinkType.ACL) {
                // getConstructor finds only a public constructor whose single parameter is exactly
                // BaseAudioRecorder; any other signature throws NoSuchMethodException, which is
                // caught below.
                Constructor constructor = Class.forName(ACL_AUDIO_INPUT_CLASS_NAME)
                        .getConstructor(BaseAudioRecorder.class);
                constructor.setAccessible(true);
                // An exception thrown inside the target constructor arrives wrapped in
                // InvocationTargetException, which is also caught and gives null.
                return (BaseAudioInput) constructor.newInstance(audioRecorder);
            } else if (linkType == LinkType.PUFFER) {
                // Only a NullAudioRecordImpl recorder selects the no-audio-input class; any other
                // recorder, including null (instanceof is false for null), gets the regular input
                // class.
                if (audioRecorder instanceof NullAudioRecordImpl) {
                    LogUtil.dc(TAG, "switch-PUFFER-PufferNoAudioInputImpl");
                    Constructor constructor = Class.forName(PUFFER_NO_AUDIO_INPUT_CLASS_NAME)
                            .getConstructor(BaseAudioRecorder.class);
                    constructor.setAccessible(true);
                    return (BaseAudioInput) constructor.newInstance(audioRecorder);
                } else {
                    LogUtil.dc(TAG, "switch-PUFFER-AudioInputImpl");
                    Constructor constructor = Class.forName(PUFFER_AUDIO_INPUT_CLASS_NAME)
                            .getConstructor(BaseAudioRecorder.class);
                    constructor.setAccessible(true);
                    return (BaseAudioInput) constructor.newInstance(audioRecorder);
                }
            } else if (linkType == LinkType.DCS) {
                Constructor constructor = Class.forName(DCS_AUDIO_INPUT_CLASS_NAME)
                        .getConstructor(BaseAudioRecorder.class);
                constructor.setAccessible(true);
                return (BaseAudioInput) constructor.newInstance(audioRecorder);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.ecf(TAG, "getAudioInput", e);
        }
        // Reached after a caught exception or when linkType matched no branch.
        return null;
    }

    /**
     * 根据传入参数返回对应的DcsClient
     */
    public AbsDcsClient getDcsClient(
            DcsSdkBuilder builder,
            DcsFramework framework,
            BaseAudioInput iAudioInput) {
        try {
            if (linkType == LinkType.ACL) {
                // The config-provider parameter type is itself loaded by name, so a missing
                // SdkConfigProvider class fails here with ClassNotFoundException and yields null.
                Constructor constructor = Class.forName(ACL_DCS_CLIENT_CLASS_NAME)
                        .getConstructor(
                                IDcsResponseDispatcher.class,
                                Class.forName(ACL_CLIENT_CONFIG_CLASS_NAME),
                                IDecoder.class);
                constructor.setAccessible(true);
                // The arguments must match the parameter order looked up above: dispatcher, then
                // config provider, then decoder.
                return (AbsDcsClient) constructor.newInstance(
                        framework.dcsResponseDispatcher,
                        builder.getSdkConfigProvider(),
                        builder.getDecoder());
            } else if (linkType == LinkType.PUFFER) {
                // PUFFER uses the same three-parameter signature as ACL, differing only in the
                // client class.
                Constructor constructor = Class.forName(PUFFER_DCS_CLIENT_CLASS_NAME)
                        .getConstructor(
                                IDcsResponseDispatcher.class,
                                Class.forName(ACL_CLIENT_CONFIG_CLASS_NAME),
                                IDecoder.class);
                constructor.setAccessible(true);
                return (AbsDcsClient) constructor.newInstance(
                        framework.dcsResponseDispatcher,
                        builder.getSdkConfigProvider(),
                        builder.getDecoder());
            } else if (linkType == LinkType.DCS) {
                // The DCS client takes no config provider, so this lookup and call use two
                // parameters.
                Constructor constructor = Class.forName(DCS_DCS_CLIENT_CLASS_NAME)
                        .getConstructor(
                                IDcsResponseDispatcher.class,
                                IDecoder.class);
                constructor.setAccessible(true);
                return (AbsDcsClient) constructor.newInstance(
                        framework.dcsResponseDispatcher,
                        builder.getDecoder());
            }

        } catch (Exception e) {
            // A null builder or framework throws NullPointerException, which this catch
            // also turns into a null result.
            e.printStackTrace();
            LogUtil.ecf(TAG, "getDcsClient", e);
        }
        return null;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    /**
     * Selects the implementation classes used by both factory methods.
     */
    public static enum LinkType {
        ACL,
        DCS,
        PUFFER,
    }
}
