/*
 * Subtype of ISensor that adds no methods of its own.
 */
package com.zaldedor.sensor;

public interface IUVCSensor extends ISensor {
	
}
