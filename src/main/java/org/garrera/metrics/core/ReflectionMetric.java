/*
 * Metric whose value is the return of a no-argument method invoked reflectively on a wrapped
 * object; added values and increments are ignored.
 */
package org.garrera.metrics.core;

import java.lang.reflect.Method;
import java.util.Map;

public class ReflectionMetric<N extends Number> extends AbstractMetric<N> implements RefIdentifiable {

	private Object wrappedInstance;
	private Method methodToCall;
	private Method beforeMethod;

	public ReflectionMetric(Map<String, Object> metricProperties, final Method m, final Method before, final Object obj) {
		super(metricProperties);
		this.wrappedInstance = obj;
		this.methodToCall = m;
		this.beforeMethod = before;
	}

	@SuppressWarnings("unchecked")
	@Override
	public N getValue() throws MetricsCollectionException {
		try {
			// Invocation failures are wrapped in MetricsCollectionException; the cast to N is
			// erased, so a non-Number result fails only where a caller uses it.
			return (N) methodToCall.invoke(wrappedInstance);
		} catch (Exception e) {
			throw new MetricsCollectionException(e);
		}
	}

	@Override
	public void addValue(final N value) {
		//do nothing
	}

	@Override
	public void increment() {
		//do nothing
	}

	@Override
	public Object getWrapped() {
		return wrappedInstance;
	}

	@Override
	public Method getBefore() {
		return beforeMethod;
	}
}
