/*
 * Draws rolling line charts on a SurfaceView from a render task running on its own thread. Callers
 * add Series, feed them points and call startRendering. After that, each invalidate or
 * postInvalidate calls requestDraw, and the task's d handler paints a black background, then every
 * series' axes, then every series' lines on the locked Surface canvas. The series list is shared
 * between the UI thread and the render thread, so it is changed and walked under its own lock, and
 * each Series also synchronizes on itself. Layout and surface-size changes resize every series so
 * that axis scales follow the pixel size, and surfaceDestroyed stops the task.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import b.b.f.l;

import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------------------
public class SimpleChartSurfaceView extends SurfaceView {
//--------------------------------------------------------------------------------
	private final List<Series> series = new ArrayList<Series>();

	private RenderTask renderTask;
	
	public SimpleChartSurfaceView(final Context context) {
		this(context, null, 0);
	}

	public SimpleChartSurfaceView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleChartSurfaceView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		getHolder().addCallback(surfaceCallback);
		setClickable(true);
	}
	
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a changed layout resizes the series. For example, left 0 and right 720 give a width
		// of 720 pixels.
		if (changed) {
			final int width = right - left;
			final int height = bottom - top;
			for (final Series s: series) {
				s.setSize(width, height);
			}
		}
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		// The field is copied to a local so that stopRendering clearing it between the null check
		// and the call cannot cause a NullPointerException.
		final RenderTask _renderTask = renderTask;
		if (_renderTask != null) {
			_renderTask.requestDraw();
		}
	}
	
	@Override
	public void postInvalidate() {
		super.postInvalidate();
		final RenderTask _renderTask = renderTask;
		if (_renderTask != null) {
			_renderTask.requestDraw();
		}
	}
	
	/**
	 * max is the number of points the series keeps. A new series starts at 100x100 pixels until a
	 * layout or resize updates it.
	 */
	public Series addSeries(final int max) {
		final Series s = new Series(max);
		synchronized (series) {
			series.add(s);
		}
		return s;
	}
	
	public Series getSeries(final int index) {
		synchronized (series) {
			return series.get(index);
		}
	}
	
	public int getSeriesCount() {
		synchronized (series) {
			return series.size();
		}
	}

	public void startRendering() {
		// Does nothing when a task already exists. Otherwise it starts the new task on its own
		// thread and hands it the holder's current Surface.
		RenderTask _renderTask = renderTask;
		if (_renderTask == null) {
			_renderTask = renderTask = new RenderTask(SimpleChartSurfaceView.this);
			 new Thread(_renderTask).start();
			_renderTask.k();
			_renderTask.updateSurface(getHolder().getSurface());
		}
	}
	
	public void stopRendering() {
		if (renderTask != null) {
			// After this the reference is dropped, so later invalidate and surface callbacks no
			// longer reach the old task.
			renderTask.a(true);
			renderTask = null;
		}
	}

	/**
	 * Surface events are forwarded only while a task exists. A surface created before
	 * startRendering is handed over by startRendering itself.
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
			if (renderTask != null) {
				renderTask.requestResize(width, height);
			}
		}
        @Override    
        public void surfaceCreated(final SurfaceHolder holder) {           
        	if (renderTask != null) {
        		renderTask.updateSurface(holder.getSurface());
        	}
        }
       @Override        
       public void surfaceDestroyed(final SurfaceHolder holder) {
    	   stopRendering();
        }
    };
    
    /**
     * The d override handles three request codes: set the Surface to draw on, resize every series,
     * and draw one frame. The other overridden hooks are empty.
     */
    private static final class RenderTask extends l {
    	// request codes handled by d()
    	private static final int MSG_SIMPLE_CHART_UPDATE_SURFACE = 1;
    	private static final int MSG_SIMPLE_CHART_REQUEST_RESIZE = 2;
    	private static final int MSG_SIMPLE_CHART_REQUEST_DRAW = 3;

    	private final SimpleChartSurfaceView owner;
    	private Surface surface;
    	
    	public RenderTask(final SimpleChartSurfaceView owner) {
			this.owner = owner;
			a(0, 0, null);
		}
    	
    	public void requestDraw() {
    		a(MSG_SIMPLE_CHART_REQUEST_DRAW);
    	}
    	
    	public void updateSurface(final Surface surface) {
   			a(MSG_SIMPLE_CHART_UPDATE_SURFACE, surface);
    	}
    	
    	private void setSurface(final Surface surface) {
    		this.surface = surface;
    	}
    	
    	public void requestResize(final int w, final int h) {
			a(MSG_SIMPLE_CHART_REQUEST_RESIZE, w, h);
    	}
    	
    	private void resizeSeries(final int w, final int h) {
       		// Resizing happens under the list lock, so addSeries cannot change the list while it
       		// is being walked.
       		synchronized (owner.series) {
				for (final Series s: owner.series) {
					if (s != null) {
						s.setSize(w, h);
					}
				}
    		}
    	}
    	
    	private void drawFrame() {
    		// The field is read once into a local. If no Surface has been set yet, or lockCanvas
    		// returns null, the frame is skipped.
    		final Surface _surface = surface;
    		if (_surface != null) {
				final Canvas canvas = _surface.lockCanvas(null);
				if (canvas != null) {
		    		try {
						// The whole frame is repainted each time. All axes are drawn before any
						// lines, so no axis is painted over a data line.
						canvas.drawColor(Color.BLACK);
			    		synchronized (owner.series) {
							for (final Series s: owner.series) {
								if (s != null) {
									s.drawAxes(canvas);
								}
							}
							for (final Series s: owner.series) {
								if (s != null) {
									s.drawLines(canvas);
								}
							}
			    		}
		    		} finally {
		    			// Kept in finally so the canvas is posted and unlocked even if drawing
		    			// throws.
		    			surface.unlockCanvasAndPost(canvas);
		    		}
				}
    		}
    	}

		@Override
		protected void e() {
			// dummy
		}

		@Override
		protected void g() {
			// dummy
		}

		@Override
		protected void f() {
			// dummy
		}

		@Override
		protected Object d(final int msg, final int arg1, final int arg2, final Object obj) {
    		// Unknown codes are ignored, and this handler returns null for every code.
    		switch (msg) {
    		case MSG_SIMPLE_CHART_UPDATE_SURFACE:
    			setSurface((Surface)obj);
    			break;
    		case MSG_SIMPLE_CHART_REQUEST_RESIZE:
    			resizeSeries(arg1, arg2);
    			break;
    		case MSG_SIMPLE_CHART_REQUEST_DRAW:
    			drawFrame();
    			break;
    		}
			return null;
		}

		@Override
		protected void b(final int msg, final int arg1, final Object obj) {
			// dummy
		}
    }

	/**
	 * Maps data values on one axis to pixels as (v - min) * scale, with scale = length / (max -
	 * min). For example, min 0, max 100 and length 500 give scale 5, so v = 20 lands at pixel 100.
	 */
	public static class Axis {
		private final Paint paint = new Paint();
		private boolean visible = true;
		private int length;

		public float value = 0.0f, min = 0.0f, max = 100.0f, scale = 1.0f;
		
		public Axis() {
			paint.setColor(Color.GRAY);
		}
		
		public void setVisible(final boolean visible) {
			this.visible = visible;
		}
		
		/**
		 * Slides the window so that newValue keeps the old value's offset from min, while the span
		 * and the scale stay the same. For example, value 0, min -50 and max 50 shifted to 10 give
		 * min -40 and max 60.
		 */
		public void shiftTo(final float newValue) {
			if (newValue != value) {
				final float oldValue = value, oldMin = min, oldMax = max;
				value = newValue;
				min = newValue - (oldValue - oldMin);
				max = min + (oldMax - oldMin);
			}
		}
		
		public void setRange(final float value, final float min, final float max, final int length) {
			if ((this.value != value)
				|| (this.min != min) || (this.max != max)
				|| (this.length != length)) {
				
				this.value = value;
				// min and max are stored in order even when passed swapped.
				this.min = Math.min(min, max);
				this.max = Math.max(min, max);
			    this.length = length;
				final float dist = max - min;
				// A zero span falls back to scale 1 instead of dividing by zero. For example,
				// length 720 over 0..360 gives scale 2.
				scale = dist != 0 ? length / dist : 1;
			}
		}
	}
    
	//--------------------------------------------------------------------------------
    public static class Series {
//--------------------------------------------------------------------------------
    	private final Paint paint = new Paint();
    	private final Axis xAxis = new Axis();
    	private final Axis yAxis = new Axis();
    	/**
    	 * capacity is the ring buffer length. head is the unwrapped index of the newest point, so
    	 * head % capacity is its slot.
    	 */
    	private int capacity;
    	private int width, height;
    	private int head;
    	private float[] xValues;
		private float[] yValues;

		protected Series(final int max) {
			this.capacity = max;
			xValues = new float[max];
			yValues = new float[max];
			// Starting at capacity - 1 makes the first addPoint write slot 0.
			head = this.capacity - 1;
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2.0f);
			// The starting 100x100 size gives both axes a scale before the view is laid out.
			setSize(100, 100);
		}
		
		public synchronized Series addPoint(final float xValue, final float yValue) {
			// For example, with capacity 3 head moves from 2 to 3 and writes slot 0, then slots 1
			// and 2, then slot 0 again, overwriting the oldest point.
			final int idx = ++head % capacity;
			xValues[idx] = xValue;
			yValues[idx] = yValue;
			return this;
		}
		
		public synchronized Series setOrigin(final float x, final float y) {
			xAxis.shiftTo(x);
			yAxis.shiftTo(y);
			return this;
		}
		
		public synchronized Series setAxisRanges(final float axisXvalue, final float xMin, final float xMax, final float axisYvalue, final float yMin, final float yMax) {
			// The axis lengths are the current pixel width and height, so each range is stretched
			// across the whole view.
			xAxis.setRange(axisXvalue, xMin, xMax, width);
			yAxis.setRange(axisYvalue, yMin, yMax, height);
			return this;
		}
		
		public synchronized Series setColor(final int color) {
			paint.setColor(color);
			return this;
		}

		protected synchronized Series setSize(final int w, final int h) {
			// A new size recomputes both axis scales while keeping their value, min and max. The
			// same size does nothing.
			if ((width != w) || (height != h)) {
				width = w; height = h;
				xAxis.setRange(xAxis.value, xAxis.min, xAxis.max, width);
				yAxis.setRange(yAxis.value, yAxis.min, yAxis.max, height);
			}
			return this;
		}
		
		protected synchronized void drawAxes(final Canvas canvas) {
			if (xAxis.visible) {
				// The x axis is a horizontal line at the pixel row of the y axis's value. Canvas y
				// grows downward, so larger y values sit lower.
				final float y = (yAxis.value - yAxis.min) * yAxis.scale;
				canvas.drawLine(0, y, width, y, xAxis.paint);
			}
			if (yAxis.visible) {
				final float x = (xAxis.value - xAxis.min) * xAxis.scale;
				canvas.drawLine(x, 0, x, height, yAxis.paint);
			}
		}

		protected synchronized void drawLines(final Canvas canvas) {
			if (capacity > 0) {
				// connect the buffered points from the oldest to the newest one
				int idx = (head + 1) % capacity;
				float x0 = (xValues[idx] - xAxis.min) * xAxis.scale;
				float y0 = (yValues[idx] - yAxis.min) * yAxis.scale;
				for (int i = 1; i < capacity; i++) {
					idx = (head + i + 1) % capacity;
					final float x = (xValues[idx] - xAxis.min) * xAxis.scale;
					final float y = (yValues[idx] - yAxis.min) * yAxis.scale;
					canvas.drawLine(x0, y0, x, y, paint);
					x0 = x;
					y0 = y;
				}
			}
		}

		public Axis getYAxis() {
			return yAxis;
		}
    }
}
