package com.pelvador.uilibs.bean;

/**
 * The backend's answer to the broadcast access request.
 */
public class PelvadorPWDResultBean {
    private String pelvadorPassword;
    private String pelvadorThirdUserId;

    public String getPelvadorPassword() {
        return pelvadorPassword;
    }

    public String getPelvadorThirdUserId() {
        return pelvadorThirdUserId;
    }
}
