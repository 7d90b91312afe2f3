/*
 * Holds one body-composition reading, set once by the constructor and never changed after it,
 * since there are no setters. Only fat, muscle, weight and date have getters; water, BMR, bone and
 * bmi can be read only through toString.
 */
package com.example.beetsbluescalelibrary;

/**
 * One scale reading turned into body composition. Fat, water, muscle and bone are percents, -1
 * when the reading had no impedance. date is the scale's time in ms.
 */
public class MeasureData {

	private float fat;
	private float water;
	private float muscle;
	private float BMR;
	private float bone;
	private float bmi;
	private float weight;
	private long date;

	/**
	 * Arguments are taken in field order. All of them are floats except date, so two float
	 * arguments passed in the wrong order still compile.
	 */
	public MeasureData(float fat, float water, float muscle, float BMR,
			float bone, float bmi, float weight, long date) {
		this.fat = fat;
		this.water = water;
		this.muscle = muscle;
		this.BMR = BMR;
		this.bone = bone;
		this.bmi = bmi;
		this.weight = weight;
		this.date = date;
	}

	public float getFat() {
		return fat;
	}

	public float getMuscle() {
		return muscle;
	}

	public float getWeight() {
		return weight;
	}

	public long getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "MeasureData [fat=" + fat + ", water=" + water + ", muscle=" + muscle
				+ ", BMR=" + BMR + ", bone=" + bone + ", bmi=" + bmi
				+ ", weight=" + weight + ", date=" + date + "]";
	}
}
