package com.baidu.duer.dcs.devicemodule.form;

import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.RecordingDcsClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FormTest {

    @Test
    public void buttonAndRadioButtonEventsAreSentAsFormEvents() throws Exception {
        RecordingDcsClient client = new RecordingDcsClient();
        DcsFramework framework = new DcsFramework();
        framework.setDcsClient(client);

        framework.sendEvent(Form.nextButtonClicked("t1"), null);
        framework.sendEvent(Form.repeatOneButtonClicked("t2"), null);

        JSONObject button = client.next().getJSONObject("event");
        assertEquals(Form.NAMESPACE, button.getJSONObject("header").getString("namespace"));
        assertEquals("ButtonClicked", button.getJSONObject("header").getString("name"));
        assertFalse(button.getJSONObject("header").getString("messageId").isEmpty());
        assertEquals("{\"token\":\"t1\",\"name\":\"NEXT\"}", button.getJSONObject("payload").toString());
        JSONObject radio = client.next().getJSONObject("event");
        assertEquals("RadioButtonClicked", radio.getJSONObject("header").getString("name"));
        assertEquals("{\"token\":\"t2\",\"name\":\"REPEAT\",\"selectedValue\":\"REPEAT_ONE\"}",
                radio.getJSONObject("payload").toString());
    }
}
