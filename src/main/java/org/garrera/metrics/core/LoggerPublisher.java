/*
 * Turns each metric or alert in a snapshot into one INFO log line, reading the value or message at
 * publish time. Reading a BasicAggregationMetric here drains its current bucket.
 */
package org.garrera.metrics.core;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Outputs calculated stats to console
 */
public class LoggerPublisher implements Publisher {

	private static final Logger LOGGER = Logger.getLogger(LoggerPublisher.class.getName());

	static {
		LOGGER.setLevel(Level.INFO);
	}

	public LoggerPublisher() {
		//do nothing
	}

	@Override
	public void publish(final Map<Identifiable, Map<String, String>> map) {
		if (map == null) {
			return;
		}
		for (Map.Entry<Identifiable, Map<String, String>> metricEntry : map.entrySet()) {
			Identifiable metric = metricEntry.getKey();
			Map<String, String> tags = metricEntry.getValue();
			Object valuation = null;
			try {
				if (metric instanceof Metric) {
					valuation = ((Metric<?>) metric).getValue();
				} else {
					// Any entry that is not a Metric is treated as an Alert.
					valuation = ((Alert) metric).getMessage();
				}
			} catch (MetricsCollectionException e) {
				// The wrapped cause's message is logged in place of the value.
				valuation = "... " + e.getCause().getMessage();
			}
			// A null value or message means nothing to report, so no line is written.
			if (valuation == null) {
				continue;
			}
			//nothing to report
			StringBuilder sb = new StringBuilder();
			// Example lines: KERNEL.load.avg{host=a;}=0.5 for a metric and SERVICES.disk: full for
			// an alert.
			sb.append(metric.getDomain()).append('.').append(metric.getName());

			if (metric instanceof Metric) {
				sb.append('.').append(((Metric<?>) metric).getValueName());
			}
			
			if( tags != null && tags.size() > 0 ) {
				sb.append('{');
				for(Map.Entry<String, String> tagEntry : tags.entrySet()) {
					sb.append(tagEntry.getKey()).append('=').append(tagEntry.getValue()).append(';');
				}
				sb.append('}');
			}

			if (metric instanceof Metric) {
				sb.append('=');
			} else {
				sb.append(": ");
			}
			sb.append(valuation);
			LOGGER.log(Level.INFO, sb.toString());
		}
	}
}
