/*
 * Empty marker interface that camera view types extend; it declares no members.
 */
package com.zaldedor.widget;

public interface AspectRatioViewInterface {
}
