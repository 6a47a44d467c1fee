/*
 * Wraps a single int total score, which reads 0 until setTotalScore is called.
 */
package com.pelvador.uilibs.watch.bean;

public class PaperClass {
    private int totalScore;

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getTotalScore() {
        return totalScore;
    }

}
