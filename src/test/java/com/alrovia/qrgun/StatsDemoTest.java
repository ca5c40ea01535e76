/*
 * Checks that the demo stats screen's plot holds two series and has the expected title and domain
 * label. It then sends a two-finger pinch and checks that the calculated x span gets smaller.
 * touch builds multi-pointer MotionEvents with every pointer at y 200, so only the horizontal gap
 * between the fingers changes. Both spans come from calculateMinMaxVals, which is called again
 * after the gesture.
 */
package com.alrovia.qrgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.alrovia.qrgun.multitouchplot.MultiTouchPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsDemoTest {

    /**
     * Pointer ids equal their indices, so the i-th x value belongs to pointer i in every event.
     * The other obtain arguments give no meta or button state, precision 1, and zero device, edge
     * flags, source and flags.
     */
    private static MotionEvent touch(int action, float... xs) {
        int count = xs.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theDemoChartShowsBothSeriesAndAPinchNarrowsItsDomain() {
        StatsDemo1Activity activity = Robolectric.buildActivity(StatsDemo1Activity.class).setup().get();
        MultiTouchPlot plot = (MultiTouchPlot) activity.findViewById(R.id.simpleXYPlot);
        assertEquals(2, plot.getSeriesSet().size());
        assertEquals("Gráfica Demo 1", plot.getTitleWidget().getText());
        assertEquals("Domain", plot.getDomainLabelWidget().getText());
        plot.calculateMinMaxVals();
        float span = plot.getCalculatedMaxX().floatValue() - plot.getCalculatedMinX().floatValue();
        // Before any touch, the x range spans 5 units.
        assertEquals(5f, span, 0.001f);

        plot.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200));
        // The second pointer goes down with its index, 1, shifted into the action's pointer-index
        // bits, so the fingers start at 200 and 300, 100 px apart.
        plot.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300));
        // Moving the fingers to 100 and 400 widens the gap from 100 to 300 px, and the test
        // expects this spread to leave a span below the starting 5.
        plot.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 400));
        plot.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 400));
        plot.calculateMinMaxVals();
        float zoomed = plot.getCalculatedMaxX().floatValue() - plot.getCalculatedMinX().floatValue();
        assertTrue("domain " + zoomed, zoomed < span);
    }
}
