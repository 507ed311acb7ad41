package com.seltarel.app.makeachoice.utils;

/**
 * 一个用于游戏循环高精度时间计算的类
 * 该类只使用 System.nanoTime() 方法获得时间，而不是使用 System.currentTimeMillis()。
 * <p>
 * 用法：
 * <p>
 * 首先调用 start() 方法启动这个计时器，然后用 timeElapsed 方法得到距离上次调用有多少时间流逝,
 * 另外用 getCurrentTime() 函数得到从这个计时器开始启动到现在的时间：
 * </p>
 * <p>
 * PrecisionTimer pt = new PrecisionTimer();
 * pt.start();
 * while(true) {
 * System.out.print(".");
 * Thread.sleep(100);
 * System.out.println( pt.timeElapsed() + "  " + pt.getCurrentTime() );
 * }
 * </p>
 */

public class PrecisionTimer {

    private long startTime = 0;//时间戳开始时间
    private long currentTime = 0;//当前时间

    private long lastTime = 0;//上次滴答的时间戳
    private long nextTime = 0;//下次滴答的时间戳
    private long frameTime;//下次滴答与上次滴答的间隔 计时器正常应该走多久（一帧）（纳秒）

    private double timeElapsed = 0;//本次滴答与上次滴答的间隔
    private boolean smoothUpdates;//平滑更新
    private long lastTimeInTimeElapsed;
    private double lastTimeElapsed;

    private double timeScale;//时间级别
    private double normalFPS;//多少帧每秒 正常
    private double slowFPS = 1;//多少帧每秒 慢的

    private boolean started;//是否启动中

    public PrecisionTimer() {
        timeScale = 1000.0;
    }

    /**
     * Creates a new instance of PrecisionTimer
     */
    public PrecisionTimer(double FPS) {
        //设置帧率
        normalFPS = FPS;

        timeScale = 1000.0;

        // At 60 FPS this is 16,666,666 ns per frame. The no-argument constructor leaves normalFPS
        // and frameTime at 0.
        frameTime = (long) (1000000000.0 / normalFPS);

    }

    //启动计时器
    public void start() {
        started = true;
        timeElapsed = 0;
        lastTime = System.nanoTime();
        startTime = lastTime;

        lastTimeInTimeElapsed = lastTime;

        nextTime = lastTime + frameTime;
    }

    //检查是否到下一帧
    public boolean readyForNextFrame() {
        // 没有设置帧率时输出错误并返回false
        if (normalFPS == 0) {
            System.err.println("没有设置帧率!");
            return false;
        }

        currentTime = System.nanoTime();

        // Strictly later: a call landing exactly on nextTime waits for the next check.
        if (currentTime > nextTime) {//是否到下一帧
            // Nanoseconds divided by 1000, so 16,700,000 ns gives 16700.0.
            timeElapsed = (currentTime - lastTime) / timeScale;
            lastTime = currentTime;

            // The next deadline counts from now, not from the old deadline, so late frames never
            // queue up catch-up frames.
            nextTime = currentTime + frameTime;
            return true;
        }

        return false;
    }

    public double timeElapsed() {
        //保存上次的间隔
        lastTimeElapsed = timeElapsed;

        //计算上次调用本方法与本次调用的间隔
        currentTime = System.nanoTime();
        // Nanoseconds divided by 1000, so 1,000,000 ns gives 1000.0. This shares the timeElapsed
        // field with readyForNextFrame.
        timeElapsed = (currentTime - lastTimeInTimeElapsed) / timeScale;
        lastTimeInTimeElapsed = currentTime;

        if (smoothUpdates) {//是否使用平滑过滤器
            // Any interval of at least five times the previous one returns 0. The first call after
            // start compares against 0, so with smoothing on it always returns 0.
            if (timeElapsed < lastTimeElapsed * 5) {
                return timeElapsed;
            }
            return 0;
        } else {
            return timeElapsed;
        }
    }

    /**
     * 获得从计时器启动到现在所经过的时间
     *
     * @return 启动到现在所经过的时间
     */
    public double getCurrentTime() {
        // Uses the same scaling as timeElapsed(); calling this before start() measures from 0.
        return (System.nanoTime() - startTime) / timeScale;
    }

    /**
     * 获得正常帧率
     *
     * @return 正常帧率
     */
    public double getNormalFPS() {
        return normalFPS;
    }

    public double getSlowFPS() {
        return slowFPS;
    }

    /**
     * 该计时器是否启动
     *
     * @return 该计时器是否启动
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * 设置是否使用平滑过滤器
     */
    public void setSmoothUpdates(boolean smoothUpdates) {
        this.smoothUpdates = smoothUpdates;
    }
}
