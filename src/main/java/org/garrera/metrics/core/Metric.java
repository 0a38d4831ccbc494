package org.garrera.metrics.core;

/**
 * The interface to present a metric. Metrics are made of a value.
 * Metrics can count or just report a value.
 * 
 */
public interface Metric<V extends Number> extends Identifiable{

	/**
	 * May be null when the metric was built without a "type".
	 */
	public Type getType();
	
	public String getValueName();

	/**
	 * The actual value of the metric. This may be a static, integer value or
	 * just some "current" value info generated at some point and stored for
	 * later use
	 * 
	 * @return
	 * @throws MetricsCollectionException 
	 */
	public V getValue() throws MetricsCollectionException;
	
	/**
	 * Increment metric.
	 * Metric may keep sequence of value and provide some kind of aggregation during <code>getValue()</code> invocation.
	 * @param value 
	 */
	public void addValue(final V value);	

	/**
	 * For reflection metrics this and addValue do nothing, because the value comes from the
	 * wrapped method.
	 */
	public void increment();
}
