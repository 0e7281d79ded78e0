/*
 * Delivers externally supplied PCM to listeners. writeData queues chunks from any caller, and a
 * thread started by startRecord takes them in order and passes each to fireData. BEGIN and END
 * status callbacks bracket each session. stopRecord clears the flag, drops queued data and
 * interrupts the thread, since take() would otherwise block forever on an empty queue.
 */
package com.baidu.duer.dcs.api.recorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public class PcmAudioRecorderImpl extends BaseAudioRecorder {
  private final List<IRecordStatusListener> recordStatusListeners;
  private final LinkedBlockingDeque<byte[]> dataQueue;
  protected volatile boolean isStartRecord = false;
  private Thread recordThread;

  public PcmAudioRecorderImpl() {
    recordStatusListeners = new CopyOnWriteArrayList<>();
    dataQueue = new LinkedBlockingDeque<>();
  }


  public enum RecordStatus {
    /**
     * 录音开始
     */
    BEGIN,
    /**
     * 录音结束
     */
    END,
  }

  public interface IRecordStatusListener {
    /**
     * 录音状态回调
     *
     * @param status
     */
    void onRecordStatus(RecordStatus status);
  }

  /**
   * 开始录音,准备录音的必要工作
   */
  @Override
  public void startRecord() {
    isStartRecord = true;
    // Clearing here discards chunks written before this session started.
    dataQueue.clear();
    fireOnRecordStatus(RecordStatus.BEGIN);
    recordThread = new Thread() {
      @Override
      public void run() {
        while (isStartRecord) {
          try {
            // Blocks until data arrives, so the loop flag is only rechecked after a chunk is
            // taken.
            byte[] byteData = dataQueue.take();
            if (byteData != null) {
              fireData(byteData);
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt sent by stopRecord ends the thread here.
            break;
          }
        }
      }
    };

    recordThread.start();
  }

  @Override
  public void stopRecord() {
    isStartRecord = false;
    // Chunks still queued are dropped, not delivered.
    dataQueue.clear();
    fireOnRecordStatus(RecordStatus.END);
    if (recordThread != null) {
      recordThread.interrupt();
    }
  }

  @Override
  public void release() {
    stopRecord();
  }

  /**
   * 写录音数据，数据先存入队列，由录音线程取出分发
   *
   * @param data
   */
  public void writeData(byte[] data) {
    // Data is accepted even when not recording. It waits in the unbounded queue until the next
    // startRecord or stopRecord clears it.
    dataQueue.add(data);
  }

  /**
   * 添加录音状态回调
   *
   * @param listener
   */
  public void addRecordStatusListener(IRecordStatusListener listener) {
    // Status listeners are kept apart from data listeners and are not cleared by release().
    recordStatusListeners.add(listener);
  }

  /**
   * 移除录音状态回调
   *
   * @param listener
   */
  public void removeRecordStatusListener(IRecordStatusListener listener) {
    recordStatusListeners.remove(listener);
  }

  /**
   * 触发录音状态回调
   *
   * @param status
   */
  private void fireOnRecordStatus(RecordStatus status) {
    for (IRecordStatusListener listener : recordStatusListeners) {
      listener.onRecordStatus(status);
    }
  }
}
