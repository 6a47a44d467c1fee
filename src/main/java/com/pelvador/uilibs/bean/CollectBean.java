package com.pelvador.uilibs.bean;

/**
 * A collect (favourite) record of the backend.
 */
public class CollectBean {
    private String id;

    public String getId() {
        return id;
    }
}
