/*
 * Holds one pair made of a server timestamp and an elapsed-clock reading. The fields are static,
 * so every TimeIndex instance shares the same pair, and each constructor call or setter call
 * overwrites it for all instances.
 */
package de.rendavia.mticket.common;

public class TimeIndex {

	private static long serverTime = 0, elapsedTime = 0;

	public TimeIndex(long elapsedTime, long serverTime) {

		TimeIndex.elapsedTime = elapsedTime;
		TimeIndex.serverTime  = serverTime;
	}

	public long getElapsedTime() {

		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {

		TimeIndex.elapsedTime = elapsedTime;
	}

	public long getServerTime() {

		return serverTime;
	}

	public void setServerTime(long serverTime) {

		TimeIndex.serverTime = serverTime;
	}

}
