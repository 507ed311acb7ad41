/*
 * Runs posted Runnables one after another on a single low-priority background thread that owns its
 * own Looper, shared through a lazily created singleton. The constructor starts that thread and
 * spins until it has built its Handler, so each post and remove method can forward straight to
 * that Handler. destroy queues a quit ahead of pending tasks and drops the instance, so the next
 * getInstance call builds a fresh thread.
 */
package com.seltarel.app.makeachoice.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * <p>用于处理非主线程的任务的单例类
 * <p>TaskLooper是一个类似于HandlerThread的线程，
 * 在TaskLooper中，所有代码都可以得到顺序执行，
 * 想要在子线程中执行代码时，直接调用post方法，
 * TaskLooper会将代码放到Message队列中，由子线程依次执行。
 * <b>注意：由于所有任务都是顺序执行的，因此
 * 显然不能在TaskLooper中执行耗时操作，否则所有任务的
 * 执行都可能会被阻塞。</b>
 *
 */
public class TaskLooper {
    public static final String TAG = "TaskLooper";

    //单例变量
    private static TaskLooper mInstance;

    //用于处理线程
    private LooperThread mLooperThread;

    private TaskLooper() {
        mLooperThread = new LooperThread();
        // 子线程使用最低优先级
        mLooperThread.setPriority(Thread.MIN_PRIORITY);
        // 启动子线程
        mLooperThread.start();
        // 保证子线程的Handler创建成功后 再返回此对象
        while (!mLooperThread.started) {}
    }


    /**
     * 销毁
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance.mLooperThread.quit();
            mInstance = null;
        }
    }

    /**
     * 添加一个任务到线程的任务队列
     *
     * @param r 需要执行的任务
     */
    public void post(Runnable r) {
        mLooperThread.getHandler().post(r);
    }

    /**
     * 添加一个任务到线程的任务队列最前面
     *
     * @param r 需要执行的任务
     */
    public void postAtFrontOfQueue(Runnable r) {
        mLooperThread.getHandler().postAtFrontOfQueue(r);
    }


    /**
     * 提交一个延时任务到线程的任务队列，精确时间将根据前面的任务情况可能会有延迟
     *
     * @param r           需要执行的任务
     * @param delayMillis 延迟的毫秒数
     */
    public void postDelayed(Runnable r, long delayMillis) {
        mLooperThread.getHandler().postDelayed(r, delayMillis);
    }

    /**
     * 提交一个在指定时间执行的任务
     *
     * @param r            需要执行的任务
     * @param uptimeMillis 执行时间（基于SystemClock.uptimeMillis()）
     */
    public void postAtTime(Runnable r, long uptimeMillis) {
        mLooperThread.getHandler().postAtTime(r, uptimeMillis);
    }

    /**
     * 将提交过的任务从请求队列中删除。
     *
     * @param r 需要删除的任务
     */
    public void remove(Runnable r) {
        mLooperThread.getHandler().removeCallbacks(r);
    }

    /**
     * Synchronized so that two threads calling this at once cannot each construct a TaskLooper and
     * start two looper threads.
     */
    public static synchronized TaskLooper getInstance() {
        if (mInstance == null) {
            mInstance = new TaskLooper();
        }
        return mInstance;
    }

    /**
     * 处理子线程
     *
     */
    private class LooperThread extends Thread {

        private Handler mThreadHandler;
        /**
         * Volatile so that the constructor's busy-wait sees the write made on the looper thread.
         */
        private volatile boolean started = false;

        public Handler getHandler() {
            return mThreadHandler;
        }

        /**
         * 请求退出消息循环
         */
        public void quit() {
            // Posted at the front so the quit runs on the looper thread before any tasks still
            // waiting in the queue.
            mThreadHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    // Looper.quit drops every message still queued, so tasks posted before destroy
                    // may never run.
                    mThreadHandler.getLooper().quit();
                }
            });
        }

        @Override
        public void run() {
            Looper.prepare();
            mThreadHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {

                    // Posted Runnables are dispatched directly by the Handler and never reach this
                    // callback; only plain messages are logged here.
                    Log.i(TAG, "handleMessage:" + msg.what);
                    // 返回false 交由Handler继续处理消息
                    return false;
                }
            });
            Log.i(TAG, "Looper开始");
            // Set only after mThreadHandler is assigned, so getHandler never returns null once the
            // constructor has returned.
            started = true;
            //处理消息 直到退出
            Looper.loop();
            Log.i(TAG, "Looper结束");
        }

    }

}
