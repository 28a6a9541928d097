/*
 * A ViewPager with the two standard constructors whose measuring matches the base ViewPager:
 * onMeasure only delegates to super and newMeasure has an empty body.
 */
package com.evrovan.medicalrecord.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ScrollWrapViewPager extends ViewPager {

    private int mCurrentPagePosition = 0;

    public ScrollWrapViewPager(Context context) {
        super(context);
    }

    public ScrollWrapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void newMeasure(int position){
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
