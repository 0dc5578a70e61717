/*
 * Immutable result of a ping run: loss rate, average delay and target IP, set once in the
 * constructor and read only through getters.
 */
package com.bravalio.platform.android.model;

/**
 * Ping结果数据封装
 *
 */
public class PingResult {
    private double lossRate; // 丢包率
    private int averageDelay; // 平均ping值
    private String targetIp;

    /**
     *
     * @param lossRate ping操作丢包率
     * @param averageDelay ping平均值
     * @param targetIp ping的ip地址
     */
    public PingResult(double lossRate, int averageDelay, String targetIp) {
        // The arguments just below overwrite these defaults, so each field ends up holding exactly
        // what the caller passed, including null for targetIp.
        this.lossRate = 0;
        this.averageDelay = 0;
        this.targetIp = "";

        this.lossRate = lossRate;
        this.averageDelay = averageDelay;
        this.targetIp = targetIp;
    }

    public double getLossRate() {
        return lossRate;
    }

    public int getAverageDelay() {
        return averageDelay;
    }

    public String getTargetIp() {
        return targetIp;
    }
}
