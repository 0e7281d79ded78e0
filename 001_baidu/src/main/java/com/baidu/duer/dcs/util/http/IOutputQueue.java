/*
 * Producer side of a byte-chunk queue: append chunks, then close.
 */
package com.baidu.duer.dcs.util.http;

public interface IOutputQueue {
    void write(byte[] bytes);

    void close();
}
