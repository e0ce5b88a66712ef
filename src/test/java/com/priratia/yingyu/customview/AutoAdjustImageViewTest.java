/*
 * Inflates the zone list header with Robolectric, measures it at an exact 500-pixel width, and
 * checks the size its bg_img view chose.
 */
package com.priratia.yingyu.customview;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import com.priratia.yingyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoAdjustImageViewTest {

    /** The circle header's background is as tall as its width times the layout's hwRatio (0.6). */
    @Test
    public void heightFollowsWidthTimesRatio() {
        View header = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.zonelistview_header, null);
        // The height spec is UNSPECIFIED, so the parent imposes no height; the expected 300 can
        // only come from the view scaling its width, 500 × 0.6.
        header.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        AutoAdjustImageView bg = (AutoAdjustImageView) header.findViewById(R.id.bg_img);
        assertEquals(500, bg.getMeasuredWidth());
        assertEquals(300, bg.getMeasuredHeight());
    }
}
