package com.zaldedor.sensor;

import d.a.a.a_2;

public final class MicSensorTask implements Runnable  {
	private final a_2 source;
	public MicSensorTask(final a_2 source) {
		this.source = source;
	}
	@Override
	public final void run() {
		MicSensor.access$1200(this.source);
		throw null;
	}
}
