/*
 * Builds a titleless dialog from one layout: newInstance records the layout, param and binder,
 * onCreateView inflates the layout and hands it to the binder, and onStart sizes the window to the
 * screen width less the margins, optionally with a transparent background. The setters return the
 * fragment, so a caller can chain newInstance(...).setMargin(16).show(manager).
 */
package com.pelvador.uilibs.recyclerview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog of one layout, bound by the given binder: it gets the layout's holder, the dialog and
 * the param. The margin (dp) is kept on each side of the screen's width.
 */
public class BaseDialogFragment extends DialogFragment {
    public interface Binder {
        void bind(ViewHolder holder, BaseDialogFragment dialogFragment, Object param);
    }

    private int layoutId;
    private Object param;
    private Binder binder;
    /**
     * In dp; 0 gives the full screen width.
     */
    private int margin;
    private boolean transparent;

    public static BaseDialogFragment newInstance(int layoutId, Object param, Binder binder) {
        BaseDialogFragment fragment = new BaseDialogFragment();
        fragment.layoutId = layoutId;
        fragment.param = param;
        fragment.binder = binder;
        return fragment;
    }

    public BaseDialogFragment setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public BaseDialogFragment setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public BaseDialogFragment show(FragmentManager manager) {
        // The tag includes the layout id, so dialogs of different layouts get distinct tags.
        show(manager, "BaseDialogFragment" + layoutId);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added, hence here and not in
        // onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        if (binder != null) {
            // Without a binder the layout is shown as inflated.
            binder.bind(new ViewHolder(view), this, param);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        if (transparent) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = window.getAttributes();
        // The margin is converted to pixels and truncated before doubling: 1080 px wide, density 3
        // and margin 16 give 1080 - 2 * 48 = 984.
        params.width = metrics.widthPixels - 2 * (int) (margin * metrics.density);
        window.setAttributes(params);
    }
}
