/*
 * Runs BasicAggregationMetric without the registry: addValue accumulates a period, and each
 * getValue returns that period's result and starts the next. The table runs every function but
 * RATE through two periods and an empty one; RATE depends on elapsed time, so it gets bounds
 * instead of exact values.
 */
package org.garrera.metrics.core;

import static org.garrera.metrics.MetricsRegistryTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.garrera.metrics.core.BasicAggregator.Function;
import org.junit.Test;

public class BasicAggregatorTest {

	private static BasicAggregationMetric aggregation(Function function) {
		Map<String, Object> properties = props(Domain.SERVICES, "http", "latency", Frequency.TEN_SECONDS);
		properties.put(BasicAggregationMetric.STAT_FUNCTION, function);
		return new BasicAggregationMetric(properties);
	}

	@Test
	public void eachFunctionAggregatesAPeriodAndStartsTheNextAfresh() {
		// function, period of 2, 4 and 9, period of 3, empty period
		Object[][] expected = {
				{ Function.AVERAGE, 5.0, 3.0, null },
				{ Function.MIN, 2.0, 3.0, null },
				{ Function.MAX, 9.0, 3.0, null },
				{ Function.SUM, 15.0, 3.0, null },
				{ Function.LAST, 9.0, 3.0, null },
				{ Function.FIRST, 2.0, 3.0, null },
				{ Function.DELTA, 9.0, -6.0, -3.0 } };
		for (Object[] row : expected) {
			BasicAggregationMetric metric = aggregation((Function) row[0]);
			metric.addValue(2.0);
			metric.addValue(4.0);
			metric.addValue(9.0);
			// From 2, 4 and 9: average 15 / 3 = 5, sum 15; DELTA's 9.0, −6.0 and −3.0 equal 9 − 0,
			// 3 − 9 and 0 − 3.
			assertEquals(row[0].toString(), row[1], metric.getValue());
			metric.addValue(3.0);
			assertEquals(row[0].toString(), row[2], metric.getValue());
			assertEquals(row[0].toString(), row[3], metric.getValue());
		}
	}

	@Test
	public void rateDividesThePeriodsSumByWholeSecondsSinceThePreviousReadAndIsZeroForAnEmptyPeriod() throws InterruptedException {
		BasicAggregationMetric rate = aggregation(Function.RATE);
		rate.addValue(40.0);
		rate.addValue(20.0);
		Thread.sleep(3000);
		// At least 3 s passed, so 60 over 3 or more whole seconds is at most 20.
		double perSecond = rate.getValue();
		assertTrue("rate " + perSecond, perSecond > 0 && perSecond <= 20.0);
		// The next period counts from that read, not from the earlier period's last value.
		Thread.sleep(1100);
		rate.addValue(10.0);
		perSecond = rate.getValue();
		assertTrue("rate " + perSecond, perSecond > 2.5 && perSecond <= 10.0);
		// An empty period gives 0.0, where the other functions give null.
		assertEquals(0.0, rate.getValue(), 0.0);
	}
}
