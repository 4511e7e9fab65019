/*
 * A ScrollView that passes every scroll change to an optional listener and also reports reaching
 * the top or the bottom. Top fires when the vertical offset is 0. Bottom fires when the offset
 * plus the view's height reaches the first child's measured height.
 */
package com.daldevik.rcsfrz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动位置的ScrollView
 */
public class MyScrollView extends ScrollView {
    private OnScrollChangeListener mOnScrollChangeListener;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        mOnScrollChangeListener = onScrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
            if (t == 0) {
                mOnScrollChangeListener.onScrollTopListener();
            } else if (getChildCount() > 0 && t + getHeight() >= getChildAt(0).getMeasuredHeight()) {
                mOnScrollChangeListener.onScrollBottomListener();
            }
        }
    }

    public interface OnScrollChangeListener {
        void onScrollChange(MyScrollView view, int l, int t, int oldl, int oldt);

        void onScrollTopListener();

        void onScrollBottomListener();
    }
}
