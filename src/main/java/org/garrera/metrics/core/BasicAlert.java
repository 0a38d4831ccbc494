/*
 * Alert whose message is a fixed string given at construction, which getMessage returns unchanged,
 * possibly null.
 */
package org.garrera.metrics.core;

import java.util.Map;

/**
 * Basic Alert which to be triggered explicitly 
 *
 */
public class BasicAlert extends AbstractAlert {
	
	private String message;
	
	public BasicAlert(Map<String,Object> alertProperties, String message) { 
		super(alertProperties);
		this.message = message;
	}
	
	@Override
	public String getMessage() throws MetricsCollectionException {
		return message;
	}
}
