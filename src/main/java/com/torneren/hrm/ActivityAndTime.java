/*
 * Holds one day and its summed activity, both in ms, and never changes after the constructor,
 * which takes the day first.
 */
package com.torneren.hrm;

/**
 * Activity summed over one day: the day (local midnight in ms) and the activity time in ms.
 */
public class ActivityAndTime {

	private long time;
	private long activity;

	public ActivityAndTime(long time, long activity) {
		this.time = time;
		this.activity = activity;
	}

	public long getTime() {
		return time;
	}

	public long getActivity() {
		return activity;
	}
}
