/*
 * Template base activity: onCreate inflates the subclass's getLayout resource without a system
 * title bar and binds ButterKnife fields. It then wires the TitleView back button to finish. Only
 * after that does it call initContent, so subclasses can use injected views and titleView.
 */
package com.zxy.studentapp.business;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import butterknife.ButterKnife;

import com.alritec.commonlib.utils.InflaterUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.common.view.TitleView;

/**
 * 描述: 布局模板
 * <p>
 * 约定所有的布局文件，只需要在子类中定义getLayout()方法即可
 */
public abstract class BaseActivity extends BaseInitActivity{

    protected TitleView titleView;
    protected View baseView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        baseView = InflaterUtils.inflater(this, getLayout());
        setContentView(baseView);
        ButterKnife.inject(this);

        initTitle();

        //具体初始化实现，留给子类
        initContent();
    }

    protected abstract int getLayout();

    protected abstract void initContent();

    /**
     * 初始化 标题控件
     */
    private void initTitle() {
        // Every layout from getLayout must contain a TitleView with id title_view, because the
        // result is dereferenced directly.
        titleView = (TitleView) baseView.findViewById(R.id.title_view);
        titleView.getBackView().setOnClickListener(view -> {
            finish();
        });
    }

}
