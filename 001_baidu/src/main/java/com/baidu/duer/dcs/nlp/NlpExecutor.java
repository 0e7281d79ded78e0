/*
 * Runs text parses one at a time on a single background thread and delivers each result on the
 * main looper. execute passes a task to NlpTask.schedule, which enqueues it on the lazily made
 * WorkerHandler. The worker thread then runs NlpTask.parse with the shared native parser under
 * this executor's lock and sends the result back through postResult. shutdown takes that same
 * lock, empties both queues, stops the thread and frees the parser.
 */
package com.baidu.duer.dcs.nlp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.baidu.duer.dcs.util.util.LogUtil;

import java.lang.ref.WeakReference;

/**
 * 文本处理NLP解析线程池
 */

public final class NlpExecutor {

    /**
     * Created on the first getParser call. NlpTask.parse makes that call on the worker thread, under
     * this object's lock, so native initialization runs off the caller's thread.
     */
    private NlpParser parser;

    private String contacts;
    private String apps;
    private boolean shutdown;
    private WorkerHandler workerHandler;

    public NlpExecutor(String contacts, String apps) {
        this.contacts = contacts;
        this.apps = apps;
    }

    public void execute(NlpTask task) {
        // After shutdown the task is dropped with only a log line, so its onPostExecute is never
        // called.
        if (isShutdown()) {
            LogUtil.wc("NlpExecutor", "Executor is shutdown");
            return;
        }
        if (task != null) {
            task.schedule(this);
        }
    }

    /**
     * Drops all queued parse requests and undelivered results, stops the worker thread, then frees
     * the native parser. A parse in progress holds this object's lock, so it ends first. Repeated
     * calls do nothing.
     */
    public synchronized void shutdown() {
        if (shutdown) {
            return;
        }
        shutdown = true;
        // The handler exists only once a first task was scheduled; with no handler there is no
        // thread to stop.
        if(workerHandler != null) {
            workerHandler.quit();
        }
        if (parser != null) {
            parser.release();
        }
        LogUtil.dc("NlpExecutor", "shutdown");
    }

    public synchronized boolean isShutdown() {
        return shutdown;
    }

    /**
     * Made on first use and then reused, so all tasks share one worker thread; called from
     * schedule on the caller's thread and from parse on the worker thread.
     */
    WorkerHandler getWorkerHandler() {
        if (workerHandler == null) {
            workerHandler = new WorkerHandler();
        }
        return workerHandler;
    }

    NlpParser getParser() {
        if (parser == null) {
            parser = new NlpParser(contacts, apps);
        }
        return parser;
    }

    /**
     * 主线程结果回调，解析工作在子线程
     */
    static class WorkerHandler extends Handler {
        private final static int MESSAGE_PARSE = 1;
        private final static int MESSAGE_RESULT = MESSAGE_PARSE + 1;

        private HandlerThread thread;
        private Handler workerHandler;

        /**
         * The outer handler is bound to the main looper, so every onPostExecute runs on the main
         * thread, while the inner handler uses the new thread's looper, which getLooper waits for.
         */
        public WorkerHandler() {
            super(Looper.getMainLooper());
            thread = new HandlerThread("NlpWorker");
            thread.start();
            workerHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MESSAGE_PARSE) {
                        // The queue holds the task only weakly, so a task the caller no longer
                        // references may be collected before its turn; it is then skipped and no
                        // result is posted.
                        NlpTask task = ((TaskHolder) msg.obj).taskRef.get();
                        if (task != null) {
                            task.parse();
                        }
                    }
                }
            };
            LogUtil.dc("NlpExecutor", "Nlp handler start");
        }

        public void enqueue(NlpTask task) {
            TaskHolder holder = new TaskHolder();
            holder.taskRef = new WeakReference<NlpTask>(task);

            Message msg = workerHandler.obtainMessage();
            msg.what = MESSAGE_PARSE;
            msg.obj = holder;
            msg.sendToTarget();
        }

        public void postResult(NlpTask task, String data) {
            TaskResult result = new TaskResult();
            result.task = task;
            result.data = data;
            obtainMessage(MESSAGE_RESULT, result).sendToTarget();
        }

        public void quit() {
            // A null token removes every message, so no waiting parse runs and no pending result
            // is delivered after quit.
            this.removeCallbacksAndMessages(null);
            workerHandler.removeCallbacksAndMessages(null);
            thread.quit();
            LogUtil.dc("NlpExecutor", "handler quit");
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_RESULT) {
                TaskResult result = (TaskResult) msg.obj;
                result.task.onPostExecute(result.data);
            }
        }
    }

    private static class TaskHolder {
        public WeakReference<NlpTask> taskRef;
    }

    private static class TaskResult {
        NlpTask task;
        String data;
    }
}
