package org.garrera.metrics.core;

import java.util.Map;

/**
 * Interface to represent destination for the given metrics/alerts snapshot.
 *
 */
public interface Publisher {
	/**
	 * Publisher method to push calculated current stats to destination.
	 * Implementation must define if its going to publish all current metrics or only filtered ones.
	 * @param metrics
	 */
	void publish(Map<Identifiable, Map<String,String>> metrics);
}
