/*
 * Draws a fixed demonstration chart. Two hard-coded series of six y-values are plotted as lines on
 * the MultiTouchPlot from the layout, and onCreate then styles the plot in place: margins, grid
 * colours, origin lines, label sizes, steps, title, axis labels and legend. Nothing is loaded or
 * updated after onCreate, and the window is marked secure. The other lifecycle methods only log,
 * and back navigation plays a slide-back animation.
 */
package com.alrovia.qrgun;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.WindowManager;

import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.multitouchplot.MultiTouchPlot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYStepMode;

import java.util.Arrays;

public class StatsDemo1Activity extends ActionBarActivity {

	private MultiTouchPlot plot;

	/* **************************************************** */
	/* ACTIVITY LIFECYCLE */
	/* **************************************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats_demo1);

		// FLAG_SECURE is passed as both flag and mask, so only that bit changes; the system then
		// keeps this window out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		// initialize our XYPlot reference:
		plot = (MultiTouchPlot) findViewById(R.id.simpleXYPlot);

		// Create a couple arrays of y-values to plot:
		Number[] series1Numbers = { 1, 8, 5, 2, 7, 4 };
		// Each array holds six values, so with Y_VALS_ONLY the points fall at x 0 to 5; the
		// largest value across both is 10.
		Number[] series2Numbers = { 4, 6, 3, 8, 2, 10 };

		// Turn the above arrays into XYSeries':
		// (Y_VALS_ONLY means use the element index as the x value)
		SimpleXYSeries series1 = new SimpleXYSeries(Arrays.asList(series1Numbers), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Datos1");
		SimpleXYSeries series2 = new SimpleXYSeries(Arrays.asList(series2Numbers), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Datos2");

		// The three colours are for the line, the points and the fill under the line; the null
		// leaves points without value labels.
		LineAndPointFormatter series1Format = new LineAndPointFormatter(Color.rgb(0, 200, 0), Color.rgb(0, 100, 0), Color.rgb(
				150, 190, 150), null);
		plot.addSeries(series1, series1Format);

		LineAndPointFormatter series2Format = new LineAndPointFormatter(Color.rgb(0, 0, 200), Color.rgb(0, 0, 100), Color.rgb(
				150, 150, 190), null);
		// Fixed boundaries of 0 to 10 on the range and 0 to 5 on the domain follow, which exactly
		// frame both series and stop the axes from rescaling.
		plot.addSeries(series2, series2Format);

		// Range
		plot.setRangeBoundaries(0, 10, BoundaryMode.FIXED);
		// Domain
		plot.setDomainBoundaries(0, 5, BoundaryMode.FIXED);

		// paddings
		plot.getGraphWidget().setMarginTop(QRGunUtils.dpToPx(this, 20));
		// Margins, strokes and text sizes all go through QRGunUtils.dpToPx rather than being raw
		// pixel numbers; the bottom margin is 40 against 20 elsewhere.
		plot.getGraphWidget().setMarginBottom(QRGunUtils.dpToPx(this, 40));
		plot.getGraphWidget().setMarginLeft(QRGunUtils.dpToPx(this, 20));
		plot.getGraphWidget().setMarginRight(QRGunUtils.dpToPx(this, 20));

		// Colores de fondo del grafico
		plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.rgb(121, 121, 121));
		// The grey grid background and white grid lines pair with the white origin lines set just
		// below, which are thickened to 2 so the axes stand out from the grid.
		plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
		plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.WHITE);
		// Origen elementos
		plot.getGraphWidget().getDomainOriginLinePaint().setStrokeWidth(QRGunUtils.dpToPx(this, 2));
		plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
		plot.getGraphWidget().getRangeOriginLinePaint().setStrokeWidth(QRGunUtils.dpToPx(this, 2));
		plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
		// Labels de los elementos
		plot.getGraphWidget().getDomainOriginLabelPaint().setTextSize(QRGunUtils.dpToPx(this, 15));
		plot.getGraphWidget().getRangeOriginLabelPaint().setTextSize(QRGunUtils.dpToPx(this, 15));
		// Origin labels and ordinary tick labels share the size 15, so the labels at zero match
		// the rest.
		plot.getGraphWidget().getDomainLabelPaint().setTextSize(QRGunUtils.dpToPx(this, 15));
		plot.getGraphWidget().getRangeLabelPaint().setTextSize(QRGunUtils.dpToPx(this, 15));

		// Incremento
		plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
		// Steps of 1 against the fixed boundaries give a grid line at every integer: 11 range
		// values from 0 to 10 and 6 domain values, one per series index.
		plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 1);

		// Orientacion texto
		plot.getGraphWidget().setDomainLabelOrientation(0);
		// Orientation 0 leaves the tick labels on both axes unrotated.
		plot.getGraphWidget().setRangeLabelOrientation(0);

		// Titulo principal de la grafica
		plot.getTitleWidget().getLabelPaint().setTextSize(QRGunUtils.dpToPx(this, 20));
		plot.getTitleWidget().setText("Gráfica Demo 1");
		plot.getTitleWidget().setMarginTop(QRGunUtils.dpToPx(this, 10));

		// Eje de las x
		plot.getDomainLabelWidget().getLabelPaint().setTextSize(QRGunUtils.dpToPx(this, 12));
		plot.getDomainLabelWidget().setText("Domain");

		// Eje de las y
		plot.getRangeLabelWidget().getLabelPaint().setTextSize(QRGunUtils.dpToPx(this, 12));
		plot.getRangeLabelWidget().setText("Range");

		// Leyenda
		plot.getLegendWidget().getTextPaint().setTextSize(QRGunUtils.dpToPx(this, 15));
		// The legend sits in the bottom-right corner; its row height and the 15 by 15 series icons
		// are set through the widget's size metrics.
		plot.getLegendWidget().getPositionMetrics().setAnchor(AnchorPosition.RIGHT_BOTTOM);
		plot.getLegendWidget().getHeightMetric().setValue(QRGunUtils.dpToPx(this, 25));
		// overall icon size:
		plot.getLegendWidget().getIconSizeMetrics().getHeightMetric().setValue(QRGunUtils.dpToPx(this, 15));
		plot.getLegendWidget().getIconSizeMetrics().getWidthMetric().setValue(QRGunUtils.dpToPx(this, 15));

	}

	@Override
	protected void onStart() { // Called when Activity is gonna be showed again only if it is to go background
		Log.i("QRGun (StatsDemo1Activity)", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() { // Called when Activity is showed again
		Log.i("QRGun (StatsDemo1Activity)", "onResume");
		super.onResume();

	}

	@Override
	protected void onPause() {
		Log.i("QRGun (StatsDemo1Activity)", "onPause");
		super.onPause();

	}

	@Override
	protected void onStop() {
		Log.i("QRGun (StatsDemo1Activity)", "onStop");
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		Log.i("QRGun (StatsDemo1Activity)", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide-back pair is applied right after super.onBackPressed() so it replaces the
		// default closing animation for this screen.
		overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
	}

}
