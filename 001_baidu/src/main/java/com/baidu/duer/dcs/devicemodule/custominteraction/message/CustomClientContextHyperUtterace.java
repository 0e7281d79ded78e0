/*
 * Serializable holder for one hyper-utterance entry: a type, trigger utterances, a URL and JSON
 * parameters.
 */
package com.baidu.duer.dcs.devicemodule.custominteraction.message;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class CustomClientContextHyperUtterace implements Serializable {
    public String type;
    public List<String> utterances;
    public String url;
    public JSONObject params;
}
