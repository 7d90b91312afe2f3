/*
 * Holds one stored day, fixed at construction. The constructor order is weight, fat, date, unlike
 * MeasureData, where fat comes first.
 */
package com.torneren.hrm;

/**
 * One row of the weights table: weight, fat and the day (local midnight in ms, the row's _id).
 */
public class WeightAndFat {

	private float weight;
	private float fat;
	private long date;

	public WeightAndFat(float weight, float fat, long date) {
		this.weight = weight;
		this.fat = fat;
		this.date = date;
	}

	public float getWeight() {
		return weight;
	}

	public float getFat() {
		return fat;
	}

	public long getDate() {
		return date;
	}
}
