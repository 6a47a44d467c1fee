/*
 * onCreate reads the param and type, sets up the details and Q&A fragments and loads the webinar
 * info, asking for playback info when type is 2; a load error ends the screen. joinRoom stores the
 * info, publishes the join id, and registers an H5MessageChange built with this activity before
 * entering the message room, after which events arrive at onEvent and onChatMessageReceived.
 * Question events go to the Q&A fragment, and an invite starts goOnStage. handsUp, onStage and
 * flowController are shared by handUp, onEvent, goOnStage and leftStage, and leftStage is the one
 * place that resets all three.
 */
package com.pelvador.uilibs.watch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.business.ChatServer;
import com.pelvador.business.H5MessageChange;
import com.pelvador.business.MessageServer;
import com.pelvador.business.NewH5ImManager;
import com.pelvador.business.PelvadorSDK;
import com.pelvador.business.core.IInteractiveNetApi;
import com.pelvador.business.data.RequestCallback;
import com.pelvador.business.data.WebinarInfo;
import com.pelvador.business.data.WebinarInfoRemote;
import com.pelvador.business.data.source.WebinarInfoDataSource;
import com.pelvador.business.impl.PelvadorNetApiFactory;
import com.pelvador.uilibs.BasePresenter;
import com.pelvador.uilibs.R;
import com.pelvador.uilibs.WatchParam;
import com.pelvador.uilibs.chat.ChatContract;
import com.pelvador.uilibs.chat.QuestionFragment;
import com.pelvador.uilibs.util.PelvadorUtil;
import com.pelvador.vhss.CallBack;
import com.pelvador.vhss.data.WebinarInfoData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observables.ConnectableObservable;

/**
 * Watching a live (type 1) or its playback (type 2): the live's details and its Q&A, fed by the
 * webinar's message link, and going on stage when the host invites the viewer.
 */
public class WatchActivity extends FragmentActivity implements ChatContract.ChatPresenter, BasePresenter,
        MessageServer.Callback, ChatServer.Callback {
    private WatchParam param;
    /**
     * 1 live, 2 playback; 1 when the intent has no type.
     */
    private int type;
    /**
     * Null until the info loads, which makes handUp a no-op; dataChange later replaces it.
     */
    private WebinarInfo webinarInfo;
    /**
     * Set only by joinRoom; onDestroy leaves the message room only when it is set.
     */
    private H5MessageChange messageListener;
    private DetailFragment detailFragment;
    private QuestionFragment questionFragment;
    /**
     * Non-null while a stage flow is running, so onEvent ignores invites meanwhile; leftStage
     * clears it.
     */
    private ActiveAgreeFlowController flowController;
    private final IInteractiveNetApi interactiveApi = PelvadorNetApiFactory.createInteractiveApi();
    /**
     * Set only when apply or cancelApply succeeded; cleared on going on stage and on leaving it.
     */
    private boolean handsUp;
    private boolean onStage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelvador_watch_activity);
        param = (WatchParam) getIntent().getSerializableExtra("param");
        type = getIntent().getIntExtra("type", 1);
        ((TextView) findViewById(R.id.watch_title)).setText(param.pelvadorDetailInfo.getSubject());
        findViewById(R.id.watch_back).setOnClickListener(v -> finish());

        detailFragment = DetailFragment.newInstance(param.pelvadorDetailInfo, type);
        detailFragment.setPresenter(this);
        questionFragment = QuestionFragment.newInstance(param.pelvadorDetailInfo, type, false);
        questionFragment.setPresenter(this);
        // Both fragments share one container and the tabs only show and hide them, so neither is
        // recreated and each keeps its state.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.watch_fragment_container, detailFragment)
                .add(R.id.watch_fragment_container, questionFragment)
                .hide(questionFragment)
                .commit();
        findViewById(R.id.watch_tab_detail).setOnClickListener(v -> showTab(detailFragment, questionFragment));
        findViewById(R.id.watch_tab_question).setOnClickListener(v -> showTab(questionFragment, detailFragment));

        WebinarInfoRemote.getInstance().getWatchWebinarInfo(type == 2, param.watchId, param.loginName, "", param.key,
                PelvadorSDK.getUserId(), "", new WebinarInfoDataSource.LoadWebinarInfoCallback() {
                    @Override
                    public void onWebinarInfoLoaded(String msg, WebinarInfo info) {
                        joinRoom(info);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        Toast.makeText(WatchActivity.this, msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    private void showTab(Fragment show, Fragment hide) {
        getSupportFragmentManager().beginTransaction().show(show).hide(hide).commit();
    }

    private void joinRoom(WebinarInfo info) {
        // The load may finish after the user left; skipping then avoids registering a listener
        // that onDestroy has already passed by.
        if (isFinishing()) {
            return;
        }
        webinarInfo = info;
        PelvadorUtil.joinId = info.getWebinarInfoData().join_info.join_id;
        messageListener = new H5MessageChange(this, this, info, new H5MessageChange.WebinarInfoChangeCallBack() {
            @Override
            public void dataChange(WebinarInfo changed) {
                // Keeps webinarInfo current, since handUp and goOnStage read the room id from it.
                webinarInfo = changed;
            }

            @Override
            public void kickedOut() {
                // Finishing leads to onDestroy, which unregisters the listener and leaves the
                // room.
                finish();
            }
        });
        // The listener is set before entering, so it is in place for whatever the room sends once
        // entered.
        NewH5ImManager.getInstance().setMessageListener(messageListener);
        NewH5ImManager.getInstance().enterRoom(info.getWebinarInfoData());
    }

    /************************************* Q&A **************************************/

    @Override
    public void showChatView(boolean emoji, Object param, int type) {
        // emoji and param are not used; type is handed back to performSend with the text, and
        // input of only spaces is trimmed to nothing and not sent.
        EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setView(input)
                .setPositiveButton(R.string.pelvador_send, (dialog, which) -> {
                    String content = input.getText().toString().trim();
                    if (!TextUtils.isEmpty(content)) {
                        questionFragment.performSend(content, type);
                    }
                })
                .setNegativeButton(R.string.pelvador_cancel, null)
                .show();
    }

    @Override
    public void sendQuestion(String content) {
        // Only a failure is shown, as a toast in the Q&A fragment.
        NewH5ImManager.getInstance().sendQuestion(content, new CallBack() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onError(int errorCode, String msg) {
                questionFragment.showToast(msg);
            }
        });
    }

    @Override
    public void onChatMessageReceived(ChatServer.ChatInfo chatInfo) {
        // Only question events that carry data, and only while the fragment has a view; others are
        // dropped.
        if (ChatServer.EVENT_QUESTION.equals(chatInfo.event) && chatInfo.questionData != null && questionFragment.getView() != null) {
            questionFragment.notifyDataChangedQe(chatInfo);
        }
    }

    /************************************* stage **************************************/

    /**
     * Raises the hand (the host then may invite), lowers it, or leaves the stage.
     */
    @Override
    public void handUp() {
        if (webinarInfo == null) {
            return;
        }
        // On stage, the same button leaves: exitInvite ends the flow and leftStage resets the
        // state.
        if (onStage) {
            flowController.exitInvite(this::leftStage);
            return;
        }
        String roomId = webinarInfo.getWebinarInfoData().interact.room_id;
        // Decided before the request and applied only on success, so a failed request leaves
        // handsUp as it was: from false, apply succeeds and it becomes true; the next tap then
        // cancels.
        boolean raise = !handsUp;
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess() {
                handsUp = raise;
                questionFragment.handUpCallBack(raise);
            }

            @Override
            public void onError(int errorCode, String msg) {
                questionFragment.showToast(msg);
            }
        };
        if (raise) {
            interactiveApi.apply(roomId, callback);
        } else {
            interactiveApi.cancelApply(roomId, callback);
        }
    }

    @Override
    public void onEvent(MessageServer.MsgInfo msgInfo) {
        if (questionFragment.getView() != null) {
            questionFragment.notifyMsg(msgInfo);
        }
        // An invite starts the flow only when not on stage, with no flow running and not in
        // playback.
        if (msgInfo.event == MessageServer.EVENT_INVITE && !onStage && flowController == null && type != 2) {
            goOnStage();
        }
    }

    /**
     * Joins the interactive room, asks for video and voice, publishes, then switches the devices
     * as the viewer answered.
     */
    @SuppressLint("CheckResult")
    private void goOnStage() {
        WebinarInfoData data = webinarInfo.getWebinarInfoData();
        flowController = new ActiveAgreeFlowController();
        ConnectableObservable<ActiveAgreeFlowController.AgreeBean> flow =
                flowController.start(this, param.watchId, data.interact.room_id, data.join_info.join_id, param.key);
        // leftStage also runs through the exit callback the controller is given.
        flowController.setExitCallback(this::leftStage);
        // Results come to the main thread because the fragment's views are updated.
        flow.observeOn(AndroidSchedulers.mainThread()).subscribe(agreeBean -> {
            // Once the viewer agrees, the hand counts as lowered, the fragment is told true, and
            // the devices are switched to match the video and voice answers.
            onStage = true;
            handsUp = false;
            questionFragment.handUpCallBack(true);
            flowController.initDeviceState(agreeBean.agreeVideo, agreeBean.agreeVoice);
        }, throwable -> leftStage(false));
        // Connected only after subscribing, since a ConnectableObservable emits nothing before
        // connect and an earlier connect could lose the result.
        flow.connect();
    }

    private void leftStage(boolean success) {
        // success is not used; all three stage fields are cleared so the next invite is accepted.
        onStage = false;
        handsUp = false;
        flowController = null;
        questionFragment.handUpCallBack(false);
    }

    @Override
    public void onMsgServerConnected() {
    }

    @Override
    public void onMsgServerClosed() {
    }

    @Override
    protected void onDestroy() {
        if (flowController != null) {
            flowController.release();
        }
        if (messageListener != null) {
            NewH5ImManager.getInstance().removeMessageListener(messageListener);
            NewH5ImManager.getInstance().leaveRoom();
        }
        super.onDestroy();
    }
}
