/*
 * Drives MetricsRegistry end to end: each test registers counters, alerts or annotated objects
 * through the add helper, and a Recorder installed as both publishers captures each publication,
 * reading values as it goes. Tests block on the Recorder's monitor until a matching publication
 * arrives, then check values, tags and resolved properties; refusals are checked by expecting
 * MetricsConfigurationException. The registry's state is static, so the registered list and the
 * @After method undo each test's additions and restore the default profile before the next test.
 */
package org.garrera.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.garrera.metrics.annotations.AlertBean;
import org.garrera.metrics.annotations.Before;
import org.garrera.metrics.annotations.Message;
import org.garrera.metrics.annotations.MetricBean;
import org.garrera.metrics.annotations.MetricDomain;
import org.garrera.metrics.annotations.MetricFrequency;
import org.garrera.metrics.annotations.MetricName;
import org.garrera.metrics.annotations.TagNames;
import org.garrera.metrics.annotations.Valuation;
import org.garrera.metrics.core.Alert;
import org.garrera.metrics.core.BasicAlert;
import org.garrera.metrics.core.BasicCounter;
import org.garrera.metrics.core.Domain;
import org.garrera.metrics.core.Frequency;
import org.garrera.metrics.core.Identifiable;
import org.garrera.metrics.core.Metric;
import org.garrera.metrics.core.MetricsCollectionException;
import org.garrera.metrics.core.MetricsConfigurationException;
import org.garrera.metrics.core.Publisher;
import org.garrera.metrics.core.RefIdentifiable;
import org.garrera.metrics.scheduler.ConfigProfile;
import org.garrera.metrics.scheduler.DefaultConfigProfile;
import org.junit.After;
import org.junit.Test;

/**
 * The registry's registrations, publishing and rules, through the one shared worker. Every test
 * removes what it registered, so the timer starts afresh, and at once, with each test's first
 * registration.
 */
public class MetricsRegistryTest {

	/** One value or message as a publisher received it. */
	record Published(Identifiable item, Map<String, String> tags, Object value) {
		/**
		 * Null for alerts, which have no value name; for a metric it is the label the value is
		 * published under, such as "Refreshes" or "heap" for JvmBean.
		 */
		String valueName() {
			return item instanceof Metric ? ((Metric<?>) item).getValueName() : null;
		}

		/**
		 * Annotated objects reach publishers wrapped, so tests find their own JvmBean or
		 * QueueAlarm through this reference rather than through item.
		 */
		Object wrapped() {
			return item instanceof RefIdentifiable ? ((RefIdentifiable) item).getWrapped() : null;
		}
	}

	/** Records what it is given to publish, reading values and messages as a publisher does. */
	static class Recorder implements Publisher {
		/**
		 * Guarded by the Recorder's monitor: publish appends from the registry's worker while the
		 * test thread reads through find and await.
		 */
		private final List<Published> published = new ArrayList<Published>();

		@Override
		public synchronized void publish(Map<Identifiable, Map<String, String>> map) {
			for (Map.Entry<Identifiable, Map<String, String>> entry : map.entrySet()) {
				Object value;
				// A failing read is kept as the value instead of propagating, so the rest of the
				// map is still recorded and a test can see the exception.
				try {
					// Anything not a Metric is cast to Alert, so the map must hold only those two
					// kinds.
					value = entry.getKey() instanceof Metric ? ((Metric<?>) entry.getKey()).getValue() : ((Alert) entry.getKey()).getMessage();
				} catch (MetricsCollectionException e) {
					value = e;
				}
				published.add(new Published(entry.getKey(), entry.getValue(), value));
			}
			// Wakes every thread blocked in await so it rescans the list with its own predicate.
			notifyAll();
		}

		/**
		 * Returns the earliest matching publication, or null; it never waits, so it suits one-off
		 * alerts published inside add.
		 */
		synchronized Published find(Predicate<Published> predicate) {
			for (Published p : published) {
				if (predicate.test(p)) {
					return p;
				}
			}
			return null;
		}

		/** Waits for a tick (10 s apart) with a generous timeout. */
		synchronized Published await(Predicate<Published> predicate) throws InterruptedException {
			// 25 s allows for two ten-second ticks plus a margin between registration and the
			// matching publication.
			long end = System.currentTimeMillis() + 25000;
			Published found;
			// Loops because wait can return spuriously or on a notify from an unrelated
			// publication; each pass rechecks both the predicate and the time left.
			while ((found = find(predicate)) == null) {
				long left = end - System.currentTimeMillis();
				// Once the deadline has passed the test fails here instead of waiting forever.
				assertTrue("nothing published in time", left > 0);
				// wait releases the monitor, which publish needs before it can append and notify.
				wait(left);
			}
			return found;
		}

		Published await(Identifiable item) throws InterruptedException {
			// Matches by reference, so distinct but equal items are not confused.
			return await(p -> p.item() == item);
		}

		synchronized void clear() {
			// Lets a test assert absence from a given point on, ignoring what was published
			// before.
			published.clear();
		}
	}

	/** Properties of a metric or, with isAlarm set when there is a frequency, an alert. */
	public static Map<String, Object> props(Domain domain, String name, String valueName, Frequency frequency, String... tags) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(MetricsRegistry.DOMAIN, domain);
		properties.put(MetricsRegistry.METRIC_NAME, name);
		// Both name keys get the same value, so one map can build a BasicCounter, a
		// BasicAggregationMetric or a BasicAlert.
		properties.put(MetricsRegistry.ALERT_NAME, name);
		properties.put(MetricsRegistry.VALUE_NAME, valueName);
		properties.put(MetricsRegistry.FREQUENCY, frequency);
		// A null frequency makes a one-off alert; any frequency makes an alarm published on each
		// tick.
		properties.put(MetricsRegistry.IS_ALARM, frequency != null);
		// With no tag arguments this is an empty array, not null.
		properties.put(MetricsRegistry.TAGS, tags);
		return properties;
	}

	private static BasicCounter counter(Domain domain, String valueName, Frequency frequency, String... tags) {
		// Every counter is named "http"; tests vary the domain, value name and frequency to tell
		// counters apart or to make them collide.
		return new BasicCounter(props(domain, "http", valueName, frequency, tags));
	}

	private final Recorder recorder = new Recorder();
	/**
	 * Everything to remove after the test; add leaves out one-off alerts.
	 */
	private final List<Object> registered = new ArrayList<Object>();

	public MetricsRegistryTest() throws MetricsConfigurationException {
		// JUnit creates a new instance for each test, so every test starts with an empty Recorder
		// as both publishers, which a test may still replace.
		MetricsRegistry.setMetricsPublisher(recorder);
		MetricsRegistry.setAlertsPublisher(recorder);
	}

	@After
	public void removeEverything() throws MetricsConfigurationException {
		for (Object obj : registered) {
			// Without this, one test's entries would be published into the next test's Recorder
			// and would trip its duplicate and limit checks.
			MetricsRegistry.remove(obj);
		}
		// Undoes the custom profile set by the limits test, which would otherwise cap later tests.
		MetricsRegistry.setConfigurationProfile(new DefaultConfigProfile());
	}

	private void add(Object obj, String... tagPairs) throws MetricsConfigurationException {
		Map<String, String> tagValues = null;
		// The pairs alternate name and value, so ("host", "web-1") gives {host=web-1}; an odd
		// count throws ArrayIndexOutOfBoundsException on the last name. No pairs passes null tag
		// values.
		if (tagPairs.length > 0) {
			tagValues = new HashMap<String, String>();
			for (int i = 0; i < tagPairs.length; i += 2) {
				tagValues.put(tagPairs[i], tagPairs[i + 1]);
			}
		}
		assertEquals(obj, MetricsRegistry.add(obj, tagValues));
		// A one-off alert has already been published within add, so there is nothing to remove;
		// metrics, annotated objects and alarms stay until removed.
		if (!(obj instanceof Alert) || ((Alert) obj).isAlarm()) {
			registered.add(obj);
		}
	}

	private void remove(Object obj) {
		// Dropped from the list first so the @After method does not remove it a second time.
		registered.remove(obj);
		MetricsRegistry.remove(obj);
	}

	private void assertRefused(Object obj, String... tagPairs) {
		// The simple class name labels a failure, naming the offending case in the loop over
		// refused objects; a registration that unexpectedly succeeds also passes add's own
		// assertion, so it ends up in registered for cleanup.
		assertThrows(obj.getClass().getSimpleName(), MetricsConfigurationException.class, () -> add(obj, tagPairs));
	}

	/**
	 * The annotated methods take precedence over these attributes: the item is published as
	 * KERNEL, "jvm", ten seconds, with tag name host, as the second test asserts.
	 */
	@MetricBean(name = "overridden", frequency = Frequency.TEN_MINUTES, tags = { "zone" })
	public static class JvmBean {
		int refreshes;

		@Before
		public void refresh() {
			refreshes++;
		}

		// With no name given, the value name comes from the getter: getRefreshes is published as
		// "Refreshes".
		@Valuation
		public int getRefreshes() {
			return refreshes;
		}

		// An explicit name lets a method without the get prefix be a valuation.
		@Valuation(name = "heap")
		public long heapSize() {
			return 64L;
		}

		@MetricName
		public String name() {
			return "jvm";
		}

		@MetricDomain
		public Domain domain() {
			return Domain.KERNEL;
		}

		@MetricFrequency
		public Frequency frequency() {
			return Frequency.TEN_SECONDS;
		}

		@TagNames
		public String[] tagNames() {
			return new String[] { "host" };
		}
	}

	@AlertBean(domain = Domain.MESSAGING, name = "queue", frequency = Frequency.TEN_SECONDS, alarm = true)
	public static class QueueAlarm {
		int checks;

		@Before
		public void check() {
			checks++;
		}

		@Message
		public String depth() {
			return "checked " + checks;
		}
	}

	@AlertBean(domain = Domain.SERVICES, name = "startup")
	public static class StartupAlerts {
		int checks;

		@Before
		public void check() {
			checks++;
		}

		@Message
		public String first() {
			return "first after " + checks;
		}

		@Message
		public String second() {
			return "second after " + checks;
		}
	}

	@Test
	public void publishesACounterWithItsTagValuesOnATick() throws Exception {
		BasicCounter counter = counter(Domain.SERVICES, "requests", Frequency.TEN_SECONDS, "host");
		counter.addValue(4L);
		counter.increment();
		add(counter, "host", "web-1");
		Published published = recorder.await(counter);
		// 4 added plus one increment gives 5, read back as a Long.
		assertEquals(5L, published.value());
		assertEquals(Map.of("host", "web-1"), published.tags());
	}

	@Test
	public void publishesTheValuationsOfAnAnnotatedObjectAfterBeforeWithItsOverrides() throws Exception {
		JvmBean jvm = new JvmBean();
		add(jvm, "host", "h1");
		Published refreshes = recorder.await(p -> "Refreshes".equals(p.valueName()));
		Published heap = recorder.await(p -> "heap".equals(p.valueName()));
		// The first Refreshes value published is 1: one refresh has run before it was read.
		assertEquals(1, refreshes.value());
		assertEquals(64L, heap.value());
		assertEquals(Domain.KERNEL, heap.item().getDomain());
		assertEquals("jvm", heap.item().getName());
		assertEquals(Frequency.TEN_SECONDS, heap.item().getFrequency());
		assertEquals(Map.of("host", "h1"), heap.tags());
	}

	@Test
	public void publishesAnAlertAtOnceAndAnAlarmOnATick() throws Exception {
		BasicAlert alert = new BasicAlert(props(Domain.SERVICES, "disk", null, null), "disk full");
		add(alert);
		// find rather than await: a one-off alert must already be recorded when add returns.
		assertEquals("disk full", recorder.find(p -> p.item() == alert).value());

		BasicAlert alarm = new BasicAlert(props(Domain.SERVICES, "cpu", null, Frequency.TEN_SECONDS), "cpu hot");
		add(alarm);
		assertEquals("cpu hot", recorder.await(alarm).value());
	}

	@Test
	public void publishesTheMessagesOfAnAnnotatedObjectAfterBefore() throws Exception {
		add(new StartupAlerts());
		// Each message is published at once after its own @Before call, in the unspecified order of
		// getDeclaredMethods.
		List<Object> messages = List.of(recorder.find(p -> p.value().toString().startsWith("first")).value(),
				recorder.find(p -> p.value().toString().startsWith("second")).value());
		assertTrue(messages.toString(), messages.equals(List.of("first after 1", "second after 2"))
				|| messages.equals(List.of("first after 2", "second after 1")));

		add(new QueueAlarm());
		// The first tick after registration runs check once before reading the message.
		assertEquals("checked 1", recorder.await(p -> "queue".equals(p.item().getName())).value());
	}

	@Test
	public void removedEntriesArePublishedNoMoreAndCanBeAddedAgain() throws Exception {
		BasicCounter counter = counter(Domain.SERVICES, "requests", Frequency.TEN_SECONDS);
		BasicAlert alarm = new BasicAlert(props(Domain.SERVICES, "cpu", null, Frequency.TEN_SECONDS), "cpu hot");
		JvmBean jvm = new JvmBean();
		QueueAlarm queue = new QueueAlarm();
		add(counter);
		add(alarm);
		add(jvm, "host", "h1");
		add(queue);
		// A publication of each proves all four were live before removal.
		recorder.await(counter);
		recorder.await(alarm);
		recorder.await(p -> p.wrapped() == jvm);
		recorder.await(p -> p.wrapped() == queue);
		remove(counter);
		remove(alarm);
		remove(jvm);
		remove(queue);

		recorder.clear();
		BasicCounter otherCounter = counter(Domain.KERNEL, "other", Frequency.TEN_SECONDS);
		BasicAlert otherAlarm = new BasicAlert(props(Domain.KERNEL, "other", null, Frequency.TEN_SECONDS), "other");
		add(otherCounter);
		add(otherAlarm);
		// These publications come from ticks after the removals, so any removed entry still
		// registered would appear in the same recording.
		recorder.await(otherCounter);
		recorder.await(otherAlarm);
		assertNull(recorder.find(p -> p.item() == counter || p.item() == alarm || p.wrapped() == jvm || p.wrapped() == queue));

		// The same objects are accepted again, so removal also released them for the duplicate
		// check.
		add(counter);
		add(alarm);
		add(jvm, "host", "h1");
		add(queue);
	}

	@Test
	public void sendsMetricsAndAlertsToTheirPublishers() throws Exception {
		Recorder metrics = new Recorder();
		Recorder alerts = new Recorder();
		MetricsRegistry.setMetricsPublisher(metrics);
		// Both are replaced before any add, so the constructor's Recorder must receive nothing, as
		// the last assertion checks.
		MetricsRegistry.setAlertsPublisher(alerts);
		BasicCounter counter = counter(Domain.SERVICES, "requests", Frequency.TEN_SECONDS);
		BasicAlert alert = new BasicAlert(props(Domain.SERVICES, "disk", null, null), "disk full");
		add(alert);
		add(counter);
		// Only the counter needs a tick; the alert was published to the alerts Recorder within
		// add.
		metrics.await(counter);
		assertEquals("disk full", alerts.find(p -> p.item() == alert).value());
		assertNull(metrics.find(p -> p.item() == alert));
		assertNull(alerts.find(p -> p.item() == counter));
		assertNull(recorder.find(p -> true));
	}

	@Test
	public void theProfileLimitsRefuseMetricsBeyondThemWithSlowerOnesWeighingLess() throws Exception {
		MetricsRegistry.setConfigurationProfile(new ConfigProfile() {
			public int getMaxMetricsPerMinute() {
				return 2;
			}

			public int getMaxMetricsPerMinute(Domain domain) {
				return 1;
			}
		});
		// The load is counted per minute, with a five-minute metric weighing 0.2 and a one-minute
		// one 1: SERVICES takes a (0.2), refuses b (1.2 > 1) and takes c (0.4); KERNEL takes d,
		// bringing the total to 1.4; e fits its empty domain but would raise the total to 2.4 > 2.
		add(counter(Domain.SERVICES, "a", Frequency.FIVE_MINUTES));
		MetricsConfigurationException domainLimit = assertThrows(MetricsConfigurationException.class,
				() -> add(counter(Domain.SERVICES, "b", Frequency.ONE_MINUTE)));
		assertEquals("Too many total metrics configured for domain [SERVICES].", domainLimit.getMessage());
		add(counter(Domain.SERVICES, "c", Frequency.FIVE_MINUTES));
		add(counter(Domain.KERNEL, "d", Frequency.ONE_MINUTE));
		MetricsConfigurationException totalLimit = assertThrows(MetricsConfigurationException.class,
				() -> add(counter(Domain.APPLICATIONS, "e", Frequency.ONE_MINUTE)));
		assertEquals("Too many total metrics configured.", totalLimit.getMessage());
	}

	@MetricBean
	public static class AnnotatedCounter extends BasicCounter {
		public AnnotatedCounter() {
			super(props(Domain.KERNEL, "x", "y", Frequency.TEN_SECONDS));
		}
	}

	@AlertBean(domain = Domain.KERNEL, name = "x")
	public static class AnnotatedAlert extends BasicAlert {
		public AnnotatedAlert() {
			super(props(Domain.KERNEL, "x", null, null), "x");
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	@AlertBean(domain = Domain.KERNEL, name = "x")
	public static class BothBeans {
	}

	@MetricBean(name = "x")
	public static class DefaultDomain {
		@Valuation
		public int getX() {
			return 1;
		}
	}

	@MetricBean(domain = Domain.KERNEL)
	public static class EmptyName {
		@Valuation
		public int getX() {
			return 1;
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class WrongFrequencyType {
		@MetricFrequency
		public String frequency() {
			return "TEN_SECONDS";
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class WrongTagNamesType {
		@TagNames
		public String tagNames() {
			return "host";
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class WrongDomainType {
		@MetricDomain
		public String domain() {
			return "KERNEL";
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class WrongNameType {
		@MetricName
		public Object name() {
			return "x";
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class TwoNames {
		@MetricName
		public String name() {
			return "x";
		}

		@MetricName
		public String otherName() {
			return "y";
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class TwoBefores {
		@Before
		public void one() {
		}

		@Before
		public void two() {
		}
	}

	@AlertBean(domain = Domain.KERNEL, name = "x")
	public static class TwoBeforesAlert {
		@Before
		public void one() {
		}

		@Before
		public void two() {
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class BeforeWithParameter {
		@Before
		public void before(int x) {
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class ValuationWithParameter {
		@Valuation
		public int getX(int x) {
			return x;
		}
	}

	@AlertBean(domain = Domain.KERNEL, name = "x")
	public static class MessageWithParameter {
		@Message
		public String message(int x) {
			return "x";
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class NoValueName {
		@Valuation
		public int count() {
			return 1;
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class TextValuation {
		@Valuation
		public String getText() {
			return "x";
		}
	}

	@MetricBean(domain = Domain.KERNEL, name = "x")
	public static class BooleanValuation {
		@Valuation
		public boolean getUp() {
			return true;
		}
	}

	@Test
	public void refusesWhatItCannotRegister() {
		// A null object is refused with IllegalArgumentException rather than the configuration
		// exception.
		assertThrows(IllegalArgumentException.class, () -> MetricsRegistry.add(null));
		// Each is refused for one reason: no bean annotation at all; a Metric or Alert that also
		// carries a bean annotation; both bean annotations; no domain or no name from either
		// attribute or method; a @MetricFrequency, @TagNames, @MetricDomain or @MetricName method
		// of the wrong return type; two @MetricName or @Before methods; an annotated method with a
		// parameter; a @Valuation with neither name nor get prefix; a String or boolean valuation.
		Object[] refused = { new Object(), new AnnotatedCounter(), new AnnotatedAlert(), new BothBeans(), new DefaultDomain(),
				new EmptyName(), new WrongFrequencyType(), new WrongTagNamesType(), new WrongDomainType(), new WrongNameType(),
				new TwoNames(), new TwoBefores(), new TwoBeforesAlert(), new BeforeWithParameter(), new ValuationWithParameter(),
				new MessageWithParameter(), new NoValueName(), new TextValuation(), new BooleanValuation() };
		for (Object obj : refused) {
			assertRefused(obj);
		}
	}

	@Test
	public void refusesDuplicates() throws Exception {
		BasicCounter counter = counter(Domain.SERVICES, "requests", Frequency.TEN_SECONDS, "host");
		add(counter, "host", "a");
		// The same object cannot be registered twice, even with other tag values.
		assertRefused(counter, "host", "b");
		// Frequency is not part of the identity: same domain, name, value name and tag values
		// collide.
		assertRefused(counter(Domain.SERVICES, "requests", Frequency.ONE_MINUTE, "host"), "host", "a");
		// A different value name, or different tag values below, makes a distinct entry.
		add(counter(Domain.SERVICES, "errors", Frequency.TEN_SECONDS, "host"), "host", "a");
		add(counter(Domain.SERVICES, "requests", Frequency.TEN_SECONDS, "host"), "host", "b");

		JvmBean jvm = new JvmBean();
		add(jvm, "host", "a");
		assertRefused(jvm, "host", "b");

		add(new BasicAlert(props(Domain.SERVICES, "cpu", null, Frequency.TEN_SECONDS), "cpu hot"));
		// Alarms collide on domain and name alone, whatever their frequency or message.
		assertRefused(new BasicAlert(props(Domain.SERVICES, "cpu", null, Frequency.ONE_MINUTE), "cpu very hot"));
	}

	@Test
	public void refusesTagValuesThatDoNotMatchTheTagNames() {
		BasicCounter counter = counter(Domain.SERVICES, "requests", Frequency.TEN_SECONDS, "host");
		// Missing tag values, an extra tag, an undeclared name and an empty value are each
		// refused.
		assertRefused(counter);
		assertRefused(counter, "host", "a", "zone", "b");
		assertRefused(counter, "zone", "a");
		assertRefused(counter, "host", "");
	}

	@Test
	public void refusesNullPublishersAndProfile() {
		assertThrows(MetricsConfigurationException.class, () -> MetricsRegistry.setMetricsPublisher(null));
		assertThrows(MetricsConfigurationException.class, () -> MetricsRegistry.setAlertsPublisher(null));
		assertThrows(MetricsConfigurationException.class, () -> MetricsRegistry.setConfigurationProfile(null));
	}
}
