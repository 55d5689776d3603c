package it.taldalor.flipper.pager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class FlipperViewPager extends ViewPager {
    public FlipperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The item shown first, before the pager lays its pages out; below 0 means the first. */
    public void setStartingPosition(int position) {
        setCurrentItem(Math.max(0, position), false);
    }
}
