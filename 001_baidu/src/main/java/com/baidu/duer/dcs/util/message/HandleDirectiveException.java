package com.baidu.duer.dcs.util.message;

/**
 * 设备模块处理指令失败时抛出
 */
public class HandleDirectiveException extends Exception {
    private ExceptionType exceptionType;

    public enum ExceptionType {
        UNSUPPORTED_OPERATION
    }

    public HandleDirectiveException(ExceptionType exceptionType, String message) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }
}
