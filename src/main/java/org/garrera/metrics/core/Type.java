package org.garrera.metrics.core;

/**
 * Metric types support
 */
public enum Type {
	COUNTER,//any counter type metric
	GAUGE,//any gauge with defined aggregated function
	/**
	 * Used when a metric has no more specific type.
	 */
	UNASSIGNED
}
