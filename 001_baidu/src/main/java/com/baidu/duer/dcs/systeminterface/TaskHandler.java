package com.baidu.duer.dcs.systeminterface;

/**
 * Runnable调度类
 */
public interface TaskHandler {
    /**
     * 定时执行
     *
     * @param task        要执行的任务
     * @param millisecond 定时时间
     * @return 结果
     */
    boolean postDelayed(Runnable task, long millisecond);

    /**
     * 立即执行
     *
     * @param task 任务
     */
    void post(Runnable task);

    /**
     * 清空任务队列
     */
    void clearCallbacks();
}
