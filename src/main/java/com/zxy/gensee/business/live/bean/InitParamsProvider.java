package com.zxy.gensee.business.live.bean;

import android.text.TextUtils;

import com.gensee.common.ServiceType;
import com.gensee.entity.InitParam;
import com.zxy.gensee.utils.DemoConfig;

/**
 * Builds the SDK's InitParam from the live's detail. The attendee join URL "//domain/type/..."
 * gives the site domain and its type (webcast or training). Each method returns null for another
 * type, a malformed URL, or an empty domain, number or name.
 */
public class InitParamsProvider {

    /** Entering from the phone: the chairman with the organizer token, others with the attendee token. */
    public InitParam initMobileParams(GenssInitBean initBean, GenseeDetailBean detailBean, boolean chairman) {
        String token = chairman ? detailBean.getOrganizerToken() : detailBean.getAttendeeToken();
        return build(detailBean, initBean.getName(), initBean.getUid(), token, token);
    }

    /** Watching a PC live with the Player. */
    public InitParam initPlayerParams(GenssInitBean initBean, GenseeDetailBean detailBean) {
        return build(detailBean, initBean.getName(), initBean.getUid(),
                detailBean.getAttendeeToken(), detailBean.getClientAttendeeToken());
    }

    /** Entering a PC live with RtSdk; the result is also kept in DemoConfig for RtComp. */
    public InitParam initPcPublishParams(GenssInitBean initBean, GenseeDetailBean detailBean) {
        InitParam param = build(detailBean, initBean.getName(), initBean.getUid(),
                detailBean.getAttendeeToken(), detailBean.getClientAttendeeToken());
        DemoConfig.getIns().setInitParam(param);
        return param;
    }

    /** A replay: vodId is the recording's number, vodPwd its password. */
    public InitParam initVodeParams(GenseeDetailBean detailBean, long uid, String name, String vodId, String vodPwd) {
        InitParam param = build(detailBean, name, uid, null, null);
        if (param != null) {
            param.setLiveId(vodId);
            param.setVodPwd(vodPwd);
        }
        return param;
    }

    /** webcastToken joins a webcast site, trainingToken a training site. */
    private InitParam build(GenseeDetailBean detailBean, String name, long uid, String webcastToken, String trainingToken) {
        if (detailBean == null || detailBean.getAttendeeJoinUrl() == null) {
            return null;
        }
        String[] urlParts = detailBean.getAttendeeJoinUrl().split("//");
        if (urlParts.length < 2) {
            return null;
        }
        String[] domainAndType = urlParts[1].split("/");
        if (domainAndType.length < 2) {
            return null;
        }
        ServiceType type;
        if ("webcast".equals(domainAndType[1])) {
            type = ServiceType.WEBCAST;
        } else if ("training".equals(domainAndType[1])) {
            type = ServiceType.TRAINING;
        } else {
            return null;
        }
        String domain = domainAndType[0];
        String number = detailBean.getWebCastId();
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(number) || TextUtils.isEmpty(name)) {
            return null;
        }
        InitParam param = new InitParam();
        param.setDomain(domain);
        param.setLiveId(number);
        param.setLoginAccount("");
        param.setLoginPwd("");
        param.setNickName(name);
        param.setJoinPwd(type == ServiceType.WEBCAST ? webcastToken : trainingToken);
        param.setK("");
        param.setUserId(uid);
        param.setServiceType(type);
        return param;
    }
}
