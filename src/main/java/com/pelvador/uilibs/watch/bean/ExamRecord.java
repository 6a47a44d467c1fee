package com.pelvador.uilibs.watch.bean;

/**
 * The user's latest record of an exam: status is a number in a string (below 4: still being
 * marked), submitTime is set once the paper was handed in.
 */
public class ExamRecord {
    private String status;
    private String submitTime;

    public String getStatus() {
        return status;
    }

    public String getSubmitTime() {
        return submitTime;
    }
}
