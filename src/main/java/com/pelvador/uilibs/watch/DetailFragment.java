/*
 * Shows the details of a live session handed over in the arguments bundle: title, a description
 * that collapses past 200 characters, start time, publishing organisation, lecturers, average
 * score and a list of linked activities. onCreateView builds all of these and starts the network
 * work: the activity list, the collection state and, when score arguments exist, the scoring
 * state. Tapping an activity either opens a business web page directly or, for type 0, first
 * fetches the user's exam record and shows a tip or a confirm dialog. The collect button flips
 * between a post and a delete request, with isCollect and collectId kept in fields between taps.
 */
package com.pelvador.uilibs.watch;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvador.uilibs.BasePresenter;
import com.pelvador.uilibs.R;
import com.pelvador.uilibs.RequestController;
import com.pelvador.uilibs.PelvadorMessageInstance;
import com.pelvador.uilibs.bean.PelvadorDetailInfo;
import com.pelvador.uilibs.recyclerview.BaseDialogFragment;
import com.pelvador.uilibs.recyclerview.BaseRecyclerAdapter;
import com.pelvador.uilibs.recyclerview.ViewHolder;
import com.pelvador.uilibs.util.ExpendView;
import com.pelvador.uilibs.watch.bean.ExamRootBean;
import com.pelvador.uilibs.watch.bean.LiveActiveBean;
import com.alritec.commonlib.GlobalConstants;
import com.alritec.commonlib.http.HttpUtils;
import com.alritec.commonlib.utils.TimeUtils;
import com.alritec.commonlib.utils.ToastUtils;
import com.alritec.commonlib.view.StaticRatingbar;
import com.alritec.commonlib.view.score.ScoreController;
import com.alritec.commonlib.view.score.ScorePopwindow;
import com.alritec.commonlib.view.share.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class DetailFragment extends Fragment implements WatchContract.DetailView {
    /**
     * Description length in characters above which the text is cut and the expand control is
     * shown; isContentOver and getContent both compare against it.
     */
    private final int OVER_SIZE = 200;
    private PelvadorDetailInfo pelvadorDetailInfo;

    private ScoreController scoreController;

    public DetailFragment() {
        super();
    }

    /**
     * The keys "liveInfo" and "type" are read back in onCreateView; type 2 adds the finish tip
     * before the title and greys it.
     */
    public static DetailFragment newInstance(PelvadorDetailInfo pelvadorDetailInfo, int type) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("liveInfo", pelvadorDetailInfo);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The presenter is ignored; this fragment makes its own requests.
     */
    @Override
    public void setPresenter(BasePresenter presenter) {

    }

    /**
     * Fragment 生命周期
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * collectId is the id of the server's collection entry and is needed to build the delete URL;
     * it is null whenever the item is not collected.
     */
    private boolean isCollect = false;
    private String collectId = null;
    /**
     * Written only by the ScoreController callback and used only to choose the score button label.
     */
    private boolean isScored = false;
    private RecyclerView recyclerView;
    final private List<LiveActiveBean> data = new ArrayList<>();
    /**
     * Business type 1 and 2 get their own labels and any other type keeps the first label. On
     * click only type 0 goes through checkExam; for example, type 3 shows the same label as type 0
     * but opens the web page straight away.
     */
    private BaseRecyclerAdapter<LiveActiveBean> adapter = new BaseRecyclerAdapter<LiveActiveBean>(R.layout.item_active, data) {
        @Override
        public void convertView(ViewHolder holder, LiveActiveBean data, int position) {
            String typeStr = "考试";
            if (data.getLiveBusiness().getBusinessType() == 1) {
                typeStr = "调研";
            } else if (data.getLiveBusiness().getBusinessType() == 2) {
                typeStr = "评估";
            }
            holder.setText(R.id.type, typeStr);

            String title = data.getLiveBusiness().getBusinessName();
            holder.setText(R.id.title, title);

            holder.itemView.setOnClickListener(view -> {
                if (data.getLiveBusiness().getBusinessType() == 0) {
                    checkExam(data);
                } else {
                    openWebUrl(data.getLiveBusiness().getBusinessType(), data.getLiveBusiness().getBusinessId());
                }
            });
        }
    };

    /**
     * 判断考试
     */
    final void checkExam(LiveActiveBean data) {
        // The exam record is looked up by the activity's businessId and parsed into an
        // ExamRootBean before showExamTip decides what to show.
        String url = GlobalConstants.backendUrl + "/api/v1/exam/exam/front/user-record/" + data.getLiveBusiness().getBusinessId();
        HttpUtils.getInsatance(getContext()).getRequest(url, new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                // A non-numeric exam count or status makes Integer.parseInt in showExamTip throw,
                // which lands in this catch and is shown as an error dialog.
                try {
                    if (response.body() != null) {
                        String value = response.body().string();
                        ExamRootBean examRootBean = new Gson().fromJson(value, ExamRootBean.class);
                        showExamTip(examRootBean, data);
                    }
                } catch (Exception e) {
                    showDialogToast("Error:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void failedCallback(String error) {
                showDialogToast("获取考试信息失败！" + error);
            }
        });
    }

    /**
     * Checks run in a fixed order and the first that matches wins: offline exams (supportOffline
     * 2) stop at once, then attempts are counted, then paper generation (status 2) and unfinished
     * grading block the dialog.
     */
    private void showExamTip(ExamRootBean examRootBean, LiveActiveBean data) {
        if (examRootBean.getSupportOffline() == 2) {
            showDialogToast("该考试为线下考试");
            return;
        }
        String content = "";
        // An allowance of 0 means unlimited. Otherwise the remainder is allowance minus used:
        // allowance 3 with "2" used leaves 1, while "3" used stops with the no-attempts message.
        if (examRootBean.getAllowExamTimes() == 0) {
            content = "考试次数：不限制考试次数。";
        } else if (examRootBean.getExamRegist().getExamTimes() != null) {
            if (examRootBean.getAllowExamTimes() - Integer.parseInt(examRootBean.getExamRegist().getExamTimes()) <= 0) {
                showDialogToast("考试次数已用完");
                return;
            } else {
                content = "一共" + examRootBean.getAllowExamTimes() + "次考试机会，还剩" + (examRootBean.getAllowExamTimes() - Integer.parseInt(examRootBean.getExamRegist().getExamTimes()))
                        + "次考试机会。";
            }
        } else {
            content = "总共" + examRootBean.getAllowExamTimes() + "次考试机会。";
        }
        // A record whose status is below 4 and that has a submit time is taken as still being
        // processed, so the user is not let back in.
        if (examRootBean.getStatus() == 2) {
            showDialogToast("试卷正在生成中，请稍后再试");
        } else if (examRootBean.getExamRecord() != null && examRootBean.getExamRecord().getStatus() != null
                && Integer.parseInt(examRootBean.getExamRecord().getStatus()) < 4 && examRootBean.getExamRecord().getSubmitTime() != null) {
            showDialogToast("系统正在处理您的考卷，请稍后再试");
        } else {
            showDialog(content, data);
        }
    }

    /**
     * Confirm opens the business page and then dismisses; cancel only dismisses.
     */
    private void showDialog(String content, LiveActiveBean data) {
        BaseDialogFragment.newInstance(R.layout.dialog_exam_tips,
                null, (holder, dialogFragment, param) -> {
                    holder.setText(R.id.content, content);
                    holder.setOnClickListener(R.id.tv_confirm, view -> {
                        openWebUrl(data.getLiveBusiness().getBusinessType(), data.getLiveBusiness().getBusinessId());
                        dialogFragment.dismiss();
                    });
                    holder.setOnClickListener(R.id.tv_cancel, view -> dialogFragment.dismiss());
                }).setMargin(20).setTransparent(true).show(getFragmentManager());
    }


    /**
     * Used as a short-lived notice: the dialog closes itself 1000 ms after binding, or at once if
     * the fragment no longer has a view to post on.
     */
    private void showDialogToast(String content) {
        BaseDialogFragment.newInstance(R.layout.dialog_exam_toast, null, (holder, dialogFragment, param) -> {
            holder.setText(R.id.content, content);
            if (getView() != null) {
                getView().postDelayed(dialogFragment::dismiss, 1000);
            } else {
                dialogFragment.dismiss();
            }
        }).setMargin(20).setTransparent(true).show(getFragmentManager());
    }

    /**
     * 打开网页
     */
    final void openWebUrl(int type, String businessId) {
        // The token loses its first 8 characters before going into the query string, so a token
        // shorter than 8 throws. liveId comes from pelvadorDetailInfo, which is only set in
        // onCreateView.
        String url = GlobalConstants.backendUrl + "/app/wechat/business-auth.html?token=" + GlobalConstants.token.substring(8) + "&businessType=" + type + "&businessId=" + businessId + "&liveId=" + pelvadorDetailInfo.getId();
        WebUrlActivity.start(getContext(), url);
    }

    @SuppressLint("CheckResult")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_fragment, null);
        Bundle bundle = getArguments();
        // The text fields below fall back to empty strings when the info is null.
        pelvadorDetailInfo = (PelvadorDetailInfo) bundle.getSerializable("liveInfo");
        int type = bundle.getInt("type");
        // title
        TextView title = view.findViewById(R.id.live_detail_title);
        // Type 2 puts the finish tip string in front of the subject.
        title.setText(pelvadorDetailInfo != null ? (type == 2 ? getString(R.string.pelvador_finish_tip) : "") + pelvadorDetailInfo.getSubject() : "");
        if (type == 2) {
            title.setTextColor(Color.parseColor("#999999"));
        }
        // content
        final TextView content = view.findViewById(R.id.live_detail_desc_content);
        // Passing true asks getContent for the cut form, so a long description starts collapsed.
        content.setText(getContent(true, pelvadorDetailInfo != null ? pelvadorDetailInfo.getDesc() : ""));
        // time
        TextView time = view.findViewById(R.id.live_detail_time);
        // The string resource holds a "%" that replace swaps for the value; replace changes every
        // "%" in the resource.
        time.setText(getString(R.string.live_publish_time).replace("%", pelvadorDetailInfo != null ? TimeUtils.transTimeToStrWithoutSecond(pelvadorDetailInfo.getStartTime()) : ""));
        // 发布单位
        TextView publishName = view.findViewById(R.id.live_detail_publish);
        publishName.setText(getString(R.string.live_publish_name).replace("%", pelvadorDetailInfo != null && pelvadorDetailInfo.getReleaseOrg() != null && pelvadorDetailInfo.getReleaseOrg().getName() != null ? pelvadorDetailInfo.getReleaseOrg().getName() : ""));
        // 主讲人
        TextView lecturer = view.findViewById(R.id.live_detail_teacher);
        lecturer.setText(getString(R.string.live_leacture_name).replace("%", lectureNameList()));

        // expend
        ExpendView expendView = view.findViewById(R.id.expend_view);
        // On each toggle the description is rebuilt with the flag from the callback; getContent
        // cuts the text when that flag is true.
        expendView.setText(true);
        expendView.setExpendCallback(new ExpendView.ExpendCallback() {
            @Override
            public void callback(boolean isExpend) {
                String contentStr = getContent(isExpend, pelvadorDetailInfo != null ? pelvadorDetailInfo.getDesc() : "");
                content.setText(contentStr);
            }
        });
        // The toggle appears only when the description is longer than OVER_SIZE, the same case in
        // which getContent would cut it.
        expendView.setVisibility(isContentOver(pelvadorDetailInfo != null ? pelvadorDetailInfo.getDesc() : "") ? View.VISIBLE : View.GONE);

        recyclerView = view.findViewById(R.id.active_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The list outlives the view, so a recreated view loads it afresh.
        data.clear();
        getActiveList();

        // When collected, the delete URL is collectUrl + "/" + collectId; otherwise a post creates
        // the entry and its returned id becomes collectId.
        view.findViewById(R.id.detail_collect_btn).setOnClickListener(v -> {
            if (isCollect) {
                new RequestController().collectDeleteRequest(getActivity(), pelvadorDetailInfo.getCollectUrl().concat("/").concat(collectId)).subscribe(deleted -> {
                    if (deleted) {
                        isCollect = false;
                        collectId = null;
                        // isCollect is already false here, so the ternary picks the uncollect
                        // message and the not-collected icon.
                        ToastUtils.show(getActivity(), getString(isCollect ? R.string.pelvador_collect_suc : R.string.pelvador_uncollect_suc));
                        ((ImageView) view.findViewById(R.id.detail_collect_btn)).setImageResource(isCollect ? R.mipmap.live_icon_collect : R.mipmap.live_icon_cancel_collect);
                    }
                }, throwable -> {
                    ToastUtils.show(getActivity(), getString(R.string.pelvador_action_error));
                });
            } else {
                new RequestController().collectPostRequest(getActivity(), pelvadorDetailInfo.getCollectUrl(), pelvadorDetailInfo.getId(), pelvadorDetailInfo.getSubject())
                        .subscribe(data -> {
                            // Only a reply carrying a non-empty id counts as success; anything
                            // else leaves the state and icon unchanged.
                            if (data != null && !TextUtils.isEmpty(data.getId())) {
                                isCollect = true;
                                collectId = data.getId();
                                ToastUtils.show(getActivity(), getString(isCollect ? R.string.pelvador_collect_suc : R.string.pelvador_uncollect_suc));
                                ((ImageView) view.findViewById(R.id.detail_collect_btn)).setImageResource(isCollect ? R.mipmap.live_icon_collect : R.mipmap.live_icon_cancel_collect);
                            }

                        }, throwable -> {
                            ToastUtils.show(getActivity(), getString(R.string.pelvador_action_error));
                        });
            }
        });

        // The starting state comes from a GET on collectUrl?businessId=<id>: a non-empty id means
        // collected and is kept for a later delete.
        new RequestController().collectGetRequest(getActivity(), pelvadorDetailInfo.getCollectUrl().concat("?businessId=").concat(pelvadorDetailInfo.getId()))
                .subscribe(id -> {
                    isCollect = !TextUtils.isEmpty(id);
                    collectId = id;
                    ((ImageView) view.findViewById(R.id.detail_collect_btn)).setImageResource(isCollect ? R.mipmap.live_icon_collect : R.mipmap.live_icon_cancel_collect);
                }, throwable -> {
                    // On error the icon shows not collected while collectId keeps its old value.
                    isCollect = false;
                    ((ImageView) view.findViewById(R.id.detail_collect_btn)).setImageResource(isCollect ? R.mipmap.live_icon_collect : R.mipmap.live_icon_cancel_collect);
                });

        // Constants.scoreArgs is static; the controller reports whether the user has already
        // scored and the button label follows.
        if (Constants.scoreArgs != null) {
            scoreController = new ScoreController(Constants.scoreArgs.toString(), getActivity(), (scored, scoreBean) -> {
                isScored = scored;
                ((TextView) view.findViewById(R.id.score_tv_btn)).setText(getString(isScored ? R.string.pelvador_scored : R.string.pelvador_not_score));
            });

            scoreController.checkScoreBusiness();
        }

        if (pelvadorDetailInfo != null) {
            // getAvgScore is in tenths, decoded by setScore.
            setScore(view, pelvadorDetailInfo.getAvgScore());
        }

        // Without score arguments there is nothing to score, so the tap does nothing.
        view.findViewById(R.id.score_tv_btn).setOnClickListener(itemView -> {
            if (Constants.scoreArgs == null) {
                return;
            }
            // The popup returns the new score and the update is posted to the button so the label
            // and stars change on the view's thread.
            new ScorePopwindow(getActivity(), getActivity().getWindow().getDecorView(), Constants.scoreArgs.toString(), score -> {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) view.findViewById(R.id.score_tv_btn)).setText(getString(R.string.pelvador_scored));
                        setScore(view, score);
                    }
                };

                itemView.post(task);
            });
        });

        view.findViewById(R.id.detail_share_btn).setOnClickListener(v -> {
            // Sharing is left to the PelvadorMessageInstance singleton.
            PelvadorMessageInstance.getInstance().showSharePop(getActivity());
        });

        return view;
    }

    /**
     * 获取活动列表
     */
    private void getActiveList() {
        // Activities for this live are fetched by its id; results are appended to data, which
        // onCreateView clears before each call.
        String url = GlobalConstants.backendUrl + "/api/v1/live/new/front/business/" + pelvadorDetailInfo.getId();
        HttpUtils.getInsatance(getContext()).getRequest(url, new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                try {
                    if (response.body() != null) {
                        String value = response.body().string();
                        List<LiveActiveBean> activeList = new Gson().fromJson(value, new TypeToken<ArrayList<LiveActiveBean>>() {
                        }.getType());
                        // Items are appended to the same list the adapter holds. A null parse
                        // result throws inside the try and is only logged. This runs on OkHttp's
                        // thread, so the list is told of the change on its own thread.
                        data.addAll(activeList);
                        recyclerView.post(adapter::notifyDataSetChanged);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed request is ignored, so the activity list just stays empty.
            @Override
            public void failedCallback(String error) {
            }
        });
    }

    /**
     * The score is in tenths of a star, so 45 shows as "4.5"; the rating bar shows whole stars.
     */
    private void setScore(View v, int score) {
        TextView scoreTv = v.findViewById(R.id.score_tv);
        String avg = String.valueOf(score / 10);
        // score % 10 is a single digit, so 7 shows as "0.7" and 40 as "4.0".
        scoreTv.setText(avg + "." + score % 10);
        ((StaticRatingbar) v.findViewById(R.id.detail_rating_bar)).setScore(score / 10);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Null or empty text counts as short; exactly 200 characters is not over, matching
     * getContent's cut rule.
     */
    private boolean isContentOver(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        return content.length() > OVER_SIZE;
    }

    /**
     * Empty text shows "-". Every other result starts with two full-width spaces as an indent; a
     * 250-character text with the flag set becomes its first 200 characters plus "......".
     */
    private String getContent(boolean isexpend, String content) {
        if (TextUtils.isEmpty(content)) {
            return "-";
        }
        if (content.length() > OVER_SIZE && isexpend)
            return "　　".concat(content.substring(0, OVER_SIZE).concat("......"));
        else {
            return "　　".concat(content);
        }
    }

    /**
     * Non-empty lecturer names are joined with commas and the trailing comma is cut at its last
     * index, so "A", "", "B" gives "A,B"; no lecturers give an empty string.
     */
    private String lectureNameList() {
        String names = "";
        if (pelvadorDetailInfo != null) {
            if (pelvadorDetailInfo.getLecturers() != null) {
                for (PelvadorDetailInfo.LecturersBean bean : pelvadorDetailInfo.getLecturers()) {
                    if (!TextUtils.isEmpty(bean.getLecturerName()))
                        names = names.concat(bean.getLecturerName()).concat(",");
                }
                if (names.contains(",")) {
                    names = names.substring(0, names.lastIndexOf(","));
                }
            }
        }
        return names;
    }
}
