/*
 * Exercises the slider, the tabbed button panel and the wheel menu with synthetic touches and
 * plain 48x48 images. Every listener and callback appends to heard, so a test reads what was
 * reported, and in what order, from that one list. Wheel taps rely on row bounds set by draw, so
 * each wheel is drawn on an 800x480 canvas before it is touched.
 */
package com.dalvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.braridor.ButtonPanel;
import com.braridor.FloatSlider;
import com.braridor.WheelItem;
import com.braridor.WheelMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    final List<String> heard = new ArrayList<>();
    final Bitmap image = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);

    /**
     * Down time, event time and meta state are all 0; only action and position vary.
     */
    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * Three steps 0, 1, 2 labelled low, mid, high, starting at 1; at y 110 a touch at x 200 lands
     * on it and one at x 50 doesn't.
     */
    FloatSlider slider() {
        FloatSlider slider = new FloatSlider();
        slider.setValues(List.of(0f, 1f, 2f), List.of("low", "mid", "high"));
        slider.configure("S", 100, 100, 200, 20, image, image, 0, 2);
        slider.setValue(1);
        slider.listener = heard::add;
        return slider;
    }

    /**
     * A drag whose down missed is ignored, move included; an accepted drag stays silent until the
     * up, and a move to x 900 stops at 'high'. After the up, moves without a new down are refused.
     */
    @Test
    public void sliderTakesOnlyDragsThatStartOnIt_andStopsAtItsEnds() {
        FloatSlider slider = slider();
        assertFalse(slider.onTouch(touch(MotionEvent.ACTION_DOWN, 50, 110)));
        assertFalse(slider.onTouch(touch(MotionEvent.ACTION_MOVE, 290, 110)));
        assertEquals(1f, slider.value, 0);

        assertTrue(slider.onTouch(touch(MotionEvent.ACTION_DOWN, 200, 110)));
        assertTrue(heard.isEmpty());
        assertTrue(slider.onTouch(touch(MotionEvent.ACTION_MOVE, 900, 110)));
        assertTrue(slider.onTouch(touch(MotionEvent.ACTION_UP, 900, 110)));
        assertEquals("high", slider.label);
        assertEquals(List.of("S"), heard);
        assertFalse(slider.onTouch(touch(MotionEvent.ACTION_MOVE, 100, 110)));

        slider.visible = false;
        assertFalse(slider.onTouch(touch(MotionEvent.ACTION_DOWN, 200, 110)));
    }

    @Test
    public void resetGoesBackToTheFirstValueAndTellsTheListener() {
        FloatSlider slider = slider();
        // setValue reports nothing here: the single 'S' heard comes from resetValue.
        slider.setValue(1.8f);
        assertEquals("high", slider.label);
        slider.resetValue();
        assertEquals(1f, slider.value, 0);
        assertEquals(List.of("S"), heard);
    }

    @Test
    public void panelTabTakesTheTouch_andShowsOnlyItsSlider() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBounds(0, 0, 400, 200, image, 50, 100);
        for (int i = 0; i < 2; i++)
            panel.addButton(image, List.of(0f, 1f), List.of("a", "b"), 0, 1, 0, image, image);
        // x 150, y 25 picks the second tab, leaving only its slider visible.
        assertTrue(panel.onTouch(touch(MotionEvent.ACTION_DOWN, 150, 25)));
        assertTrue(panel.onTouch(touch(MotionEvent.ACTION_UP, 150, 25)));
        assertEquals(1, panel.selectedIndex);
        assertFalse(panel.sliders.get(0).visible);
        assertTrue(panel.sliders.get(1).visible);
    }

    final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));

    WheelMenu wheel(int items, float rotation) {
        WheelMenu wheel = new WheelMenu();
        wheel.setup(800, 480);
        wheel.rotation = rotation;
        for (int i = 0; i < items; i++)
            wheel.addItem("item " + i, image, "Item," + i);
        wheel.callback = heard::add;
        wheel.draw(canvas);
        return wheel;
    }

    /**
     * A tap is a down and an up at one point, with no move between.
     */
    void tap(WheelMenu wheel, float x, float y) {
        wheel.onTouch(touch(MotionEvent.ACTION_DOWN, x, y));
        wheel.onTouch(touch(MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void wheelTapFindsOnlyRowsDrawnThisFrame() {
        WheelMenu wheel = wheel(10, 20);
        Rect firstRow = null;
        for (WheelItem item : wheel.items)
            if (item.path.equals("Item,0"))
                firstRow = new Rect(item.rowRect);
        // one gap down: the first item leaves the view and the second takes its place
        wheel.rotation = -5;
        // Taps are matched against rows from this draw, so the old spot of Item,0 now yields
        // Item,1.
        wheel.draw(canvas);
        tap(wheel, firstRow.exactCenterX(), firstRow.exactCenterY());
        assertEquals(List.of("Item,1"), heard);
    }

    @Test
    public void wheelDrawsFartherItemsFirst_andADragIsNotATap() {
        WheelMenu wheel = wheel(4, 10);
        // After draw, items run from greatest corners[0].depth down, farther first.
        for (int i = 1; i < wheel.items.size(); i++)
            assertTrue(wheel.items.get(i - 1).corners[0].depth > wheel.items.get(i).corners[0].depth);

        WheelItem last = wheel.items.get(wheel.items.size() - 1);
        float x = last.rowRect.exactCenterX();
        float y = last.rowRect.bottom - 2;
        wheel.onTouch(touch(MotionEvent.ACTION_DOWN, x, y));
        // Moving 40 pixels between down and up makes this a drag, so nothing is reported.
        wheel.onTouch(touch(MotionEvent.ACTION_MOVE, x, y + 40));
        wheel.onTouch(touch(MotionEvent.ACTION_UP, x, y + 40));
        assertTrue(heard.isEmpty());
        tap(wheel, x, y);
        assertEquals(List.of(last.path), heard);
    }
}
