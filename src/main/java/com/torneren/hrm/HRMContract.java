/*
 * Names the database tables and columns for measurements, weights and series as string constants,
 * holding no schema or query logic. WeightEntry and SeriesEntry inherit the BaseColumns _ID and
 * _COUNT names; MeasurementEntry does not.
 */
package com.torneren.hrm;

import android.provider.BaseColumns;

public class HRMContract {
	// To prevent someone from accidentally instantiating the contract class,
	// give it an empty constructor.
	private HRMContract() {
	}

	/* Inner class that defines the table contents */
	public static abstract class MeasurementEntry {
		/**
		 * Without BaseColumns, this entry has no inherited row-id name, so its timestamp, value
		 * and serie columns are its only declared names.
		 */
		public static final String TABLE_NAME = "measurements";
		public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
		public static final String COLUMN_NAME_VALUE = "value";
		public static final String COLUMN_NAME_SERIE = "serie";
	}

	public static abstract class WeightEntry implements BaseColumns {
		public static final String TABLE_NAME = "weights";
		public static final String COLUMN_NAME_TIME_STAMP = "stamp";
		/**
		 * The date name resolves to BaseColumns._ID, so a weight row's date and its row id are one
		 * and the same column.
		 */
		public static final String COLUMN_NAME_DATE = _ID;
		public static final String COLUMN_NAME_VALUE = "weight";
		public static final String COLUMN_NAME_FAT = "fat";
		public static final String COLUMN_NAME_MUSCLE = "muscle";
		public static final String COLUMN_NAME_BMI = "bmi";
	}

	/**
	 * Series each contain some measurements (nodes).
	 */
	public static abstract class SeriesEntry implements BaseColumns {
		public static final String TABLE_NAME = "series";
		public static final String COLUMN_NAME_BEGIN_DATE = "begin_date";
		public static final String COLUMN_NAME_ACTIVITY_TYPE = "activity_type";
		/**
		 * Duration and the heart-rate averages are stored per series row, alongside its begin date
		 * and activity type.
		 */
		public static final String COLUMN_NAME_DURATION = "duration";
		public static final String COLUMN_NAME_AVG_HR = "av_hr";
		public static final String COLUMN_NAME_AVG_5MINS_AFTER_START_HR = "av_5mins_after_start_hr";
		public static final String COLUMN_NAME_AVG_5MINS_BEFORE_END_HR = "av_5mins_before_end_hr";
		public static final String COLUMN_NAME_CALORIES = "calories";
		public static final String COLUMN_NAME_START_TIME = "start_time";
		/**
		 * Four separate columns, each holding a time for one named method.
		 */
		public static final String COLUMN_NAME_FB_TIME_SIMPLE = "fb_time_simple";
		public static final String COLUMN_NAME_FB_TIME_ZOLADZ = "fb_time_zoladz";
		public static final String COLUMN_NAME_FB_TIME_KARV = "fb_time_karv";
		public static final String COLUMN_NAME_FB_TIME_CUSTOM = "fb_time_custom";

		/**
		 * Gender and age are copied onto each series row rather than read from a profile table.
		 */
		public static final String COLUMN_NAME_GENDER = "gender";
		public static final String COLUMN_NAME_AGE = "age";
	}
}
