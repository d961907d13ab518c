/*
 * Launches the main player screen, lays out its station list, reads the decoration's private
 * divider drawable by reflection, then calls onDraw on a blank canvas. It checks that the bounds
 * left on the divider sit in the gap just above the last row.
 */
package com.pelridex.tamilradioshub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Where the station list draws the divider of a station row: in the gap reserved above the row.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {
    private RecyclerView list;
    private Drawable divider;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        list = ScreensTest.list(ScreensTest.launch(Shoutcastradio_Player.class).get());
        // Reads the private field "divider" by name; renaming that field makes getDeclaredField
        // throw NoSuchFieldException here.
        Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        divider = (Drawable) field.get(list.getItemDecorationAt(0));
    }

    @Test
    public void aRowsDividerIsDrawnInTheGapAboveIt() {
        // onDraw sets the divider bounds for each row in turn, so the bounds left afterwards
        // belong to the last row drawn, which the checks compare with the last child.
        list.getItemDecorationAt(0).onDraw(new Canvas(), list, null);
        View last = list.getChildAt(list.getChildCount() - 1);
        Rect bounds = divider.getBounds();
        assertEquals(last.getTop(), bounds.bottom);
        assertEquals(divider.getIntrinsicHeight(), bounds.height());
        // The divider must not reach up into the row before the last one.
        assertTrue(bounds.top >= list.getChildAt(list.getChildCount() - 2).getBottom());
    }
}
