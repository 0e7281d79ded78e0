package com.baidu.duer.dcs.devicemodule.custominteraction;

import android.os.Looper;

import com.baidu.duer.dcs.devicemodule.custominteraction.message.ClickLinkPayload;
import com.baidu.duer.dcs.devicemodule.custominteraction.message.CustomClientContextHyperUtterace;
import com.baidu.duer.dcs.devicemodule.custominteraction.message.CustomClientContextPayload;
import com.baidu.duer.dcs.devicemodule.custominteraction.message.HandleUnknownUtterancePayload;
import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.RecordingDcsClient;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.PayloadConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomUserInteractionDeviceModuleTest {
    private static final String NAMESPACE = "ai.dueros.device_interface.extensions.custom_user_interaction";
    private final RecordingDcsClient client = new RecordingDcsClient();
    private final List<String> calls = new ArrayList<>();
    private DcsFramework framework;
    private CustomUserInteractionDeviceModule module;

    @Before
    public void setUp() {
        framework = new DcsFramework();
        framework.createResponseDispatcher();
        framework.setDcsClient(client);
        module = new CustomUserInteractionDeviceModule(framework.messageSender, framework.dialogRequestIdHandler);
        framework.putDeviceModule(module.getNameSpace(), module);
        PayloadConfig.getInstance().insertPayload(module.supportPayload());
        module.addCustomUserInteractionDirectiveListener(new CustomUserInteractionDeviceModule.ICustomUserInteractionListener() {
            @Override
            public void onClickLink(ClickLinkPayload payload) {
                calls.add("link " + payload.url);
            }

            @Override
            public void onHandleUnknownUtterance(HandleUnknownUtterancePayload payload) {
                calls.add("unknown");
            }
        });
    }

    @Test
    public void clickLinkAndUnknownUtteranceReachTheListeners() throws Exception {
        framework.dcsResponseDispatcher.onResponseBody(DcsResponseBody.parse(directive("ClickLink",
                "{\"url\":\"dueros://app/open?x=1\"}")));
        framework.dcsResponseDispatcher.onResponseBody(DcsResponseBody.parse(directive("HandleUnknownUtterance",
                "{\"token\":\"t\"}")));
        framework.dcsResponseDispatcher.onResponseBody(DcsResponseBody.parse(directive("Other", "{}")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[link dueros://app/open?x=1, unknown]", calls.toString());
    }

    @Test
    public void speakRequestedSendsItsEventInANewDialog() throws Exception {
        CustomClientContextPayload contextPayload = new CustomClientContextPayload();
        contextPayload.customData = new JSONObject("{\"screen\":\"news\",\"items\":12}");
        CustomClientContextHyperUtterace hyperUtterance = new CustomClientContextHyperUtterace();
        hyperUtterance.params = new JSONObject("{\"page\":2}");
        contextPayload.hyperUtterances.add(hyperUtterance);
        module.updateCustomUserInteractionContextPayload(contextPayload);
        module.speakRequested("讲个故事");

        JSONObject body = client.next();
        JSONObject header = body.getJSONObject("event").getJSONObject("header");
        assertEquals(NAMESPACE, header.getString("namespace"));
        assertEquals("SpeakRequested", header.getString("name"));
        assertEquals(framework.dialogRequestIdHandler.getActiveDialogRequestId(), header.getString("dialogRequestId"));
        assertEquals("讲个故事", body.getJSONObject("event").getJSONObject("payload").getString("content"));
        JSONObject context = body.getJSONArray("clientContext").getJSONObject(0);
        assertEquals("InteractionState", context.getJSONObject("header").getString("name"));
        assertEquals(true, context.getJSONObject("payload").getBoolean("enableGeneralUtterances"));
        assertEquals(12, context.getJSONObject("payload").getJSONObject("customData").getInt("items"));
        assertEquals(2, context.getJSONObject("payload").getJSONArray("hyperUtterances").getJSONObject(0)
                .getJSONObject("params").getInt("page"));
    }

    private static String directive(String name, String payload) {
        return "{\"directive\":{\"header\":{\"namespace\":\"" + NAMESPACE + "\",\"name\":\"" + name
                + "\",\"messageId\":\"m-" + name + "\"},\"payload\":" + payload + "}}";
    }
}
