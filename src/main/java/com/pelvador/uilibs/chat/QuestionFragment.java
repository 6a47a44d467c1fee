/*
 * Shows a live question-and-answer feed as an expandable list, with one group per question and its
 * answers as that group's children. A presenter set through setPresenter pushes question messages
 * into notifyDataChangedQe. There, parseData merges each message into arrayList by question id,
 * and judgeAnswer attaches answers without repeating an answer id. The inner adapter reads
 * arrayList, or myselfList while the mySelf toggle is on, so every data change must refresh
 * myselfList, call notifyDataSetChanged and then call expandItem again. Each question shows at
 * most moreNum answers until its toggle row switches it to the full list, and scroll turns a group
 * and child pair into a flat list position. Mute events from notifyMsg enable or disable the input
 * prompt, and the hands-up and share buttons call the presenter and the message instance.
 */
package com.pelvador.uilibs.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.pelvador.IDView;
import com.pelvador.business.ChatServer;
import com.pelvador.business.MessageServer;
import com.pelvador.uilibs.R;
import com.pelvador.uilibs.PelvadorMessageInstance;
import com.pelvador.uilibs.bean.PelvadorDetailInfo;
import com.pelvador.uilibs.util.ExpendView;
import com.pelvador.uilibs.util.PelvadorUtil;
import com.pelvador.uilibs.util.emoji.EmojiUtils;
import com.alritec.commonlib.utils.DisplayUtils;
import com.alritec.commonlib.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 问答
 */
public class QuestionFragment extends Fragment implements ChatContract.ChatView {
    private static final String END_TAG = "endTag";
    /**
     * Number of answers a collapsed question shows. judgeAnswer stops filling simpleanswers at
     * this size, and getChildView offers the expand toggle only when a question has more answers
     * than this.
     */
    private static int moreNum = 2;
    private CommentExpandAdapter commentExpandAdapter;
    private ExpandableListView expandableListView;
    private ChatContract.ChatPresenter mPresenter;
    /**
     * Every question received, one entry per question id. Its order comes from
     * PelvadorUtil.insertListWithTimeTemp called with the creation-time comparator in parseData.
     */
    private ArrayList<QuestionBean> arrayList = new ArrayList<>();
    /**
     * Subset of arrayList made by filterMySelfQuestion. It holds the same QuestionBean objects, so
     * expanding a question's answers in one view also expands it in the other.
     */
    private ArrayList<QuestionBean> myselfList = new ArrayList<>();
    //true 只显示自己的提问
    boolean mySelf = false;


    /**
     * Packs the activity status and the live info into the arguments that onActivityCreated reads
     * back under the keys "state" and "liveinfo".
     */
    public static QuestionFragment newInstance(PelvadorDetailInfo liveInfo, int activityStatus, boolean showH5Chat) {

        QuestionFragment fragment = new QuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("state", activityStatus);
        bundle.putSerializable("liveinfo",liveInfo);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.watch_question_layout, null);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        expandableListView = getView().findViewById(R.id.lv_chat);
        commentExpandAdapter = new CommentExpandAdapter(expandableListView, getContext());
        expandableListView.setAdapter(commentExpandAdapter);
        // Expands the groups that exist now. Later data changes call expandItem again because
        // groups added to an ExpandableListView start collapsed.
        expandItem();
        expandableListView.setGroupIndicator(null);
        expandableListView.setDivider(null);
        // Returning true consumes every group click, so the user cannot collapse a question and
        // group expansion is driven only by expandItem.
        expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        getView().findViewById(R.id.text_chat_content).setOnClickListener(v -> {
            // Opens the presenter's chat input with no prefilled content; the click does nothing
            // until setPresenter has run.
            if (mPresenter!=null)
            mPresenter.showChatView(false,null,0);
        });
        getView().findViewById(R.id.hands_up).setOnClickListener(v -> {
            mPresenter.handUp();
        });
        getView().findViewById(R.id.visibler_myself).setOnClickListener(v->{
            // Switches between all questions and only the user's own. myselfList is rebuilt only
            // when switching on; switching off makes the adapter read arrayList again. expandItem
            // runs again because the group count changes.
            mySelf=!mySelf;
            if (mySelf){
                filterMySelfQuestion();
            }
            ((ImageView)v).setImageResource(mySelf? R.mipmap.icon_visibler_myself_all:R.mipmap.live_chat_myself);
            commentExpandAdapter.notifyDataSetChanged();
            expandItem();
        });
        int state = getArguments().getInt("state",-1);
        PelvadorDetailInfo liveinfo = (PelvadorDetailInfo) getArguments().getSerializable("liveinfo");
        // The hands-up button is hidden when the status argument is 2, or when the live info's
        // extended mode is 1 or 2. A missing status reads as -1, and a null live info or extend
        // info leaves the button visible.
        if (state==2
                ||(liveinfo!=null&&liveinfo.getPelvadorExtendInfo()!=null&&
                (liveinfo.getPelvadorExtendInfo().getLiveMode()==2||liveinfo.getPelvadorExtendInfo().getLiveMode()==1))){
            getView().findViewById(R.id.hands_up).setVisibility(View.GONE);
        }
        getView().findViewById(R.id.share_btn).setOnClickListener(v->{
            // The share button hands the hosting activity to the shared message instance, which
            // shows the share popup.
            PelvadorMessageInstance.getInstance().showSharePop(getActivity());
        });
    }

    /**
     * Keeps the questions whose join id matches the current user's PelvadorUtil.joinId, in the same
     * order as arrayList. When the filter is turned off, the list is left as is, because nothing
     * reads it then.
     */
    private void filterMySelfQuestion() {
        myselfList.clear();
        for (QuestionBean questionBean:arrayList){
            if (questionBean.getJoinId().equals(PelvadorUtil.joinId)){
                myselfList.add(questionBean);
            }
        }

    }


    private void expandItem() {
        // Walks group indexes 0 to getGroupCount()-1 of whichever list the adapter currently
        // shows; with no questions the loop does nothing.
        for (int i = 0; i < commentExpandAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    @Override
    public void notifyDataChangedQe(ChatServer.ChatInfo info) {
        // A single update refreshes the filter and re-expands groups but, unlike the batch
        // version, does not scroll.
        parseData(info);
        filterMySelfQuestion();
        commentExpandAdapter.notifyDataSetChanged();
        expandItem();
    }

    @Override
    public void notifyDataChangedQe(int type, List<ChatServer.ChatInfo> list) {
        // Messages are merged in list order, so a later message in the batch can add an answer to
        // a question that an earlier message in the same batch created.
        for (ChatServer.ChatInfo info : list) {
            parseData(info);
        }
        filterMySelfQuestion();
        commentExpandAdapter.notifyDataSetChanged();
        expandItem();
        // After a batch, the list jumps to the newest group shown (the filtered list while "only
        // mine" is on) once layout has had 500 ms to settle. With an empty list the group index
        // is -1, the loop adds nothing and the selection becomes 1.
        expandableListView.postDelayed(() -> {
            scroll(expandableListView, commentExpandAdapter, commentExpandAdapter.getGroupCount() - 1, 0);
        }, 500);
    }

    /**
     * The plain-chat callbacks of the contract (clear, chat data, push start, sign-in) are no-ops
     * here, because this view renders only question data.
     */
    @Override
    public void clearChatData() {

    }

    @Override
    public void notifyDataChangedChat(MessageChatData info) {

    }

    @Override
    public void notifyDataChangedChat(int type, List<MessageChatData> list) {

    }

    @Override
    public void showToast(String str) {
        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void performSend(String content, int type) {
        // Every send from the input becomes a question, whatever the type argument is.
        mPresenter.sendQuestion(content);
    }

    @Override
    public void pushStart() {

    }

    @Override
    public void showSignIn(String url, int signInRecordID) {

    }

    @Override
    public void notifyMsg(MessageServer.MsgInfo info) {
        // The prompt is looked up through the activity rather than the fragment's view. Event 34
        // with status 0 shows the same enabled text as event 4, any other status disables the
        // prompt, and unknown events change nothing.
        switch (info.event) {
            case 34://全员禁言
                if (info.status == 0) {
                    ((TextView) (getActivity().findViewById(R.id.text_chat_content))).setText(getText(R.string.live_notban_single));
                    getActivity().findViewById(R.id.text_chat_content).setEnabled(true);
                } else {
                    ((TextView) (getActivity().findViewById(R.id.text_chat_content))).setText(getText(R.string.live_notban_all));
                    getActivity().findViewById(R.id.text_chat_content).setEnabled(false);
                }
                break;
            case 4:
                //单人解除禁言
                getActivity().findViewById(R.id.text_chat_content).setEnabled(true);
                ((TextView) (getActivity().findViewById(R.id.text_chat_content))).setText(getText(R.string.live_notban_single));
                break;
            case 3://单人禁言
                getActivity().findViewById(R.id.text_chat_content).setEnabled(false);
                ((TextView) (getActivity().findViewById(R.id.text_chat_content))).setText(getText(R.string.live_ban_single));
                break;
            default:
                break;
        }
    }

    @Override
    public void handUpCallBack(boolean isHandsUp) {
        // getView is null before the view exists and after it is destroyed, so the icon update is
        // skipped in those cases.
        if (getView() != null)
            ((ImageView) getView().findViewById(R.id.hands_up)).setImageResource(isHandsUp?R.mipmap.live_icon_cancel_publish:R.mipmap.live_icon_publish);
    }

    @Override
    public void setPresenter(ChatContract.ChatPresenter presenter) {
        mPresenter = presenter;
    }

    private void parseData(ChatServer.ChatInfo chatInfo) {
        ChatServer.ChatInfo.QuestionData questionData = chatInfo.questionData;
        QuestionBean owner = null;
        //如果问题已经存在就添加回答信息
        for (QuestionBean item : Collections.synchronizedList(arrayList)) {
            if (item.getId().equals(questionData.id)) {
                owner = item;
                break;
            }
        }
        if (owner == null) {
            owner = new QuestionBean();
            owner.setId(questionData.id);
            owner.setAvator(questionData.avatar);
            owner.setContent(questionData.content);
            owner.setOwner(questionData.nick_name);
            //时间戳
            owner.setTime(questionData.created_time);
            owner.setJoinId(questionData.join_id);
            // The comparator returns true when o1's time, parsed by
            // PelvadorUtil.transTimeStr2long, is greater than o2's; the resulting position depends
            // on that helper.
            PelvadorUtil.insertListWithTimeTemp(arrayList,owner,(o1,o2)->{
                return PelvadorUtil.transTimeStr2long(o1.getTime()) > PelvadorUtil.transTimeStr2long(o2.getTime());
            });
        }
        // An answer is attached only when one is present with a non-empty content and nick name. A
        // message carrying only the question just creates or finds that question.
        if (questionData.answer != null && !TextUtils.isEmpty(questionData.answer.content)
                && !TextUtils.isEmpty(questionData.answer.nick_name)) {
            judgeAnswer(owner, chatInfo);
        }
    }


    /**
     * Counts one row for each earlier group plus its children, then one row for the target group's
     * header, then adds childPosition. Example: with groups of 2 and 3 children, group 2 child 0
     * gives (1+2)+(1+3)+1+0 = 8, the row just after group 2's header at 7. The count matches
     * on-screen rows only when the earlier groups are expanded, as expandItem makes them.
     */
    public static void scroll(ExpandableListView expandList, CommentExpandAdapter adapter, int groupPosition, int childPosition) {
        int index = 0;
        //累加前面每个父布局及其子布局的数目
        for (int i = 0; i < groupPosition; i++) {
            index = index + 1;
            index += adapter.getChildrenCount(i);
        }
        //加上当前父布局
        index = index + 1;
        //加上子布局的索引
        expandList.setSelection(index + childPosition);
    }

    /**
     * Adds the answer carried by chatInfo to questionBean, unless an answer with the same id is
     * already in its full answers list.
     */
    private void judgeAnswer(QuestionBean questionBean, ChatServer.ChatInfo chatInfo) {
        // Despite its type name, this variable holds the answer part of the message, not the
        // question.
        ChatServer.ChatInfo.QuestionData questionData = chatInfo.questionData.answer;

        boolean isExist = false;
        //判断回答id是否存在
        for (Answer answer : questionBean.getAnswers()) {
            if (answer.getId().equals(questionData.id)) {
                isExist = true;
                break;
            }
        }
        if (!isExist && questionData != null) {
            Answer answer = new Answer();
            answer.setId(questionData.id);
            answer.setContent(questionData.content);
            answer.setOwner(questionData.nick_name);
            answer.setRole(questionData.roleName);
            //时间戳
            answer.setTime(questionData.created_time);
            // Every new answer goes into the full list, placed by insertListWithTimeTemp with a
            // comparator that is true when o1's parsed time is less than o2's.
            PelvadorUtil.insertListWithTimeTemp(questionBean.getAnswers(),answer,(o1,o2)->{
                return PelvadorUtil.transTimeStr2long(o1.getTime()) < PelvadorUtil.transTimeStr2long(o2.getTime());
            });


            //如果回答小于2条直接添加
            if (questionBean.simpleanswers.size() < moreNum) {
                questionBean.simpleanswers.add(0, answer);
            }
        }

    }


    /**
     * Caches a child row's views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ASViewHolder {
        IDView roleType;
        TextView owner;
        TextView content;
        TextView time;
    }

    /**
     * Caches a question row's views in the row's tag, in the same way as the answer holder.
     */
    private static class QAViewHolder {
        ImageView avator;
        TextView owner;
        TextView content;
        TextView time;
    }


    /**
     * Serves groups and children from arrayList or myselfList according to the outer mySelf flag.
     * commentBeanList is just a reference that is reassigned from mySelf at the start of each
     * lookup.
     */
    public class CommentExpandAdapter extends BaseExpandableListAdapter {

        private Context context;
        private ArrayList<QuestionBean> commentBeanList;
        /**
         * Kept so the expand toggle in a child row can scroll the list after it re-renders.
         */
        private ExpandableListView expandableListView;

        public CommentExpandAdapter(ExpandableListView expandableListView, Context context) {
            this.context = context;
            this.expandableListView = expandableListView;
        }

        @Override
        public int getGroupCount() {
            return mySelf?myselfList.size():arrayList.size();
        }

        /**
         * 获取指定父列表项中子列表项的数目
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            commentBeanList=mySelf?myselfList:arrayList;
            // An expanded question returns all its answers; a collapsed one returns the at most
            // moreNum entries of simpleanswers.
            if (commentBeanList.get(groupPosition).moreAnswer) {
                return commentBeanList.get(groupPosition).getAnswers().size();
            }
            return commentBeanList.get(groupPosition).getSimpleanswers().size();
        }

        /**
         * 获取指定父列表项
         */
        @Override
        public QuestionBean getGroup(int groupPosition) {
            return mySelf?myselfList.get(groupPosition):arrayList.get(groupPosition);
        }

        /**
         * 获取子列表项中相对应项
         */
        @Override
        public Answer getChild(int groupPosition, int childPosition) {
            commentBeanList=mySelf?myselfList:arrayList;
            if (commentBeanList.get(groupPosition).moreAnswer) {
                return commentBeanList.get(groupPosition).getAnswers().get(childPosition);
            }
            return commentBeanList.get(groupPosition).getSimpleanswers().get(childPosition);
        }

        /**
         * 获取指定父列表项的ID
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * 获取子列表项ID
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Example: group 3, child 2 gives 32. Because hasStableIds returns false, the list
            // does not rely on these ids across data changes.
            return groupPosition * 10 + childPosition;
        }

        /**
         * 标识列是否具有稳定的ID。<br>
         * （ID不引用后端数据或引用后端数据不更改的id为稳定的id）,hasStableIds,返回true时，这意味着之前的引用项仍将指向到相同的项目。
         * （true 说明可以缓存ID）<br>
         * （最好返回false）
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * 获取展示父列表项所对应的View
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            commentBeanList=mySelf?myselfList:arrayList;

            QAViewHolder qaViewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.watch_question_group_item, null, false);
                qaViewHolder = new QAViewHolder();
                qaViewHolder.avator = convertView.findViewById(R.id.question_owner_avator);
                qaViewHolder.content = convertView.findViewById(R.id.question_content);
                qaViewHolder.owner = convertView.findViewById(R.id.question_owner);
                qaViewHolder.time = convertView.findViewById(R.id.question_time);
                convertView.setTag(qaViewHolder);
            }
            // The holder is read back from the tag for both fresh and recycled rows, so the tag
            // set above must be present on every row this adapter inflates.
            qaViewHolder = (QAViewHolder) convertView.getTag();
            // The corner radius is half of 50 dp in pixels. For example, 100 px at density 2 gives
            // a radius of 50.
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.mipmap.live_chat_avator)
                    .transform(new RoundedCorners(DisplayUtils.dip2px(context, 50) / 2));
            Glide.with(context).load(commentBeanList.get(groupPosition).getAvator()).apply(requestOptions).into(qaViewHolder.avator);
            qaViewHolder.owner.setText(commentBeanList.get(groupPosition).getOwner());
            // Emoji codes are converted to a Spannable, and the content is prefixed with four
            // full-width spaces, so the first line starts indented.
            Spannable spanText = EmojiUtils.getEmojiText(context, "　　　　" + commentBeanList.get(groupPosition).getContent());
            qaViewHolder.content.setText(spanText, TextView.BufferType.SPANNABLE);
            // The stored time string is converted by TimeUtils.transTime2Long and then formatted
            // by transTimeOnlyHourAndMinute.
            String timeStr = TimeUtils.transTimeOnlyHourAndMinute(TimeUtils.transTime2Long(commentBeanList.get(groupPosition).getTime()));
            qaViewHolder.time.setText(timeStr);


            return convertView;
        }

        /**
         * 获取一个视图用来显示给定父列表项的子列表项的数据
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            commentBeanList=mySelf?myselfList:arrayList;

            ASViewHolder asViewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.watch_question_child_item, null, false);
                asViewHolder = new ASViewHolder();
                asViewHolder.owner = convertView.findViewById(R.id.child_owner);
                asViewHolder.content = convertView.findViewById(R.id.child_content);
                asViewHolder.time = convertView.findViewById(R.id.answer_time);
                asViewHolder.roleType = convertView.findViewById(R.id.question_answer_type);
                convertView.setTag(asViewHolder);
            }
            // A recycled row may still carry the last-row margin or the toggle from an earlier
            // use, so both are reset before the position-specific styling below.
            convertView.findViewById(R.id.expend_tv).setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) convertView.findViewById(R.id.answer_bg).getLayoutParams()).bottomMargin = 0;
            // The last visible child closes the group with the last-row background and a 20 dp
            // bottom margin. When the question has more than moreNum answers (for example 3 > 2),
            // the row keeps the middle background and shows the toggle instead, and the toggle is
            // given the inverse of moreAnswer.
            if (isLastChild) {
                convertView.findViewById(R.id.answer_bg).setBackgroundResource(R.drawable.qa_answer_last_bg);
                ((RelativeLayout.LayoutParams) convertView.findViewById(R.id.answer_bg).getLayoutParams()).bottomMargin = DisplayUtils.dip2px(context, 20);
                if (commentBeanList.get(groupPosition).getAnswers().size() > moreNum) {
                    convertView.findViewById(R.id.answer_bg).setBackgroundResource(R.drawable.qa_answer_middle_bg);
                    convertView.findViewById(R.id.expend_tv).setVisibility(View.VISIBLE);

                    ((ExpendView) convertView.findViewById(R.id.expend_tv)).setText(!commentBeanList.get(groupPosition).moreAnswer);
                    convertView.findViewById(R.id.expend_tv).setBackgroundResource(R.drawable.question_expend_bg);
                    View finalConvertView = convertView;
                    ((ExpendView) convertView.findViewById(R.id.expend_tv)).setExpendCallback(isUp -> {
                        commentBeanList.get(groupPosition).setMoreAnswer(!commentBeanList.get(groupPosition).moreAnswer);
                        notifyDataSetChanged();
                        finalConvertView.postDelayed(() -> {
                            scroll(expandableListView, this, groupPosition, 0);
                        }, 200);
                    });
                }
            } else {
                // Rows that are not last use the first-row background for child 0 and the middle
                // background for the others.
                if (childPosition == 0) {
                    convertView.findViewById(R.id.answer_bg).setBackgroundResource(R.drawable.qa_answer_first_bg);
                } else {
                    convertView.findViewById(R.id.answer_bg).setBackgroundResource(R.drawable.qa_answer_middle_bg);
                }
            }
            asViewHolder = (ASViewHolder) convertView.getTag();
            // Answer text is indented with three full-width spaces. getChild picks the expanded or
            // collapsed list the same way getChildrenCount does, so childPosition indexes the same
            // list.
            asViewHolder.content.setText("　　　" + getChild(groupPosition, childPosition).getContent());
            asViewHolder.owner.setText(getChild(groupPosition, childPosition).getOwner());
            String timeStr = TimeUtils.transTimeOnlyHourAndMinute(TimeUtils.transTime2Long(getChild(groupPosition, childPosition).getTime()));
            asViewHolder.time.setText(timeStr);

            return convertView;
        }

        /**
         * 设置子列表是否可选中
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * One question and its answers. answers holds every distinct answer, simpleanswers holds at
     * most moreNum of them for the collapsed view, and moreAnswer records whether this question is
     * expanded.
     */
    private static class QuestionBean {
        private String id;
        private String avator;
        private String time;
        private String owner;
        private String content;
        private String joinId;

        public String getJoinId() {
            return joinId;
        }

        public void setJoinId(String joinId) {
            this.joinId = joinId;
        }

        private boolean moreAnswer;

        public boolean isMoreAnswer() {
            return moreAnswer;
        }

        public void setMoreAnswer(boolean moreAnswer) {
            this.moreAnswer = moreAnswer;
        }

        public List<Answer> getSimpleanswers() {
            return simpleanswers;
        }

        public void setSimpleanswers(List<Answer> simpleanswers) {
            this.simpleanswers = simpleanswers;
        }

        List<Answer> simpleanswers = new ArrayList<>();

        List<Answer> answers = new ArrayList<>();

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public List<Answer> getAnswers() {
            return answers;
        }

        public void setAnswers(List<Answer> answers) {
            this.answers = answers;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAvator() {
            return avator;
        }

        public void setAvator(String avator) {
            this.avator = avator;
        }
    }


    /**
     * One answer. judgeAnswer uses id to skip duplicates, and time is the string parsed for
     * ordering and for display.
     */
    private static class Answer {
        private String time;
        private String owner;
        private String role;
        private String id;
        private String content;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
