package it.taldalor.ilmessaggerofeed.mainsection;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager of MainFragment's tabs, inflated from fragment_main.
 */
public class CustomPagerAdapter extends ViewPager {

    public CustomPagerAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
