package com.alritec.commonlib.view.score;

/**
 * A score as the score URL answers it: the user's score and the business's average, both ten per
 * star.
 */
public class ScoreResultBean {
    private int score;
    private int avgScore;

    public int getScore() {
        return score;
    }

    public int getAvgScore() {
        return avgScore;
    }
}
