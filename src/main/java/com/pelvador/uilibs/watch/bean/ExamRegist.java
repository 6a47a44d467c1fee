/*
 * Holds two String values, exam times and pass status, each with a plain getter and setter that
 * store and return null unchanged.
 */
package com.pelvador.uilibs.watch.bean;

public class ExamRegist {
    private String examTimes;
    private String passStatus;

    public void setExamTimes(String examTimes) {
        this.examTimes = examTimes;
    }

    public String getExamTimes() {
        return examTimes;
    }

    public void setPassStatus(String passStatus) {
        this.passStatus = passStatus;
    }

    public String getPassStatus() {
        return passStatus;
    }
}
