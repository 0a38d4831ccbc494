/*
 * Double-buffers a statistic over two instances of one StatFunction: writers add to the active
 * bucket under a lock, and each read flips which bucket is active and drains the one just retired.
 * Reading therefore resets the statistic, so every getValue covers only values added since the
 * previous getValue. RATE and DELTA buckets are linked as companions so that state carried between
 * reads passes to whichever bucket is read next.
 */
package org.garrera.metrics.core;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple class which is aggregating measures experiencing read per element.
 *
 */
public class BasicAggregator {

	/**Array of 2 accumulators*/
	private StatFunction[] functionBuckets;
	/**Discriminator which accumulator is active.true if 1st is ready to accept data */
	private boolean firstActive = true;
	private Lock lock = new ReentrantLock();

	/**
	 * Two separate function instances are needed so one can take writes while the other is
	 * drained; each getFunction call returns a new object.
	 */
	public BasicAggregator(Function function) {
		StatFunction f1 = function.getFunction();
		StatFunction f2 = function.getFunction();
		if (Function.RATE == function) {
			((Rate) f1).setCompanion((Rate) f2);
		} else if (Function.DELTA == function) {
			((Delta) f1).setCompanion((Delta) f2);
		}
		// Index 0 matches firstActive being true and index 1 matches false.
		functionBuckets = new StatFunction[]{
				f1,
				f2
		};
	}

	/**
	 * Flipping under the lock sends later adds to the other bucket before the retired one is read;
	 * an empty bucket gives null, except for RATE and DELTA.
	 */
	public Double getValue() {
		lock.lock();
		boolean isFirst = firstActive;
		firstActive = !firstActive;
		lock.unlock();
		int idx = isFirst ? 0 : 1;
		return functionBuckets[idx].result();
	}

	public void addValue(Double value) {
		lock.lock();
		try {
			int idx = firstActive ? 0 : 1;
			functionBuckets[idx].addValue(value);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set of functions supported by {@link BasicAggregator}
	 */
	public static enum Function {
		AVERAGE {
			@Override
			StatFunction getFunction() {
				return new Average();
			}
		},
		MIN {
			@Override
			StatFunction getFunction() {
				return new Min();
			}
		},
		MAX {
			@Override
			StatFunction getFunction() {
				return new Max();
			}
		},
		SUM {
			@Override
			StatFunction getFunction() {
				return new Sum();
			}
		},
		LAST {
			@Override
			StatFunction getFunction() {
				return new Last();
			}
		},
		FIRST {
			@Override
			StatFunction getFunction() {
				return new First();
			}
		},
		RATE {
			@Override
			StatFunction getFunction() {
				return new Rate();
			}
		},
		DELTA {
			@Override
			StatFunction getFunction() {
				return new Delta();
			}
		};

		abstract StatFunction getFunction();
	}

	private static class Average implements StatFunction {

		private Double result = null;
		private int count = 0;

		@Override
		public void addValue(Double value) {
			if (result == null) {
				result = value;
			} else {
				result += value;
			}
			++count;
		}

		@Override
		public Double result() {
			if (result != null) {
				// For example 2.0, 4.0 and 9.0 give 15.0 / 3 = 5.0, after which sum and count
				// reset.
				Double res = result / count;
				result = null;
				count = 0;
				return res;
			}
			return null;
		}
	}

	private static class Min implements StatFunction {

		private Double result = null;

		@Override
		public void addValue(Double value) {
			// The first value is always taken, and later ones only if strictly smaller.
			if (result == null || result > value) {
				result = value;
			}
		}

		@Override
		public Double result() {
			Double res = result;
			result = null;
			return res;
		}
	}

	private static class Max implements StatFunction {

		private Double result = null;

		@Override
		public void addValue(Double value) {
			if (result == null || result < value) {
				result = value;
			}
		}

		@Override
		public Double result() {
			Double res = result;
			result = null;
			return res;
		}
	}

	private static class Sum implements StatFunction {

		private Double result = null;

		@Override
		public void addValue(Double value) {
			if (result == null) {
				result = value;
			} else {
				result += value;
			}
		}

		@Override
		public Double result() {
			Double res = result;
			result = null;
			return res;
		}

	}

	private static class Last implements StatFunction {

		private Double result = null;

		@Override
		public void addValue(Double value) {
			result = value;
		}

		@Override
		public Double result() {
			Double res = result;
			result = null;
			return res;
		}
	}

	private static class First implements StatFunction {

		private Double result = null;

		@Override
		public void addValue(Double value) {
			if (result == null) {
				result = value;
			}
		}

		@Override
		public Double result() {
			Double res = result;
			result = null;
			return res;
		}
	}

	private static class Rate implements StatFunction {

		private Double result = null;
		/**
		 * Starts at construction time, so the first rate spans from creation to the first read.
		 */
		private long previousResultTime = System.currentTimeMillis();
		private Rate companion;

		@Override
		public void addValue(Double value) {
			if (result == null) {
				result = value;
			} else {
				result += value;
			}
		}

		void setCompanion(Rate function2) {
			companion = function2;
			function2.companion = this;
		}

		@Override
		public Double result() {
			Double res = result;
			result = null;
			if (res == null) {
				return 0D;
			}
			// The companion produces the next result, so it is given this read's time as its start.
			long now = System.currentTimeMillis();
			companion.previousResultTime = now;
			// Divides the sum by whole elapsed seconds from long division: 5.0 plus 15.0 read
			// 10500 ms after the previous read gives 20.0 / 10 = 2.0.
			return res / ((now - previousResultTime) / 1000);
		}
	}

	private static class Delta implements StatFunction {

		private Double result = null;
		/**
		 * Baseline for the first delta; later reads store each result into the companion, which is
		 * read next.
		 */
		private Double previousResult = 0D;
		private Delta companion;

		@Override
		public void addValue(Double value) {
			// Only the latest value since the last read is kept.
			result = value;
		}

		void setCompanion(Delta function2) {
			companion = function2;
			function2.companion = this;
		}

		@Override
		public Double result() {
			Double res = result;
			result = null;
			if (res == null) {
				res = 0D;
			}
			companion.previousResult = res;
			// Example: previous read 40.0 and last added value 55.0 give 15.0, and 55.0 becomes
			// the companion's baseline; with nothing added the value counts as 0.
			return res - previousResult;
		}
	}

	private interface StatFunction {

		/**
		 * Consume value for this function
		 * @param value
		 */
		void addValue(Double value);

		/**
		 * return resulting value for this function and reset result.
		 * @return result or null if no data was provided since last reset
		 */
		Double result();

	}

}
