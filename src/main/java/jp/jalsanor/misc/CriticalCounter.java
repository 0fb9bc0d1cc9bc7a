package jp.jalsanor.misc;

/**
 * Counter whose increment, decrement and read are synchronized on the instance. It starts at 0
 * unless a start value is given.
 */
public class CriticalCounter {
	protected long mCount;

	public CriticalCounter() {
		mCount = 0;
	}

	public CriticalCounter(long startingCount) {
		mCount = startingCount;
	}

	public synchronized void increment() {
		mCount += 1;
	}

	public synchronized void decrement() {
		mCount -= 1;
	}

	public synchronized long getCount() {
		return mCount;
	}
}
