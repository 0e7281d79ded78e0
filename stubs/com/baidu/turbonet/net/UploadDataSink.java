package com.baidu.turbonet.net;

/**
 * Stand-in for the HTTP library's (turbonet) UploadDataSink: an UploadDataProvider tells it that a
 * read or a rewind is done.
 */
public interface UploadDataSink {
    void onReadSucceeded(boolean finalChunk);

    void onRewindSucceeded();
}
