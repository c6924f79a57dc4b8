/*
 * Declares an empty public class with only a no-argument constructor.
 */
package com.zaldedor.pupilmobile;

public class DataBindingInfo {
	public DataBindingInfo() {
	}
}
