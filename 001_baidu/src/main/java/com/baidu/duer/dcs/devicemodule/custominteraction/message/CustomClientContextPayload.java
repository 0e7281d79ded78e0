/*
 * Default context payload for the custom interaction module. All three fields start with usable
 * values, so an untouched instance can be reported as it is.
 */
package com.baidu.duer.dcs.devicemodule.custominteraction.message;

import com.baidu.duer.dcs.util.message.Payload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomClientContextPayload extends Payload implements Serializable {
    /**
     * Starts true, so general utterances stay enabled unless a caller turns them off.
     */
    public boolean enableGeneralUtterances = true;
    public List<CustomClientContextHyperUtterace> hyperUtterances = new ArrayList<>();
    public JSONObject customData=new JSONObject();
}
