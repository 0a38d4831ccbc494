/*
 * Thread-safe counter metric backed by an AtomicLong; reading does not reset it, and the type is
 * forced to COUNTER after the map is validated.
 */
package org.garrera.metrics.core;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Basic implementation of a counter
 *
 */
public class BasicCounter extends AbstractMetric<Long> {
	private final AtomicLong counter = new AtomicLong();

	public BasicCounter(Map<String,Object> metricProperties) {
		super(metricProperties);
		type = Type.COUNTER;
	}
	
	@Override
	public Long getValue() {
		return counter.get();
	}

	@Override
	public void addValue(final Long value) {
		counter.addAndGet(value);
	}
	
	@Override
	public void increment() {
		counter.incrementAndGet();
	}

}
