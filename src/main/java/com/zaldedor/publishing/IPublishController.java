/*
 * Controller contract that adds a query for how many subscribers are currently connected.
 */
package com.zaldedor.publishing;

import com.zaldedor.sensor.IController;

public interface IPublishController extends IController {
	/**
	 * 購読者数を取得
	 */
	public int getSubscriberCount();
}
