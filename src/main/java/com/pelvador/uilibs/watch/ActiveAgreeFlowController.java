/*
 * Runs an invited guest's join flow as one RxJava chain: init the interactive room and get a local
 * render view, ask about video in a RenderDialog, ask about audio in a VoiceDialog, then enter the
 * room and publish. One AgreeBean carries both answers through every step. Each step wraps a
 * controller or dialog callback in an Observable.create emitter, so a step emits only when its
 * callback fires. start creates the ActiveController and returns the chain as a
 * ConnectableObservable, so nothing runs until the caller connects it. The other public methods
 * forward to that same controller.
 */
package com.pelvador.uilibs.watch;

import android.content.Context;

import com.pelvador.uilibs.util.dialog.BaseInvitedFlowDialog;
import com.pelvador.uilibs.util.dialog.RenderDialog;
import com.pelvador.uilibs.util.dialog.VoiceDialog;
import com.pelvador.vhallrtc.client.VHRenderView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observables.ConnectableObservable;

public class ActiveAgreeFlowController {
    /**
     * Created only in start and shared by every forwarding method; before start it is null, so
     * those methods would throw NullPointerException.
     */
    private ActiveController activeController;

    /**
     * The steps run strictly in order because each flatMap subscribes to the next Observable only
     * when the previous one emits: init must deliver the render view before the video dialog
     * opens, and the video answer must arrive before the voice dialog. subscribeOn(mainThread)
     * puts the first subscription, and so the init call, on the Android main thread. Later steps
     * subscribe on whatever thread the previous step emitted from.
     */
    public ConnectableObservable<AgreeBean> start(Context context, String appId, String roomId, String userId, String token){
        this.activeController = new ActiveController(context);
        ConnectableObservable<AgreeBean> connectableObservable = this.activeInitObservable(appId, roomId, userId,token)
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<VHRenderView, ObservableSource<AgreeBean>>() {
                    @Override
                    public ObservableSource<AgreeBean> apply(VHRenderView vhRenderView) throws Exception {
                        // A fresh AgreeBean is created here, and every later step fills in and
                        // passes on this same instance.
                        return renderTipObservable(context,vhRenderView,new AgreeBean());
                    }
                })
                .flatMap(new Function<AgreeBean, ObservableSource<AgreeBean>>() {
                    @Override
                    public ObservableSource<AgreeBean> apply(AgreeBean agreeBean) throws Exception {
                        return voiceTipObservable(context,agreeBean);
                    }
                })
                .flatMap(new Function<AgreeBean, ObservableSource<AgreeBean>>() {
                    @Override
                    public ObservableSource<AgreeBean> apply(AgreeBean agreeBean) throws Exception {
                        return startPublishObservable(agreeBean);
                    }
                })
                .publish();
        // This internal subscriber ignores results. Its role is the error branch: when any step
        // fails, such as an init error forwarded by ActiveInitEmiter, it releases the controller's
        // room and render view.
        connectableObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<AgreeBean>() {
            @Override
            public void accept(AgreeBean bean) throws Exception {

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                activeController.release();
            }
        });
        return connectableObservable;
    }

    /**
     * Sends both device switch requests to the server; the controller's local camera and mic flags
     * change only once each request succeeds.
     */
    public void initDeviceState(boolean openCamera,boolean openMic){
        activeController.onSwitchVideo(openCamera);
        activeController.onSwitchAudio(openMic);
    }

    public void switchMic(){
        activeController.switchMicActioon();
    }

    public void switchCamera(){
        activeController.switchCameraAction();
    }

    public void registerCameraCallback(ActiviteSwitchCallBack callback){
        activeController.setCameraSwitchCallback(callback);
    }

    public void registerMicCallback(ActiviteSwitchCallBack callback){
        activeController.setMicSwitchCallback(callback);
    }

    public void exitInvite(ActiviteSwitchCallBack callback){
        activeController.exitInvite(callback);
    }

    public void switchCameraIndex() {
        activeController.switchCameraIndexAction();
    }

    /**
     * Sets the controller's local camera and mic flags with no server request; switchMic and
     * switchCamera then toggle from these values.
     */
    public void initStreamRule(boolean openCamera, boolean openMic) {
        activeController.initStreamRule(openCamera, openMic);
    }

    /**
     * Bridges the publish step: when the controller reports the stream published, it emits the
     * AgreeBean and completes, which ends the chain. isSuccess is not read, so the bean is emitted
     * the same way for either value.
     */
    private class StartPublishEmitter implements ActiveController.StartPublishCallback{
        private ObservableEmitter observableEmitter;
        private AgreeBean agreeBean;

        public StartPublishEmitter(ObservableEmitter observableEmitter, AgreeBean bean) {
            this.observableEmitter = observableEmitter;
            this.agreeBean = bean;
        }

        @Override
        public void callback(boolean isSuccess) {
            observableEmitter.onNext(agreeBean);
            observableEmitter.onComplete();
        }
    }

    private Observable<AgreeBean> startPublishObservable(AgreeBean agreeBean){
        return Observable.create(new ObservableOnSubscribe<AgreeBean>() {
            @Override
            public void subscribe(ObservableEmitter<AgreeBean> observableEmitter) throws Exception {
                // start enters the room; the controller publishes once connected and calls back
                // after the stream is published.
                activeController.start(new StartPublishEmitter(observableEmitter,agreeBean));
            }
        });
    }

    /**
     * Bridges init: callback receives the render view after a successful init request, and onError
     * receives the message after a failed one.
     */
    private class ActiveInitEmiter implements ActiveController.InitCallBack{
        private ObservableEmitter<VHRenderView> observableEmitter;

        public ActiveInitEmiter(ObservableEmitter<VHRenderView> observableEmitter) {
            this.observableEmitter = observableEmitter;
        }

        @Override
        public void callback(VHRenderView vhRenderView) {
            // Emits without completing; the render-dialog step subscribes as soon as this item
            // arrives.
            observableEmitter.onNext(vhRenderView);
        }

        @Override
        public void onError(String msg) {
            // A failed init ends the flow, which releases the room and devices.
            observableEmitter.onError(new Throwable(msg));
        }
    }

    private Observable<VHRenderView> activeInitObservable(String appId, String roomId, String userId, String token){
        return Observable.create(new ObservableOnSubscribe<VHRenderView>() {
            @Override
            public void subscribe(ObservableEmitter<VHRenderView> observableEmitter) throws Exception {
                activeController.init(appId,roomId,userId,token,new ActiveInitEmiter(observableEmitter));
            }
        });
    }

    /**
     * Holds the user's two answers. Both start false and are set only by the dialog emitters
     * below.
     */
    public class AgreeBean{
        boolean agreeVideo;
        boolean agreeVoice;
    }

    /**
     * Shared base for the two dialog bridges. Each subclass writes one answer into the shared
     * bean, emits it and completes, so the step ends after the dialog's first answer or timeout.
     */
    private abstract class MeidaAgreeEmitter implements BaseInvitedFlowDialog.OptionCallBack{
        protected ObservableEmitter<AgreeBean> observableEmitter;
        protected AgreeBean agreeBean;

        public MeidaAgreeEmitter(ObservableEmitter<AgreeBean> observableEmitter, AgreeBean bean) {
            this.observableEmitter = observableEmitter;
            this.agreeBean = bean;
        }
    }

    private class RenderAgreeEmitter extends MeidaAgreeEmitter{

        public RenderAgreeEmitter(ObservableEmitter<AgreeBean> observableEmitter, AgreeBean bean) {
            super(observableEmitter, bean);
        }

        @Override
        public void option(boolean isAgree) {
            agreeBean.agreeVideo = isAgree;
            observableEmitter.onNext(agreeBean);
            observableEmitter.onComplete();
        }

        @Override
        public void timeout() {
            // A timeout counts as declining video, so the flow still moves on to the voice
            // question.
            agreeBean.agreeVideo = false;
            observableEmitter.onNext(agreeBean);
            observableEmitter.onComplete();
        }
    }

    private class VoiceAgreeEmitter extends MeidaAgreeEmitter{

        public VoiceAgreeEmitter(ObservableEmitter<AgreeBean> observableEmitter, AgreeBean agreeBean) {
            super(observableEmitter, agreeBean);
        }

        @Override
        public void option(boolean isAgree) {
            agreeBean.agreeVoice = isAgree;
            observableEmitter.onNext(agreeBean);
            observableEmitter.onComplete();
        }

        @Override
        public void timeout() {
            // A timeout counts as declining audio, so the flow still moves on to publishing.
            agreeBean.agreeVoice = false;
            observableEmitter.onNext(agreeBean);
            observableEmitter.onComplete();
        }
    }

    private Observable<AgreeBean> renderTipObservable(Context context, VHRenderView vhRenderView, AgreeBean agreeBean){
        return Observable.create(new ObservableOnSubscribe<AgreeBean>() {
            @Override
            public void subscribe(ObservableEmitter<AgreeBean> observableEmitter) throws Exception {
                // The dialog is built with the render view, and its option or timeout callback
                // emits the bean.
                new RenderDialog(context, vhRenderView, new RenderAgreeEmitter(observableEmitter,agreeBean));
            }
        });
    }

    private Observable<AgreeBean> voiceTipObservable(Context context, AgreeBean agreeBean){
        return Observable.create(new ObservableOnSubscribe<AgreeBean>() {
            @Override
            public void subscribe(ObservableEmitter<AgreeBean> observableEmitter) throws Exception {
                new VoiceDialog(context, new VoiceAgreeEmitter(observableEmitter, agreeBean));
            }
        });
    }

    /**
     * Releases the controller directly; the internal subscriber does the same when a step fails.
     */
    public void release() {
        activeController.release();
    }

    public void setExitCallback(ActiviteSwitchCallBack activiteSwitchCallBack) {
        activeController.setExitSwitchCallback(activiteSwitchCallBack);
    }
}
