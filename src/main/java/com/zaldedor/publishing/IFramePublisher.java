/*
 * Frame publisher contract that joins the exchange lifecycle with time synchronization. It adds
 * returning used frames and reporting publisher statistics.
 */
package com.zaldedor.publishing;

import com.zaldedor.sensor.FrameData;
import com.zaldedor.sensor.PublisherStat;
import com.zaldedor.timesync.ITimeSyncObject;

public interface IFramePublisher extends IDataExchanger, ITimeSyncObject {
	public void recycle(final FrameData frame);
	public PublisherStat stat();
}
