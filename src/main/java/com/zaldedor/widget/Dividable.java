/*
 * Lets a list row report whether a divider should be drawn after it.
 */
package com.zaldedor.widget;

public interface Dividable {
	/**
	 * Dividerを表示するかどうかを設定(id:has_dividerでTagを使ってもOK)
	 */
	public void setDivided(final boolean has);
	/**
	 * Dividerを表示する場合はtrueを返す(id:has_dividerでTagを使ってもOK)
	 */
	public boolean getDivided();
}
