/*
 * Holds the data of one playable media item as a Serializable bean with plain getters and setters.
 * Most string getters substitute a default when StringUtils.isEmpty reports the field empty.
 * Callers then get "" for ids and text, "0" for resume data and the two time totals, "00:00:00"
 * for time and a string resource for the title. course_id and mediaSize are returned exactly as
 * stored.
 */
package com.zxy.studentapp.common.bean;

import android.content.Context;

import com.alritec.commonlib.utils.ResourceUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.common.utils.StringUtils;

import java.io.Serializable;

public class MediaPlayBean implements Serializable {
    /**
     * 本对象的序列化版本号
     */
    private static final long serialVersionUID = 1L;

    private String scorm_id;
    private String item_id;
    private String course_id;
    private String mideaUrl;
    private String suspenddata;
    private String mediaTitle;
    private String urlType;
    private String time;
    private int mediaSize;
    private String lesson_status;
    private String registerId;

    /**
     * Unlike the other id getters, returns the raw field, which may be null.
     */
    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
    }

    public String getScorm_id() {
        return StringUtils.isEmpty(scorm_id) ? "" : scorm_id;
    }

    public void setScorm_id(String scorm_id) {
        this.scorm_id = scorm_id;
    }

    public String getItem_id() {
        return StringUtils.isEmpty(item_id) ? "" : item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public String getMideaUrl() {
        return StringUtils.isEmpty(mideaUrl) ? "" : mideaUrl;
    }

    public void setMideaUrl(String mideaUrl) {
        this.mideaUrl = mideaUrl;
    }

    public String getSuspenddata() {
        // Empty resume data reads as "0" rather than "".
        return StringUtils.isEmpty(suspenddata) ? "0" : suspenddata;
    }

    public void setSuspenddata(String suspenddata) {
        this.suspenddata = suspenddata;
    }

    /**
     * Needs a Context only to load the fallback string R.string.common_pause_no when no title is
     * set.
     */
    public String getMediaTitle(Context activity) {
        return StringUtils.isEmpty(mediaTitle) ? ResourceUtils.getString(activity, R.string.common_pause_no) : mediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
    }

    public String getUrlType() {
        return StringUtils.isEmpty(urlType) ? "" : urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public String getTime() {
        // Empty time reads as "00:00:00", an hours:minutes:seconds text.
        return StringUtils.isEmpty(time) ? "00:00:00" : time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Primitive int, so it is 0 when never set.
     */
    public int getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(int mediaSize) {
        this.mediaSize = mediaSize;
    }

    public String getLesson_status() {
        return StringUtils.isEmpty(lesson_status) ? "" : lesson_status;
    }

    public void setLesson_status(String lesson_status) {
        this.lesson_status = lesson_status;
    }

    public String getRegisterId() {
        return StringUtils.isEmpty(registerId) ? "" : registerId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    /**
     * Declared after the methods but serialized like the fields above; both getters fall back to
     * "0".
     */
    private String totalTime;
    private String vedioTime;

    public String getTotalTime() {
        return StringUtils.isEmpty(totalTime) ? "0" : totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getVedioTime() {
        return StringUtils.isEmpty(vedioTime) ? "0" : vedioTime;
    }

    public void setVedioTime(String vedioTime) {
        this.vedioTime = vedioTime;
    }
}
