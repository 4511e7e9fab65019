// Stand-in for RollPagerView of the RollViewPager library: a banner that hands its pages on to a
// support-v4 ViewPager, turns to the next page by itself every few seconds and shows a hint view
// with the current page.
package com.jude.rollviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.jude.rollviewpager.adapter.LoopPagerAdapter;
import com.jude.rollviewpager.hintview.ColorPointHintView;

import java.lang.reflect.Field;

public class RollPagerView extends RelativeLayout {
    private static final int ROLL_DELAY = 3000;
    private final ViewPager pager;
    private LoopPagerAdapter adapter;
    private ColorPointHintView hintView;

    private final Runnable roll = new Runnable() {
        @Override
        public void run() {
            if (adapter != null && adapter.getRealCount() > 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
            postDelayed(this, ROLL_DELAY);
        }
    };

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int real = adapter.getRealCount();
                // At either end of the loop, go back to the same page in the middle.
                if (position == 0 || position == adapter.getCount() - 1) {
                    pager.setCurrentItem(startPosition() + position % real, false);
                }
                if (hintView != null) {
                    hintView.setCurrent(position % real);
                }
            }
        });
    }

    /** The first real page in the middle of the adapter's repeats. */
    private int startPosition() {
        int real = Math.max(1, adapter.getRealCount());
        return adapter.getCount() / 2 / real * real;
    }

    /** How long, in ms, a change of page takes. */
    public void setAnimationDurtion(final int duration) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            // A ViewPager without that field keeps its own duration.
        }
    }

    public void setAdapter(LoopPagerAdapter adapter) {
        this.adapter = adapter;
        pager.setAdapter(adapter);
        pager.setCurrentItem(startPosition(), false);
        if (hintView != null) {
            hintView.setCount(adapter.getRealCount());
        }
        removeCallbacks(roll);
        postDelayed(roll, ROLL_DELAY);
    }

    public void setHintView(ColorPointHintView hintView) {
        if (this.hintView != null) {
            removeView(this.hintView);
        }
        this.hintView = hintView;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(hintView, lp);
        if (adapter != null) {
            hintView.setCount(adapter.getRealCount());
            hintView.setCurrent(pager.getCurrentItem() % Math.max(1, adapter.getRealCount()));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(roll);
        super.onDetachedFromWindow();
    }
}
