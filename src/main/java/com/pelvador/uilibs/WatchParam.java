package com.pelvador.uilibs;

import com.pelvador.uilibs.bean.PelvadorDetailInfo;

import java.io.Serializable;

/**
 * What a watch screen needs: the webinar to watch, the viewer's key and login.
 */
public class WatchParam implements Serializable {
    public String watchId;
    public String key;
    public String loginThirdId;
    public String loginName;
    public String headCover;
    public PelvadorDetailInfo pelvadorDetailInfo;
}
