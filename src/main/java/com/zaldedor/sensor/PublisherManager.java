package com.zaldedor.sensor;

import lib.common.utils.LockedMap;

import com.zaldedor.publishing.IPublishController;

/**
 * Publisherを管理するためのクラス
 */
public class PublisherManager extends LockedMap<String, IPublishController> {

}
