package com.zaldedor.sensor;

import base.common.util.ObjectMap;

import com.zaldedor.publishing.IPublishController;

/**
 * Publisherを管理するためのクラス
 */
public class PublisherManager extends ObjectMap<String, IPublishController> {

}
