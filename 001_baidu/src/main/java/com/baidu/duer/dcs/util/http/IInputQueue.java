/*
 * Consumer side of a byte-chunk queue: poll, check completion, close.
 */
package com.baidu.duer.dcs.util.http;

public interface IInputQueue {
    byte[] read();

    boolean isCompleted();

    void close();
}
