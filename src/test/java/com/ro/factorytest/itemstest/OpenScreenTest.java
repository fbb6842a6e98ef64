package com.ro.factorytest.itemstest;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ro.factorytest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest extends ScreenTestSupport {
    @Test
    public void opensWithNoFileShowingZeroAndNoSave() {
        open("");

        assertEquals("Left stick: X max 0, X min 0, Y max 0, Y min 0, centre 0 / 0", text(R.id.txt_left_stick_values));
        assertEquals("Right stick: X max 0, X min 0, Y max 0, Y min 0, centre 0 / 0", text(R.id.txt_right_stick_values));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_save).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trigger_threshold).getVisibility());
    }

    @Test
    public void profileSetsTheStickFrameSize() {
        open("large_stick_frame");
        assertEquals(344, activity.findViewById(R.id.left_stick).getLayoutParams().width);
        assertEquals(344, activity.findViewById(R.id.right_stick).getLayoutParams().height);
    }
}
