/*
 * Alert whose message comes from reflectively calling a no-argument method on a wrapped object;
 * the before method is only stored and returned.
 */
package org.garrera.metrics.core;

import java.lang.reflect.Method;
import java.util.Map;

public class ReflectionAlert extends AbstractAlert implements RefIdentifiable{

	private Object wrappedInstance;
	private Method methodToCall;
	private Method before;
	
	public ReflectionAlert(Map<String, Object> alertProperties, Method m,
			Method before, Object obj) {
		super(alertProperties);
		this.wrappedInstance = obj;
		this.methodToCall = m;
		this.before = before;
	}

	@Override
	public String getMessage() throws MetricsCollectionException {
		try {
			// Any failure, including one thrown inside the called method, is wrapped in
			// MetricsCollectionException; a null return stays null.
			Object ret = methodToCall.invoke(wrappedInstance);
			if( ret == null )
				return null;
			return ret.toString();
		} catch (Exception e) {
			throw new MetricsCollectionException(e);
		}
	}
	
	@Override
	public Object getWrapped() {
		return wrappedInstance;
	}

	@Override
	public Method getBefore() {
		return before;
	}
	
}
