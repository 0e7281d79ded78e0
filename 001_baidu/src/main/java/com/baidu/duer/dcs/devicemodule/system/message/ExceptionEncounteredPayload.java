package com.baidu.duer.dcs.devicemodule.system.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * ExceptionEncountered 事件：端上无法执行的指令及原因
 */
public class ExceptionEncounteredPayload extends Payload {
    public String unparsedDirective;
    public Error error;

    public ExceptionEncounteredPayload(String unparsedDirective, String type, String message) {
        this.unparsedDirective = unparsedDirective;
        this.error = new Error();
        this.error.type = type;
        this.error.message = message;
    }

    public static class Error {
        /**
         * 如 UNSUPPORTED_OPERATION
         */
        public String type;
        public String message;
    }
}
