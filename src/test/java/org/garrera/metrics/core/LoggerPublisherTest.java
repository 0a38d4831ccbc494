/*
 * Captures LoggerPublisher's output through a Handler on the logger named after its class,
 * publishing one map of a tagged counter, a one-off alert and an empty aggregation. It also checks
 * Frequency.valueOf, which maps a period in milliseconds to its constant.
 */
package org.garrera.metrics.core;

import static org.garrera.metrics.MetricsRegistryTest.props;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LoggerPublisherTest {

	@Test
	public void logsAMetricWithItsTagsAndAnAlertAndNothingForANullValue() {
		List<String> lines = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		BasicCounter counter = new BasicCounter(props(Domain.KERNEL, "http", "requests", Frequency.TEN_SECONDS, "host"));
		counter.addValue(7L);
		Map<String, Object> emptyProperties = props(Domain.KERNEL, "http", "latency", Frequency.TEN_SECONDS);
		emptyProperties.put(BasicAggregationMetric.STAT_FUNCTION, BasicAggregator.Function.MAX);
		// Insertion order fixes the order of the expected lines.
		Map<Identifiable, Map<String, String>> map = new LinkedHashMap<Identifiable, Map<String, String>>();
		map.put(counter, Map.of("host", "web-1"));
		map.put(new BasicAlert(props(Domain.SERVICES, "disk", null, null), "disk full"), Map.of());
		// A MAX aggregation with no values yields no line.
		map.put(new BasicAggregationMetric(emptyProperties), Map.of());

		Logger logger = Logger.getLogger(LoggerPublisher.class.getName());
		logger.addHandler(handler);
		try {
			new LoggerPublisher().publish(map);
		} finally {
			// The logger outlives the test, so the handler is detached even on failure.
			logger.removeHandler(handler);
		}
		assertEquals(List.of("KERNEL.http.requests{host=web-1;}=7", "SERVICES.disk: disk full"), lines);
	}

	@Test
	public void frequencyValueOfFindsThePeriodInMillis() {
		assertEquals(Frequency.ONE_MINUTE, Frequency.valueOf(60000));
		// 60 ms matches no constant.
		assertEquals(null, Frequency.valueOf(60));
	}
}
