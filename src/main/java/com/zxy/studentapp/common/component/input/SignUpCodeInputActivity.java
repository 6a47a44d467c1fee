/*
 * Collects a six-digit sign-up code with an on-screen number pad and returns it to the caller.
 * initContent builds the views: six TextViews as digit boxes and a twelve-cell GridView keypad
 * filled from valueList. Key presses move currentIndex forward as digits are written and back as
 * they are erased. When the sixth box receives a character, its TextWatcher calls initPwdTv.
 * initPwdTv joins the six boxes, clears them, resets currentIndex and finishes the screen with the
 * code under "result".
 */
package com.zxy.studentapp.common.component.input;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alritec.commonlib.utils.DisplayUtils;
import com.alritec.commonlib.utils.ResourceUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.business.BaseActivity;
import com.zxy.studentapp.common.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SignUpCodeInputActivity extends BaseActivity {

    /**
     * Digit boxes in entry order; index 5 is the last box and the one whose change triggers
     * submission.
     */
    private TextView[] tvList = new TextView[6];
    /**
     * Keypad labels by grid position, each a map with a single "name" key.
     */
    private ArrayList<Map<String, String>> valueList = new ArrayList<Map<String, String>>();
    /**
     * Holds the index of the last filled box: -1 means none filled, 5 means all six filled, and
     * the next digit goes to currentIndex+1.
     */
    private int currentIndex = -1;//currentIndex变量用于记录当前输入框的位置
    private GridView gridView;
    private String strCode;

    @Override
    protected void initContent() {
        initView();
        titleView.getTitleTv().setText(R.string.sign_up_code_title);
        titleView.getMoreView().setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getLayout() {
        return R.layout.sign_up_code_layout;
    }

    private void initView() {
        tvList[0] = (TextView) findViewById(R.id.tpwdview_pass1_tv);
        tvList[1] = (TextView) findViewById(R.id.tpwdview_pass2_tv);
        tvList[2] = (TextView) findViewById(R.id.tpwdview_pass3_tv);
        tvList[3] = (TextView) findViewById(R.id.tpwdview_pass4_tv);
        tvList[4] = (TextView) findViewById(R.id.tpwdview_pass5_tv);
        tvList[5] = (TextView) findViewById(R.id.tpwdview_pass6_tv);
        // Only the last box is watched: boxes fill one at a time in order, so a single character
        // here means all six are set.
        tvList[5].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // initPwdTv clears this box too, which fires this watcher again with length 0, so
                // the length check keeps submission from repeating.
                if (editable.toString().length() == 1) {
                    initPwdTv();
                }
            }
        });
        gridView = (GridView) findViewById(R.id.pwdview_keybord_gv);

        setView();
    }

    private void setView() {
        // Positions 0–8 get 1–9, position 9 a blank, position 10 zero and position 11 a blank used
        // as the backspace key.
        int i = 1;
        for (; i < 13; i++) {
            Map<String, String> map = new HashMap<String, String>();
            if (i < 10)
                map.put("name", String.valueOf(i));
            else if (i == 10)
                map.put("name", "");
            else if (i == 11)
                map.put("name", String.valueOf(0));
            else if (i == 12)
                map.put("name", "");
            valueList.add(map);
        }
        gridView.setAdapter(adapter);
        //GridView的键盘的点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0–8 and 10 are digit keys; 9 is the disabled blank.
                if (position < 11 && position != 9) {//点击0-9按钮
                    // With currentIndex from -1 to 4 the pre-increment writes boxes 0 to 5; at 5
                    // all boxes are full and further presses are ignored.
                    if (currentIndex >= -1 && currentIndex < 5) {//判断输入位置————要小心数组越界
                        tvList[++currentIndex].setText(valueList.get(position).get("name"));
                    }
                } else {
                    if (position == 11) {//点击退格键
                        // Clears the box at currentIndex and then steps back, so from 2 it empties
                        // box 2 and leaves currentIndex at 1; at -1 nothing is left to erase.
                        if (currentIndex - 1 >= -1) {//判断是否删除完毕————要小心数组越界
                            tvList[currentIndex--].setText("");
                        }
                    }
                }
            }
        });
    }

    /**
     * Caches the key TextView on each recycled cell so getView skips findViewById.
     */
    public final class ViewHolder {
        public TextView btnKey;
    }

    //实现GridView数据加载
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return valueList.size();
        }

        @Override
        public Object getItem(int position) {
            return valueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // Sizing happens only when a cell is first inflated; recycled cells keep the size
                // they were given.
                convertView = View.inflate(SignUpCodeInputActivity.this, R.layout.item_gride, null);
                holder = new ViewHolder();
                holder.btnKey = (TextView) convertView.findViewById(R.id.pwdview_gv_bord_tv_item);
                ViewGroup.LayoutParams params = holder.btnKey.getLayoutParams();
                // Each key is a quarter of the space_size_240 dimension tall.
                params.height = (int) (ResourceUtils.getDimens(SignUpCodeInputActivity.this, R.dimen.space_size_240) / 4.0F);
                holder.btnKey.setLayoutParams(params);
                // setTextSize(float) reads its argument as sp, so the pixel dimension pwd_text is
                // converted with px2dip before it is passed.
                holder.btnKey.setTextSize(DisplayUtils.px2dip(SignUpCodeInputActivity.this, ResourceUtils.getDimens(SignUpCodeInputActivity.this, R.dimen.pwd_text)));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.btnKey.setText(valueList.get(position).get("name"));
            // The blank cell at 9 is greyed and disabled, and position 11 shows the delete icon as
            // its background instead of text.
            if (position == 9) {
                holder.btnKey.setBackgroundColor(Color.argb(0xFF, 0xF3, 0xF3, 0xF3));
                holder.btnKey.setEnabled(false);
            }

            if (position == 11) {
                Drawable drawable = getResources().getDrawable(R.drawable.new_delete);
                holder.btnKey.setBackgroundDrawable(drawable);
            }
            return convertView;
        }
    };

    /**
     * 拼接输入的报名码并清空输入框，返回结果后关闭页面
     */
    private void initPwdTv() {
        // Reset so each submission builds the code from scratch.
        strCode = "";
        for (int j = 0; j < 6; j++) {
            // Boxes are read and cleared in one pass; clearing box 5 re-enters the watcher, which
            // ignores the empty text.
            strCode += tvList[j].getText().toString().trim();
            tvList[j].setText("");
        }
        currentIndex = -1;//重置输入位置
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", strCode);
        intent.putExtras(bundle);
        // The code comes back with RESULT_CANCELED, so callers find it in the "result" extra under
        // that code, not under RESULT_OK.
        setResult(RESULT_CANCELED, intent);
        ActivityUtils.finishActivity(this);
    }
}
