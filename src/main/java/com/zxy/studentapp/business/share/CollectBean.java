package com.zxy.studentapp.business.share;

/**
 * The collect URL's answer to a POST: the id of the new collection.
 */
public class CollectBean {
    private String id;

    public String getId() {
        return id;
    }
}
