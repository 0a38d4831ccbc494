/*
 * Gives access to a reflectively read object and its accompanying before Method.
 */
package org.garrera.metrics.core;

import java.lang.reflect.Method;

public interface RefIdentifiable {

	public Object getWrapped();
	
	public Method getBefore();
	
}
