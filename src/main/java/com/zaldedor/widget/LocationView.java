/*
 * Keeps the newest Location under a lock and lets one Runnable, posted to the UI thread, turn it
 * into text. The running flag decides whether setLocation posts that Runnable.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the last Location as text: latitude, longitude, altitude, accuracy and time. The text
 * follows setLocation only between start and stop; setLocation may be called from any thread.
 */
public class LocationView extends TextView {

	private final Object lock = new Object();
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private Location location;
	/**
	 * Volatile because setLocation reads it on any thread while start and stop write it.
	 */
	private volatile boolean running;

	public LocationView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LocationView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLocation(final Location location) {
		synchronized (lock) {
			this.location = location;
		}
		if (running) {
			// post runs updateTask on the UI thread, where setText must happen. Several quick
			// calls may post it several times; each run shows the latest location.
			post(updateTask);
		}
	}

	public void start() {
		running = true;
		post(updateTask);
	}

	public void stop() {
		running = false;
		// Drops updates already posted, so the text no longer changes after stop.
		removeCallbacks(updateTask);
	}

	private final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			final Location loc;
			synchronized (lock) {
				loc = location;
			}
			// Before the first location, the text stays as it was.
			if (loc != null) {
				setText(String.format(Locale.US,
					"latitude: %.6f\nlongitude: %.6f\naltitude: %.1f m\naccuracy: %.1f m\ntime: %s",
					loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy(),
					timeFormat.format(new Date(loc.getTime()))));
			}
		}
	};
}
