package com.pelvador.uilibs.watch.bean;

/**
 * The user's sign-up to an exam.
 */
public class SignUp {
    private String id;
    private int status;

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }
}
