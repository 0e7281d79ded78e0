/*
 * Captures microphone PCM with Android AudioRecord on a dedicated thread and passes each 640-byte
 * chunk to listeners through fireData. startRecord stops and joins any previous capture thread,
 * then builds a new AudioRecord from the configured rate, source, format and channel. It then
 * starts a thread that reads until isStartRecord turns false. stopRecord and release only clear
 * that flag. The thread itself releases the AudioRecord when its loop ends, so the device is freed
 * asynchronously.
 */
package com.baidu.duer.dcs.api.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.baidu.duer.dcs.util.util.FileUtil;
import com.baidu.duer.dcs.util.util.LogUtil;

public class AudioRecordImpl extends BaseAudioRecorder {

  private static final String TAG = "AudioRecordImpl";
  private static final int SAMPLE_RATE_HZ = 16000;
  // 20ms一帧数据
  private static final int BUFFER_SIZE = 640;
  private Thread recordThread;
  private int mAudioSampleRate = SAMPLE_RATE_HZ;
  private int mAudioSource = MediaRecorder.AudioSource.MIC;
  private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
  private int mAudioChannel = AudioFormat.CHANNEL_IN_MONO;
  // 判断当前是否要继续录音
  private volatile boolean isStartRecord = false;
  /**
   * This is set at each capture start, so only the first delivered chunk of a session is
   * timestamped to the log file.
   */
  private volatile boolean isQueryLog;
  private AudioRecord audioRecord;

  public AudioRecordImpl() {
    setAudio(SAMPLE_RATE_HZ, MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.CHANNEL_IN_MONO);
  }

  /**
   * New settings take effect at the next startRecord; a capture already running keeps its
   * AudioRecord.
   */
  public void setAudio(int sampleRate, int source, int format, int channel) {
    this.mAudioSampleRate = sampleRate;
    this.mAudioSource = source;
    this.mAudioFormat = format;
    this.mAudioChannel = channel;
  }

  /**
   * 开始录音
   */
  @Override
  public void startRecord() {
    // Stop the previous thread and wait for it to release its AudioRecord and null the shared
    // field before a new one is created.
    if (recordThread != null) {
      isStartRecord = false;
      try {
        recordThread.join();
        LogUtil.dc(TAG, "join ok");
      } catch (InterruptedException e) {
        e.printStackTrace();
        Thread.currentThread().interrupt();
        return;
      }
    }

    int audioSampleRate = mAudioSampleRate;
    // The buffer is ten times the minimum that Android reports, which gives headroom when the
    // reader thread falls behind.
    int minBufferSize = AudioRecord.getMinBufferSize(
            audioSampleRate, mAudioChannel,
            mAudioFormat);
    LogUtil.dc(TAG, "min bufferSize:" + minBufferSize);

    // A construction failure is only logged here; capture then ends inside the thread's loop when
    // the read fails.
    try {
      audioRecord = new AudioRecord(mAudioSource, audioSampleRate,
              mAudioChannel, mAudioFormat, minBufferSize * 10);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "new AudioRecord() IllegalStateException ", e);
    }

    // This must be set before the thread starts, or the loop condition would already be false on
    // entry.
    isStartRecord = true;
    recordThread = new Thread() {
      @Override
      public void run() {
        super.run();
        // This raises the priority of the recording thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        LogUtil.icf(TAG, "audioRecorder startRecording ");
        try {
          if (audioRecord != null) {
            audioRecord.startRecording();
          }
        } catch (IllegalStateException e) {
          e.printStackTrace();
          Log.e(TAG, "startRecording IllegalStateException ", e);
          // A failed start clears the flag, so the read loop is skipped and the thread goes
          // straight to release.
          isStartRecord = false;
        }
        isQueryLog = true;
        while (isStartRecord) {
          try {
            // A fresh array is allocated per read because listeners receive the array itself and
            // may hold it past the next read.
            byte[] byteData = new byte[BUFFER_SIZE];
            int ret = audioRecord.read(byteData, 0, byteData.length);
            // Only positive counts are delivered, and the whole 640-byte array is passed whatever
            // the count.
            if (ret > 0) {
              fireData(byteData);
              if (isQueryLog) {
                isQueryLog = false;
                FileUtil.appendStrToFileNew("audio-data第一包采集完:" + System.currentTimeMillis() + "\n");
                LogUtil.dcf(TAG, "audio recorder fireData ok.");
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
            LogUtil.ecf(TAG, "audio recorder exception," + e);
            // Any read or listener exception ends capture instead of repeating the failure on
            // every pass.
            isStartRecord = false;
          }
        }
        try {
          if (audioRecord != null) {
            audioRecord.release();
            LogUtil.icf(TAG, "audioRecorder release ");
          }
        } catch (Exception e) {
          e.printStackTrace();
          LogUtil.ecf(TAG, "stop and release IllegalStateException ", e);
        } finally {
          audioRecord = null;
        }
      }
    };
    recordThread.start();
  }

  @Override
  public void stopRecord() {
    LogUtil.dcf(TAG, "stopRecord");
    isStartRecord = false;
  }

  @Override
  public void release() {
    LogUtil.dcf(TAG, "release");
    stopRecord();
  }
}
