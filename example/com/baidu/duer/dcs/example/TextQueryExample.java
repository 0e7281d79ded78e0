package com.baidu.duer.dcs.example;

import com.baidu.duer.dcs.api.DcsSdkBuilder;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.OnInitListener;
import com.baidu.duer.dcs.api.config.DefaultSdkConfigProvider;
import com.baidu.duer.dcs.api.recorder.PcmAudioRecorderImpl;
import com.baidu.duer.dcs.framework.DcsSdkImpl;
import com.baidu.duer.dcs.framework.ILoginListener;
import com.baidu.duer.dcs.framework.internalapi.IDirectiveReceivedListener;
import com.baidu.duer.dcs.oauth.api.silent.SilentLoginImpl;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.SpeakPayload;
import com.baidu.duer.dcs.util.message.Directive;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The SDK's start: builds it against the stand-in server, signs in, runs it, sends the text query
 * given on the command line and prints the dialog states, the directives and the speech that come
 * back. Robolectric is the Android host, so the work runs in {@link Host} under its runner.
 */
public class TextQueryExample {
    private static final String CLIENT_ID = "example-client";

    public static void main(String[] args) {
        System.setProperty("example.query", args.length > 0 ? String.join(" ", args) : "what time is it");
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        private volatile boolean inited;
        private volatile boolean loggedIn;
        private volatile IDialogStateListener.DialogState lastState;
        private volatile boolean spoke;

        @Test
        public void run() throws Exception {
            StandInServer server = StandInServer.start();
            server.pointSdkHere();
            DcsSdkImpl sdk = (DcsSdkImpl) new DcsSdkBuilder()
                    .withSdkConfig(new DefaultSdkConfigProvider() {
                        @Override
                        public String clientId() {
                            return CLIENT_ID;
                        }

                        @Override
                        public int pid() {
                            return 1;
                        }
                    })
                    .withDeviceId("example-device")
                    .withOauth(new SilentLoginImpl(CLIENT_ID))
                    .withAudioRecorder(new PcmAudioRecorderImpl())
                    .build();
            sdk.getVoiceRequest().addDialogStateListener(new IDialogStateListener() {
                @Override
                public void onDialogStateChanged(DialogState dialogState) {
                    System.out.println("dialog state: " + dialogState);
                    spoke |= dialogState == DialogState.SPEAKING;
                    lastState = dialogState;
                }
            });
            sdk.getInternalApi().addDirectiveReceivedListener(new IDirectiveReceivedListener() {
                @Override
                public void onDirective(Directive directive) {
                    System.out.println("directive: " + directive.header.getNamespace() + "."
                            + directive.getName() + " " + directive.rawPayload);
                    if (directive.getPayload() instanceof SpeakPayload) {
                        System.out.println("speech: " + ((SpeakPayload) directive.getPayload()).content);
                    }
                }
            });

            sdk.login(new ILoginListener() {
                @Override
                public void onSucceed(String accessToken) {
                    System.out.println("signed in");
                    loggedIn = true;
                }

                @Override
                public void onFailed(String errorMessage) {
                    System.out.println("sign-in failed: " + errorMessage);
                }

                @Override
                public void onCancel() {
                }
            });
            runMainLooperUntil(new Condition() {
                @Override
                public boolean done() {
                    return loggedIn;
                }
            });
            sdk.run(new OnInitListener() {
                @Override
                public void onInit() {
                    System.out.println("connected");
                    inited = true;
                }
            });
            runMainLooperUntil(new Condition() {
                @Override
                public boolean done() {
                    return inited;
                }
            });

            System.out.println("query: " + System.getProperty("example.query"));
            sdk.getInternalApi().sendQuery(System.getProperty("example.query"));
            runMainLooperUntil(new Condition() {
                @Override
                public boolean done() {
                    return spoke && lastState == IDialogStateListener.DialogState.IDLE;
                }
            });
            sdk.release();
            server.stop();
        }

        private interface Condition {
            boolean done();
        }

        /**
         * Runs the main looper, its clock following the real one, until the condition holds (30 s
         * at most).
         */
        private static void runMainLooperUntil(Condition condition) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            while (!condition.done()) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("no answer in 30 s");
                }
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        }
    }
}
