package com.alrovia.qrgun.multitouchplot;

import android.content.Context;
import android.util.AttributeSet;

import com.androidplot.xy.XYPlotZoomPan;

/**
 * An XY plot whose domain pans with one finger and zooms with two; androidplot's XYPlotZoomPan
 * does the work.
 */
public class MultiTouchPlot extends XYPlotZoomPan {

	/**
	 * Both constructors take attrs, which suits inflation from layout XML; there is no constructor
	 * that takes only a Context.
	 */
	public MultiTouchPlot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiTouchPlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
