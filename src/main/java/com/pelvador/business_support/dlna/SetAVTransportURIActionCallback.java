/*
 * Sends the renderer its AVTransport URI and reports the result to DMCControl's handler. A failure
 * posts PLAYVIDEOFAILED, whatever the response; a success waits 2 seconds and then posts PLAY so
 * the handler sends the Play action.
 */
package com.pelvador.business_support.dlna;

import android.os.Handler;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;

public class SetAVTransportURIActionCallback extends SetAVTransportURI {
    private Handler handler;

    public SetAVTransportURIActionCallback(Service service, String uri, String metaData, Handler handler) {
        super(service, uri, metaData);
        this.handler = handler;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        this.handler.sendEmptyMessage(DMCControl.PLAYVIDEOFAILED);
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        // The superclass success runs first, before the wait and the PLAY message.
        super.success(actionInvocation);
        try {
            // The sleep blocks the thread Cling delivers success on, so Play is issued no sooner
            // than 2 seconds after the URI is accepted.
            Thread.sleep(2000);
            this.handler.sendEmptyMessage(DMCControl.PLAY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
