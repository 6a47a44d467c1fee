package com.pelvador.uilibs;

import com.pelvador.business.data.WebinarInfo;

/**
 * What the broadcast screen needs on top of a watch: the webinar to broadcast and the push settings.
 */
public class PushParam extends WatchParam {
    public String broId;
    public String broToken;
    /** Definition of the pushed video (0 low, 1 standard, 2 high). */
    public int pixel_type;
    public int videoBitrate;
    public int videoFrameRate;
    public int bufferSecond;
    public WebinarInfo webinarInfo;
}
