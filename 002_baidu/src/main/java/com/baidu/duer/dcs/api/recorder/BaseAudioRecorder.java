/*
 * Base for recorders that deliver audio chunks and error messages to registered listeners.
 * Subclasses implement start and stop and call fireData or fireOnError from their capture threads.
 */
package com.baidu.duer.dcs.api.recorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseAudioRecorder {
  /**
   * A copy-on-write list lets the fire methods iterate on a capture thread while listeners are
   * added or removed elsewhere, with no locking and no ConcurrentModificationException.
   */
  private final List<IRecorderListener> recordListeners = new CopyOnWriteArrayList<>();

  public abstract void startRecord();

  public abstract void stopRecord();

  /**
   * 释放录音资源
   */
  public void release() {
    // Drops every listener but does not stop recording.
    recordListeners.clear();
  }

  /**
   * No-op listener to extend when only one callback is needed.
   */
  public static class SimpleRecorderListener implements IRecorderListener {
    @Override
    public void onError(String error) {

    }

    @Override
    public void onData(byte[] data) {
    }
  }


  public interface IRecorderListener {
    void onError(String error);

    void onData(byte[] data);
  }

  /**
   * 添加录音回调
   *
   * @param listener
   */
  public void addRecorderListener(IRecorderListener listener) {
    // Null is ignored. A listener added twice is called twice for each chunk.
    if (listener != null) {
      this.recordListeners.add(listener);
    }
  }

  /**
   * 移除录音回调
   *
   * @param listener
   */
  public void removeRecorderListener(IRecorderListener listener) {
    if (listener != null) {
      this.recordListeners.remove(listener);
    }
  }

  /**
   * 触发录音数据回调
   *
   * @param data
   */
  protected void fireData(byte[] data) {
    for (IRecorderListener listener : recordListeners) {
      listener.onData(data);
    }
  }

  /**
   * 触发录音错误回调
   *
   * @param error
   */
  protected void fireOnError(String error) {
    for (IRecorderListener listener : recordListeners) {
      listener.onError(error);
    }
  }
}
