/*
 * Validates an alert's property map once and stores the results, which the getters return
 * unchanged; subclasses supply only the message.
 */
package org.garrera.metrics.core;

import java.util.Map;

public abstract class AbstractAlert implements Alert {
	private Domain domain;
	private String alertName;
	private boolean isAlarm = false;
	private Frequency frequency;
	private String[] tags;

	public AbstractAlert(Map<String,Object> alertProperties) {
		Domain domain = (Domain) alertProperties.get("domain");
		// A missing domain and Domain.DEFAULT are both rejected, so every constructed alert has a
		// real domain.
		if( domain == null || domain.equals(Domain.DEFAULT) )
			throw new IllegalArgumentException("[domain] must be specified for a alert");
		this.domain = domain;
		
		String alertName = (String) alertProperties.get("alertName");
		if( alertName == null || alertName.length() == 0)
			throw new IllegalArgumentException("[alertName] must be specified for an alert");
		this.alertName = alertName;
		
		Boolean isAlarm = (Boolean)alertProperties.get("isAlarm");
		if(isAlarm != null)	{
			this.isAlarm = isAlarm;
		} 
		
		// Frequency is read and required only for alarms; for a plain alert it stays null even if
		// the map supplies one.
		if(isAlarm()) {
			Frequency frequency = (Frequency) alertProperties.get("frequency");
			if(frequency == null) {
				throw new IllegalArgumentException("[frequency] must be specified for the alarm alert");
			}
			this.frequency = frequency;
		}
		
		// Tags are optional and may be null; a value of the wrong type under any key fails its
		// cast with ClassCastException.
		this.tags = (String[]) alertProperties.get("tags");
	}

	@Override
	public Domain getDomain() {
		return domain;
	}
	
	@Override
	public String getName() {
		return alertName;
	}
	
	@Override
	public Frequency getFrequency() {
		return frequency;
	}

	@Override
	public String[] getTags() {
		return tags;
	}
	
	@Override
	public boolean isAlarm() {
		return isAlarm;
	}
	
	public abstract String getMessage() throws MetricsCollectionException;
	
}
