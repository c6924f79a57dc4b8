/*
 * Type for pooled objects, with a factory that creates them from an owner and arguments.
 */
package com.serenegiant.media;

public interface Poolable {
	public interface Factory {
		Poolable create(Object owner, Object...args);
	}
	
}
