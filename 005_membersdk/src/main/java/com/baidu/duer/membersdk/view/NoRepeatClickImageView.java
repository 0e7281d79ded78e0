/*
 * An ImageView that passes a click on only when its DurationChecker reports a timeout, dropping
 * other clicks; the constructors simply delegate to ImageView.
 */
package com.baidu.duer.membersdk.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.duer.membersdk.utils.DurationChecker;
import com.baidu.duer.membersdk.utils.LogUtils;

/**
 * 防止重复点击图标
 */
public class NoRepeatClickImageView extends ImageView {

    public NoRepeatClickImageView(Context context) {
        super(context);
    }

    public NoRepeatClickImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NoRepeatClickImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each view has its own checker, so separate views gate their clicks independently.
     */
    private DurationChecker durationChecker = new DurationChecker();

    @Override
    public boolean performClick() {
        // Returning false skips super.performClick, so no click listener runs and the click counts
        // as unhandled.
        if (durationChecker.isTimeout()) {
            LogUtils.i("devuser","clicked....");
            return super.performClick();
        } else {
            LogUtils.i("devuser","no click...");
            return false;
        }
    }
}
