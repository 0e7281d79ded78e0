package com.baidu.duer.dcs.nlp;

import com.baidu.duer.dcs.util.util.LogUtil;

/**
 * NLP解析抽象Task
 */

@SuppressWarnings("WeakerAccess")
public abstract class NlpTask {
    private String value;
    private boolean executed;
    private NlpExecutor executor;

    public NlpTask(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    /**
     * 解析完成后在主线程回调
     *
     * @param data 解析结果
     */
    @SuppressWarnings("EmptyMethod")
    protected void onPostExecute(String data) {

    }

    /**
     * The flag is set under the task's lock, so only the first schedule call succeeds, even from
     * several threads. A task rejected by a shut-down executor never reaches here and stays
     * unmarked.
     */
    void schedule(NlpExecutor executor) {
        synchronized (this) {
            if (executed) {
                throw new IllegalStateException("Cannot execute the task: already executed");
            }
            executed = true;
        }
        this.executor = executor;
        executor.getWorkerHandler().enqueue(this);
    }

    /**
     * Runs on the worker thread. onPostExecute gets null when the value is empty or the parser
     * throws.
     */
    void parse() {
        final NlpExecutor exe = executor;
        // The executor's lock is held for the whole parse, so shutdown waits for it: the parser is
        // neither freed while in use nor made after shutdown.
        synchronized (exe) {
            if (exe.isShutdown()) {
                LogUtil.wc("NlpTask", "Executor is shutdown");
                return;
            }

            NlpParser parser = exe.getParser();
            String data = null;
            try {
                if (parser != null) {
                    data = parser.parse(value);
                    LogUtil.vc("NlpTask", "data: " + data);
                } else {
                    LogUtil.wc("NlpTask", "No parser for value: " + value);
                }
            } catch (Exception ex) {
                LogUtil.ec("NlpTask", "Exception thrown during parse, ex: " + ex);
            } finally {
                // Shutdown waits for the executor's lock held here, so it cannot come while
                // parsing and this check stays false.
                if (exe.isShutdown()) {
                    LogUtil.wc("NlpTask", "Executor is shutdown");
                    if (parser != null) {
                        parser.release();
                    }
                    return;
                }
                exe.getWorkerHandler().postResult(this, data);
            }
        }
    }
}
