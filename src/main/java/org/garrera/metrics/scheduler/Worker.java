package org.garrera.metrics.scheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.garrera.metrics.annotations.AlertBean;
import org.garrera.metrics.annotations.MetricBean;
import org.garrera.metrics.core.Alert;
import org.garrera.metrics.core.Domain;
import org.garrera.metrics.core.Frequency;
import org.garrera.metrics.core.Identifiable;
import org.garrera.metrics.core.LoggerPublisher;
import org.garrera.metrics.core.Metric;
import org.garrera.metrics.core.MetricsConfigurationException;
import org.garrera.metrics.core.Publisher;
import org.garrera.metrics.core.RefIdentifiable;

/**
 * This class holds the metrics and alerts to compute in each frequency. It manages the metrics
 * computations and publishing according to the configured frequencies.
 */
public class Worker {

	private static final Logger LOG = Logger.getLogger(Worker.class.getName());

	private static final int ONE_MIN_IN_MILLIS = 60000;
	/**
	 * Number of iterations for the TimerTask timeline.
	 */
	private static final int TIMER_LOOP_SIZE;
	/**
	 * The TimerTask frequency.
	 */
	private static final long TIMER_FREQUENCY;

	/*
	 * Static block to calculate the Timer frequency and loop size. TIMER_LOOP_SIZE is the amount of
	 * loops the timer goes over, until it repeats itself. TIMER_FREQUENCY is the actual frequency in
	 * which the Timer Task will be invoked.
	 */
	static {
		// calculate timer (task) frequency
		long timerFrequency = Frequency.TEN_SECONDS.getValue();
		// The tick is the greatest common factor of every frequency, so each frequency is a whole
		// number of ticks. For example, frequencies of 10000 and 15000 ms would give a 5000 ms
		// tick.
		for (Frequency freq : Frequency.values()) {
			timerFrequency = gcf(timerFrequency, freq.getValue());
		}
		TIMER_FREQUENCY = timerFrequency;

		// In that example the LCM is 30000 ms, so one loop is 30000 / 5000 = 6 ticks, after which
		// every frequency lines up again.
		TIMER_LOOP_SIZE = findFreqLCM(TIMER_FREQUENCY);
	}

	/*
	 * <Frequency, MetricsHolder> Map for metrics
	 */
	private Map<Frequency, MetricsHolder> timedMetrics = new EnumMap<Frequency, MetricsHolder>(Frequency.class);

	private Timer timer = null;

	private Publisher metricsPublisher = null;
	private Publisher alertsPublisher = null;

	private ConfigProfile config = null;

	/**
	 * Counter which indicates which timer iteration is currently running.
	 */
	private int iterationCounter = 0;

	public Worker() {
		LOG.log(Level.INFO, "Loop counter: " + TIMER_LOOP_SIZE);
		LOG.log(Level.INFO, "Timer frequency: " + TIMER_FREQUENCY);
	}

	/**
	 * This utility method returns the lowest common multiple for all frequencies and divides it by
	 * the given timer frequency. This way you get the maximum number of intervals that the Timer
	 * should go through to have all metrics 'ticked' at their frequency.
	 * 
	 * @param minFrequency
	 * @return The loop size that the timer task iterates through.
	 */
	private static final int findFreqLCM(long minFrequency) {
		Frequency[] values = Frequency.values();
		long result = values[0].getValue();
		for (int i = 1; i < values.length; i++) {
			result = lcm(result, values[i].getValue());
		}
		// The cast assumes that the number of ticks in one full cycle fits in an int.
		return (int) (result / minFrequency);
	}

	/**
	 * Returns the lowest common multiple for two numbers.
	 * 
	 * @param a
	 * @param b
	 * @return The LCM.
	 */
	private static final long lcm(long a, long b) {
		// Dividing before multiplying keeps the intermediate value no larger than the result:
		// lcm(10000, 15000) = 10000 * (15000 / 5000) = 30000.
		return a * (b / gcf(a, b));
	}

	/**
	 * Greatest Common Factor. Recursive, simple, efficient.
	 * <p>
	 * Returns the largest number (bigger than 0) that divides two longs without remainder
	 */
	private static final long gcf(long a, long b) {
		if (b == 0L) {
			return a;
		}
		return gcf(b, a % b);
	}

	/**
	 * Sets a custom (or default) configuration profile. This is to set a configuration on the amount
	 * of metrics set up in the application.
	 */
	public void setConfigProfile(ConfigProfile config) throws MetricsConfigurationException {
		if (config == null) {
			throw new MetricsConfigurationException("Configuration profile may not be null.");
		}
		LOG.info("Set [configProfile] to " + config);
		this.config = config;
	}

	/**
	 * Registers a new alert to be published at its corresponding frequency.
	 * 
	 * @param alert
	 *          - the {@link Alert} to register.
	 * @param tagValues
   *          The dynamic Map&lt;String,String&gt; of tag names and values.
	 * @throws MetricsConfigurationException
	 */
	public void add(Alert alert, Map<String, String> tagValues, boolean verifyWrappedObjectDuplicate) throws MetricsConfigurationException {
		// An alert whose isAlarm() is false is never stored or scheduled. It is set up and
		// published once, immediately, on the caller's thread.
		if (!alert.isAlarm()) {
			if (alertsPublisher == null) {
				LOG.log(Level.WARNING, "[alertsPublisher] was not set. Setting to a LogFilePublisher instance.");
				alertsPublisher = new LoggerPublisher();
			}
			Map<Identifiable, Map<String, String>> map = new HashMap<Identifiable, Map<String, String>>();
			map.put(alert, tagValues);
			invokeSetup(map);
			alertsPublisher.publish(map);
			return;
		}
		addIdentifiable(alert, tagValues, verifyWrappedObjectDuplicate);
	}

	/**
	 * Registers a new Metric to be published at its corresponding frequency.
	 * 
	 * @param metric
	 *          - the {@link Metric} to register.
	 * @param tagValues
   *          The dynamic Map&lt;String,String&gt; of tag names and values.
	 * @throws MetricsConfigurationException
	 */
	public void add(Metric<?> metric, Map<String, String> tagValues, boolean verifyWrappedObjectDuplicate) throws MetricsConfigurationException {
		addIdentifiable(metric, tagValues, verifyWrappedObjectDuplicate);
	}

	/**
	 * Registers a new alert (or metric) to be published at its corresponding frequency.
	 * 
	 * @param identifiable
	 *          - the {@link Alert} (or {@link Metric}) to register.
	 * @param tagValues
   *          The dynamic Map&lt;String,String&gt; of tag names and values.
	 * @throws MetricsConfigurationException
	 */
	private final void addIdentifiable(Identifiable identifiable, Map<String, String> tagValues, boolean verifyWrappedObjectDuplicate) throws MetricsConfigurationException {
		// Tag validation runs before the lock and before any state changes, so a rejected
		// registration leaves nothing behind.
		validateTagValues(identifiable, tagValues);

		Frequency frequency = identifiable.getFrequency();
		MetricsHolder holder;
		// The duplicate checks, the limit checks and the insert share one lock, so two concurrent
		// adds cannot both pass the checks.
		synchronized (timedMetrics) {
			// do not allow to duplicate metrics/alerts
			if (identifiable instanceof Metric) {
				// verify metrics and alerts
				for (MetricsHolder mHolder : timedMetrics.values()) {
					// Metrics are compared only with registered metrics, and alerts only with
					// alerts. Only metrics count against the profile limits.
					for (Entry<Identifiable, Map<String, String>> testEntry : mHolder.getMetrics().entrySet()) {
						if (verifyWrappedObjectDuplicate) {
							verifyDuplicateWrapped(identifiable, testEntry.getKey());
						}
						verifyDuplicate(identifiable, tagValues, testEntry, true);
					}
				}
				// Check size restrictions
				checkMetricsRestrictions(frequency, identifiable.getDomain());
			}
			else {
				for (MetricsHolder mHolder : timedMetrics.values()) {
					for (Entry<Identifiable, Map<String, String>> testEntry : mHolder.getAlerts().entrySet()) {
						if (verifyWrappedObjectDuplicate) {
							verifyDuplicateWrapped(identifiable, testEntry.getKey());
						}
						verifyDuplicate(identifiable, tagValues, testEntry, false);
					}
				}
			}
			// The limit check ran before this insert, so the new metric was counted through the
			// weight argument rather than through the holder.
			holder = timedMetrics.get(frequency);
			if (holder == null) {
				holder = new MetricsHolder();
				timedMetrics.put(frequency, holder);
				// The timer starts with the first registration and is cancelled when the last one
				// is removed.
				if (timer == null) {
					createTimer();
				}
			}
			holder.add(identifiable, tagValues);

		}
	}

	private final static void verifyDuplicateWrapped(Identifiable identifiable, Identifiable testIdentifiable) throws MetricsConfigurationException {
		if ((identifiable instanceof RefIdentifiable) && (testIdentifiable instanceof RefIdentifiable)) {
			Object wrapped = ((RefIdentifiable) identifiable).getWrapped();
			Object testWrapped = ((RefIdentifiable) testIdentifiable).getWrapped();
			// This compares references, so two wrappers around the same object are duplicates even
			// when their names or tags differ.
			if (wrapped == testWrapped) {
				throw new MetricsConfigurationException("Metric/alert instance for " + identifiable.getDomain() + "." + identifiable.getName()
						+ " already registered (" + testWrapped + ").");
			}
		}
	}

	private final static void verifyDuplicate(Identifiable identifiable, Map<String, String> tagValues, Entry<Identifiable, Map<String, String>> testEntry,
			boolean isMetric) throws MetricsConfigurationException {
		Identifiable testIdentifiable = testEntry.getKey();
		// The same instance is rejected whatever its tags.
		if (identifiable == testIdentifiable) {
			throw new MetricsConfigurationException("Metric/alert instance for " + identifiable.getDomain() + "." + identifiable.getName()
					+ " already registered (" + identifiable + ").");
		}
		// When domain, name and tags are all equal, an alert is a duplicate outright. A metric is
		// a duplicate only if its value name also matches, so one name can publish several values.
		if (identifiable.getDomain().equals(testIdentifiable.getDomain()) && (identifiable.getName().equals(testIdentifiable.getName()))
				&& same(tagValues, testEntry.getValue())) {
			if (!isMetric) {
				throw new MetricsConfigurationException("Alert " + identifiable.getDomain() + "." + identifiable.getName()
						+ " already registered with the same tags.");
			}
			Metric<?> metric = (Metric<?>) identifiable;
			Metric<?> test = (Metric<?>) testIdentifiable;
			if (metric.getValueName().equals(test.getValueName())) {
				throw new MetricsConfigurationException("Metric " + metric.getDomain() + "." + metric.getName() + "." + metric.getValueName()
						+ " already registered with the same tags.");
			}
		}
	}

	/**
	 * This is a Utility method that checks the configured metrics do not surpass the limits of the
	 * configuration profile (total and per domain).
	 * <p>
	 * <b>Please note:</b> This method enforce all limitations using metric weights that relate to
	 * their limit's denominator.
	 */
	private void checkMetricsRestrictions(Frequency frequency, Domain domain) throws MetricsConfigurationException {
		// Metrics added before setConfigProfile are checked against the default profile. A profile
		// set later applies only to later additions.
		if (config == null) {
			LOG.info("Default Configuration profile was set.");
			config = new DefaultConfigProfile();
		}
		// Calculate the weight for the currently processed metric
		final float weight = calculateWeight(frequency);
		float totalWeight = 0;
		float domainWeight = 0;
		// iterate over all metrics and calculate the current weight
		for (Entry<Frequency, MetricsHolder> entry : timedMetrics.entrySet()) {
			final Map<Identifiable, ?> metrics = entry.getValue().getMetrics();
			if (metrics != null) {
				// Weight depends only on frequency, so every metric in this holder costs the same.
				final float cWeight = calculateWeight(entry.getKey());
				// for the total weight
				totalWeight += metrics.size() * cWeight;
				for (Identifiable i : metrics.keySet()) {
					if (i.getDomain().equals(domain)) {
						domainWeight += cWeight;
					}
				}
			}
		}
		// Check limit for the selected domain
		if (domainWeight + weight > config.getMaxMetricsPerMinute(domain)) {
			// Limits are inclusive: with the default per-domain limit of 50, the 50th one-minute
			// metric passes and the 51st is rejected.
			throw new MetricsConfigurationException("Too many total metrics configured for domain [" + domain + "].");
		}
		// Check limit for the entire application
		if (totalWeight + weight > config.getMaxMetricsPerMinute()) {
			throw new MetricsConfigurationException("Too many total metrics configured.");
		}
	}

	/**
	 * Utility method for retrieving the weight for a metric with a certain frequency.
	 */
	private static final float calculateWeight(Frequency freq) {
		float cWeight = 1f;
		// Anything faster than once a minute still weighs 1, so the limit counts metrics, not
		// publications per minute.
		if (freq.getValue() > ONE_MIN_IN_MILLIS) {
			// For example, a 300000 ms frequency weighs 60000 / 300000 = 0.2, so five of them cost
			// as much as one per-minute metric.
			cWeight = ((float) ONE_MIN_IN_MILLIS) / freq.getValue();
		}
		return cWeight;
	}

	/**
	 * Utility method, creates a Timer instance.
	 */
	private final void createTimer() {
		// This is a daemon timer, so scheduled publishing does not keep the JVM alive.
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The counter advances before use, so the first run is tick 1. Only frequencies
				// equal to the tick publish then; the others wait for their first multiple.
				iterationCounter++;
				// Wrapping resets the counter to 0, which is a multiple of every frequency, so the
				// cycle repeats exactly.
				if (iterationCounter >= TIMER_LOOP_SIZE) {
					iterationCounter = 0;
				}

				// Publishers get a default here if none was set. A setter called later replaces
				// them for subsequent ticks.
				if (metricsPublisher == null) {
					LOG.log(Level.WARNING, "[metricsPublisher] was not set. Setting to a LogFilePublisher instance.");
					metricsPublisher = new LoggerPublisher();
				}

				if (alertsPublisher == null) {
					LOG.log(Level.WARNING, "[alertsPublisher] was not set. Setting to a LogFilePublisher instance.");
					alertsPublisher = new LoggerPublisher();
				}
				Map<Identifiable, Map<String, String>> metricsToPublish = new HashMap<Identifiable, Map<String, String>>();
				Map<Identifiable, Map<String, String>> alertsToPublish = new HashMap<Identifiable, Map<String, String>>();
				for (Entry<Frequency, MetricsHolder> entry : timedMetrics.entrySet()) {
					Frequency freq = entry.getKey();
					// A frequency publishes when the elapsed ticks times the tick length divide by
					// it evenly. For example, with a 10000 ms tick a 60000 ms frequency publishes
					// at counters 0, 6, 12 and so on.
					if (((iterationCounter * TIMER_FREQUENCY) % freq.getValue()) > 0) {
						continue;
					}
					// more than 0 means there will be no ticking for the metrics in this frequency
					MetricsHolder holder = entry.getValue();
					metricsToPublish.putAll(holder.getMetrics());
					alertsToPublish.putAll(holder.getAlerts());
				}
				// The @Before hooks run before publishing, so wrapped objects can refresh their
				// values first.
				invokeSetup(metricsToPublish);
				invokeSetup(alertsToPublish);
				metricsPublisher.publish(metricsToPublish);
				alertsPublisher.publish(alertsToPublish);

				// This is the time elapsed since the run was scheduled. A fixed-rate Timer runs
				// late executions in quick succession, so reaching one tick means runs are piling
				// up.
				long executionTime = System.currentTimeMillis() - scheduledExecutionTime();
				if (executionTime >= TIMER_FREQUENCY) {
					LOG.warning("Metrics publishing took too long (" + executionTime + "ms).");
				}
			}
		};
		timer.scheduleAtFixedRate(task, 0, TIMER_FREQUENCY);
		this.timer = timer;
	}

	private final static void invokeSetup(Map<Identifiable, Map<String, String>> metricsToPublish) {
		Collection<Object> wrappedObjects = new ArrayList<Object>();
		Method preFetch;
		// Each wrapped object gets its @Before call once per publish, even when several metrics or
		// alerts wrap it. Matching is by reference.
		nextMetric: for (Identifiable wrappingMetric : metricsToPublish.keySet()) {
			if (wrappingMetric instanceof RefIdentifiable) {
				Object wrappedObject = ((RefIdentifiable) wrappingMetric).getWrapped();
				// Continue if wrappedObject already exists.
				for (Object obj : wrappedObjects) {
					if (obj == wrappedObject) {
						continue nextMetric;
					}
				}
				wrappedObjects.add(wrappedObject);

				try {
					preFetch = ((RefIdentifiable) wrappingMetric).getBefore();
					if (preFetch != null) {
						preFetch.invoke(wrappedObject);
					}
				}
				catch (Exception e) {
					String metricId = wrappingMetric.getDomain() + "." + wrappingMetric.getName();
					LOG.log(Level.SEVERE, "Exception while invoking @Before() on the alert|metric " + metricId + ".", e);
				}
			}
		}

	}

	/**
	 * Validates that the tag names and values match.
	 * 
	 * @param identifiable
	 * @param tagValues
	 * @throws MetricsConfigurationException
	 *           in case of a mismatch.
	 */
	private static final void validateTagValues(final Identifiable identifiable, final Map<String, String> tagValues) throws MetricsConfigurationException {
		String[] tags = identifiable.getTags();
		// No tag names together with no values counts as a match.
		if (((tags == null) && ((tagValues == null) || tagValues.isEmpty())) || ((tagValues == null) && tags.length == 0)) {
			return;
		}
		// do the tag names and values match?
		if ((tags == null) || ((tagValues == null) && tags.length > 0) || (tags.length != tagValues.size())) {
			throw new MetricsConfigurationException("Tag Names and Values do not match.");
		}
		for (String tagName : tags) {
			String value = tagValues.get(tagName);
			// An empty string is rejected just like a missing value.
			if ((value == null) || "".equals(value)) {
				throw new MetricsConfigurationException("Value for Tag [" + tagName + "] had to be provided.");
			}
		}

	}

	/**
	 * Change the metric's publisher.
	 * 
	 * @param publisher
	 *          the new {@link Publisher}
	 * @throws MetricsConfigurationException
	 */
	public void setMetricsPublisher(Publisher publisher) throws MetricsConfigurationException {
		if (publisher == null) {
			throw new MetricsConfigurationException("Publisher may not be null.");
		}
		LOG.info("Set [metricsPublisher] to " + publisher);
		metricsPublisher = publisher;
	}

	/**
	 * Change the alert's publisher.
	 * 
	 * @param publisher
	 *          the new {@link Publisher}
	 * @throws MetricsConfigurationException
	 */
	public void setAlertsPublisher(Publisher publisher) throws MetricsConfigurationException {
		if (publisher == null) {
			throw new MetricsConfigurationException("Publisher may not be null.");
		}
		LOG.info("Set [alertsPublisher] to " + publisher);
		alertsPublisher = publisher;
	}

	/**
	 * Removes a metric or alert from scheduling. The object will remain valid and it can be
	 * scheduled again by re-adding it.
	 * 
	 * @param metric
	 *          The metric instance that is registered in the Worker.
	 */
	private final void removeIdentifiable(Identifiable metric) {
		Frequency frequency = metric.getFrequency();
		MetricsHolder metricsHolder;
		synchronized (timedMetrics) {
			metricsHolder = timedMetrics.get(frequency);
			if (metricsHolder != null) {
				metricsHolder.remove(metric);
				// An emptied holder is dropped. Once no holders remain, the timer is cancelled and
				// cleared, because a cancelled Timer cannot be reused; the next add creates a new
				// one.
				if (metricsHolder.isEmpty()) {
					timedMetrics.remove(frequency);
					if (timedMetrics.isEmpty()) {
						timer.cancel();
						timer = null;
					}
				}
			}
			else {
				// The lookup uses the current frequency, so an instance whose frequency changed
				// after registration is not found.
				LOG.log(Level.WARNING, "Attempted to remove non-registered metric, or a metric with changed frequency [" + metric + "]");
			}
		}
	}

	/**
	 * Removes an object from metric scheduling. The Object will remain valid and can be scheduled
	 * again by re-adding it.
	 * 
	 * @param obj
	 *          The metric/alert instance or annotated object that is registered in the Worker.
	 */
	public void remove(Object obj) {
		if (obj == null) {
			return;
		}
		boolean removed = false;
		// Identifiable instances are removed by instance. Any other object is matched against the
		// objects wrapped by registered entries.
		if (obj instanceof Identifiable) {
			removeIdentifiable((Identifiable) obj);
		}
		else {
			Frequency frequency = null;
			Class<?> clazz = obj.getClass();
			MetricBean metricAnnotation = clazz.getAnnotation(MetricBean.class);
			boolean isAlert = false;
			// MetricBean is checked first, so a class carrying both annotations is removed as a
			// metric. With neither annotation, only metrics are searched.
			if (metricAnnotation != null) {
				frequency = metricAnnotation.frequency();
			}
			else {
				AlertBean alertAnnotation = clazz.getAnnotation(AlertBean.class);
				if (alertAnnotation != null) {
					frequency = alertAnnotation.frequency();
					isAlert = true;
				}
			}

			if (frequency != null) {
				synchronized (timedMetrics) {
					MetricsHolder holder = timedMetrics.get(frequency);
					if (holder != null) {
						removed = removeFromHolder(obj, frequency, isAlert, holder);
					}
				}
			}
			// If the annotated frequency finds nothing, every holder is searched, which covers an
			// object registered under another frequency.
			if (!removed) {
				synchronized (timedMetrics) {
					for (Entry<Frequency, MetricsHolder> entry : timedMetrics.entrySet()) {
						// The |= keeps the result true once any holder matched, and matches are
						// still removed from all holders.
						removed |= removeFromHolder(obj, entry.getKey(), isAlert, entry.getValue());
					}
				}
			}
			if (!removed) {
				LOG.log(Level.WARNING, "Attempted to remove non-registered annotated object, or changed frequency [" + obj + "]");
			}
		}
	}

	/**
	 * Callers hold the timedMetrics lock.
	 */
	private final boolean removeFromHolder(Object obj, Frequency frequency, boolean isAlert, MetricsHolder holder) {
		boolean removed;
		if (!isAlert) {
			removed = holder.removeAnnotatedMetric(obj);
		}
		else {
			removed = holder.removeAnnotatedAlert(obj);
		}

		if (holder.isEmpty()) {
			timedMetrics.remove(frequency);
			if (timedMetrics.isEmpty()) {
				timer.cancel();
				timer = null;
			}
		}
		return removed;
	}

	/**
	 * Data Holder class for metrics and alerts.
	 * 
	 */
	private class MetricsHolder {
		Map<Identifiable, Map<String, String>> metrics = null;
		Map<Identifiable, Map<String, String>> alerts = null;

		void add(Identifiable identifiable, Map<String, String> tagValues) {
			if (identifiable instanceof Metric) {
				if (metrics == null) {
					// ConcurrentHashMap lets the timer thread iterate while entries are added or
					// removed. It rejects null values, which is why an empty map is stored for
					// null tags.
					metrics = new ConcurrentHashMap<Identifiable, Map<String, String>>();
				}
				add(identifiable, tagValues, metrics);
			}
			else {
				if (alerts == null) {
					alerts = new ConcurrentHashMap<Identifiable, Map<String, String>>();
				}
				add(identifiable, tagValues, alerts);
			}
		}

		void remove(Identifiable identifiable) {
			if (identifiable instanceof Metric) {
				if (metrics != null) {
					metrics.remove(identifiable);
				}
			}
			else if (alerts != null) {
				alerts.remove(identifiable);
			}
		}

		/**
		 * returns the consolidated Map of alerts.
		 * 
		 * @return a Map of Alerts and Tag Values.
		 */
		Map<Identifiable, Map<String, String>> getAlerts() {
			if (alerts == null) {
				// Returning an empty map instead of null lets callers iterate and call putAll
				// without checks.
				return Collections.emptyMap();
			}
			return alerts;
		}

		/**
		 * returns the consolidated Map of metrics.
		 * 
		 * @return a Map of Metrics and Tag Values.
		 */
		Map<Identifiable, Map<String, String>> getMetrics() {
			if (metrics == null) {
				return Collections.emptyMap();
			}
			return metrics;
		}

		boolean removeAnnotatedMetric(Object obj) {
			return removeAnnotated(obj, metrics);
		}

		boolean removeAnnotatedAlert(Object obj) {
			return removeAnnotated(obj, alerts);
		}

		boolean removeAnnotated(Object obj, Map<Identifiable, Map<String, String>> map) {
			if (map == null) {
				return false;
			}
			boolean found = false;
			for (Identifiable m : map.keySet()) {
				if (m instanceof RefIdentifiable) {
					if (((RefIdentifiable) m).getWrapped() == obj) {
						// Removing during keySet iteration is allowed on ConcurrentHashMap. Every
						// entry wrapping obj is removed, not just the first.
						map.remove(m);
						found = true;
					}
				}
			}
			return found;
		}

		boolean isEmpty() {
			return (((metrics == null) || metrics.isEmpty()) && ((alerts == null) || alerts.isEmpty()));
		}

		private final void add(Identifiable identifiable, Map<String, String> tagValues, Map<Identifiable, Map<String, String>> map) {
			if (tagValues == null) {
				map.put(identifiable, Collections.<String, String> emptyMap());
			}
			else {
				// The map is copied, so later changes to the caller's map do not alter the
				// registered tags.
				map.put(identifiable, new HashMap<String, String>(tagValues));
			}
		}
	}

	private final static boolean same(Map<String, String> tagValues1, Map<String, String> tagValues2) {
		// Null and empty tag maps count as the same.
		if (((tagValues1 == null) || tagValues1.isEmpty()) && ((tagValues2 == null) || tagValues2.isEmpty())) {
			// if both are "empty", there is no issue
			return true;
		}
		if (((tagValues1 != null) && (tagValues2 == null)) || ((tagValues1 == null) && (tagValues2 != null))
				|| (tagValues1.size() != tagValues2.size())) {
			return false;
		}

		for (Entry<String, String> entry1 : tagValues1.entrySet()) {
			if (!entry1.getValue().equals(tagValues2.get(entry1.getKey()))) {
				return false;
			}
		}
		return true;
	}
}
