/*
 * Gauge metric that feeds every value into a BasicAggregator built from the statFunction property
 * and reports its aggregated result.
 */
package org.garrera.metrics.core;

import java.util.Map;

/**
 * Simple implementation of aggregation metric using {@link BasicAggregator}
 *
 */
public class BasicAggregationMetric extends AbstractMetric<Double> {

	public final static String STAT_FUNCTION = "statFunction";

	private BasicAggregator aggregator;

	public BasicAggregationMetric(Map<String, Object> metricProperties) {
		super(metricProperties);
		BasicAggregator.Function function = (BasicAggregator.Function) metricProperties.get(STAT_FUNCTION);
		if (function == null) {
			throw new IllegalArgumentException(BasicAggregationMetric.class.getName() + " must have stat function specified.");
		}
		this.aggregator = new BasicAggregator(function);
		// Forces GAUGE, overriding any type given in the map.
		this.type = Type.GAUGE;
	}

	@Override
	public Double getValue() {
		return aggregator.getValue();
	}

	@Override
	public void addValue(Double value) {
		aggregator.addValue(value);
	}

	/**
	 * Adds 1.0 as a value, so with SUM a read returns the increments since the previous read.
	 */
	@Override
	public void increment() {
		aggregator.addValue(1.0D);
	}
}
