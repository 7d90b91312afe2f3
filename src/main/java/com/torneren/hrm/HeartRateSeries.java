/*
 * Records a workout's heart-rate samples and derives its statistics as they arrive. Each add
 * stores the value with its cumulative active time, adds calories for the gap since the previous
 * sample, adds that gap to each method's fat-burning time, and updates running sums for the
 * overall and five-minute averages. Pausing clears the last hit time, so the first sample after a
 * pause adds no elapsed time or calories. After every sample observers are notified and save runs;
 * it writes nothing until more than a minute is recorded, then inserts the series row once,
 * updates it afterwards and appends only measurements not yet written. Static helpers turn age,
 * sex and resting rate into a maximum heart rate and zone bounds for four calculation methods.
 */
package com.torneren.hrm;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torneren.AbstractSeries;
import com.torneren.hrm.HRMContract.MeasurementEntry;
import com.torneren.hrm.HRMContract.SeriesEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds a measurements collection for the series artifact. 
 * Serie manages its duration, average HR and number of calories burned.
 * Time-continuous aspect of the collection provided by the AbstractSeries. 
 * A serie can be saved to the DB.
 */
@SuppressLint("DefaultLocale")
public class HeartRateSeries extends AbstractSeries {
    SQLiteDatabase mDb;
    HRMDbHelper mDbHelper;
    
    /**
     * Shared by all instances; formats the begin-date column as day/month/year in the default time
     * zone.
     */
    private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd/MM/yyyy"); 

    public static final int ZONE_WARMUP = 0;
    public static final int ZONE_FAT_BURNING = 1;
    public static final int ZONE_ENDURANCE = 2;
    public static final int ZONE_EXTREME = 3;
    
	/**
	 * Five minutes in milliseconds, 300000.
	 */
	private static final long FIVE_MINS = 1000 * 60 * 5;

    private int   mType = 10;
    private long mDuration = -1;
    private double  mCalories = -1;
    private int   mAvgHeartRate = -1;
    private int   mAvg5MinsAfterStartHeartRate = -1;
    private int   mAvg5MinsBeforeEndHeartRate = -1;
    /**
     * Milliseconds spent inside the fat-burning zone, one slot per calculation method and indexed
     * like mFatBurningZone; allocated by the first add.
     */
    private long[]  mTimeInFatZone;
    private Date mStartTime;
    
    long mSeriesId;
    // Index of the first measurement not yet written to the DB
    int mFirstUnsavedValue;
    
    private Date mLastHitTime;
    private boolean mIsPaused;
	/**
	 * Lower and upper fat-burning bounds for each calculation method, indexed by the
	 * calculation-method constants.
	 */
	private int[][] mFatBurningZone = new int[4][2];
    
    
    /**
     * Samples in arrival order; mDurations holds, at the same index, the active milliseconds from
     * the first sample to that one.
     */
    ArrayList<Integer> mValues;
    ArrayList<Long> mDurations;

  	private long mValuesSum;
  	/**
  	 * Sum of values from the first sample at least five minutes in, whose index mPos5S holds (-1
  	 * until reached).
  	 */
  	private long mValues5SSum;
  	private int mPos5S;
	/**
	 * Sum of the values at indices below mPos5E, the first sample no more than five minutes older
	 * than the latest.
	 */
	private long mValues5ESum;
	private int mPos5E;

	private int mRestingHR;

	private boolean mIsMale;
	private float mWeight;
	private float mAge;
	private String mMinCaption;
	
	public static double
	getUserMaxHeartRate(boolean isMale, double userAge) {
		// Logistic curve in age with separate constants per sex: for a male aged 30, exp(0.033 *
		// -74.3) is about 0.086, so the result is 203.7 / 1.086, about 187.5.
		return isMale ? 203.7
				/ (1 + Math.exp(0.033 * (userAge - 104.3)))
				: 190.2 / (1 + Math.exp(0.0453 * (userAge - 107.5)));
	}

	public int[] 
	calculateHeartZone(int calcMethod, int zoneIdx) {
		// Uses this series' sex, age and resting rate.
		return calculateHeartZone(calcMethod, zoneIdx, 
				getUserMaxHeartRate(mIsMale, getAge()), mRestingHR);
	}

	public static int[] 
	calculateHeartZone(int calcMethod, int zoneIdx, 
			double userMaxHeartRate, int userRestingHR) {
		
		// The result is {start, end} in beats per minute, truncated to int; an unknown zone index
		// or method leaves both bounds at 0.
		double HRzoneStart = 0;
		double HRzoneEnd = 0;
		double heartRateStart = 0;
		double heartRateEnd = 0;

	    // Percentage bands used by the simple and Karvonen methods: warm-up 50-60, fat burning
	    // 60-70, endurance 70-80, extreme 80-90.
	    switch (zoneIdx) {
		case ZONE_WARMUP:
			HRzoneStart = 50;
			HRzoneEnd = 60;
			break;
		case ZONE_FAT_BURNING:
			HRzoneStart = 60;
			HRzoneEnd = 70;
			break;
		case ZONE_ENDURANCE:
			HRzoneStart = 70;
			HRzoneEnd = 80;
			break;
		case ZONE_EXTREME:
			HRzoneStart = 80;
			HRzoneEnd = 90;
			break;
		}

		switch (calcMethod) {
		case Preferences.CALC_METHOD_SIMPLE:
				// Simple method takes a share of the maximum: with a maximum of 190 the
				// fat-burning zone is 114 to 133.
				heartRateStart = (userMaxHeartRate) * HRzoneStart / 100;
				heartRateEnd = (userMaxHeartRate) * HRzoneEnd / 100;
			break;
		case Preferences.CALC_METHOD_KARVONEN:
			if (userRestingHR == 0)
				return new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE};
			else {
				// Applies the band to the heart-rate reserve: maximum 190 and rest 60 give 60% of
				// 130 plus 60 = 138, and 70% gives 151.
				heartRateStart = 
						(((userMaxHeartRate) - userRestingHR)
								* HRzoneStart / 100) + userRestingHR;
				heartRateEnd = 
						(((userMaxHeartRate) - userRestingHR) 
								* HRzoneEnd / 100) + userRestingHR;
			}
			break;
		case Preferences.CALC_METHOD_ZOLADZ:
			double adjuster = 0;
			switch (zoneIdx) {
			case ZONE_WARMUP:
				adjuster = 50;
				break;
			case ZONE_FAT_BURNING:
				adjuster = 40;
				break;
			case ZONE_ENDURANCE:
				adjuster = 30;
				break;
			case ZONE_EXTREME:
				adjuster = 20;
				break;
			}
			
			// A ten-beat window set below the maximum; fat burning with a maximum of 190 gives 145
			// to 155.
			heartRateStart = userMaxHeartRate - adjuster - 5;
			heartRateEnd = userMaxHeartRate - adjuster + 5;
			break;
		case Preferences.CALC_METHOD_CUSTOM:
			// Custom bounds come from stored preferences through the application context; zones
			// share edges, so zone k spans customZones[k] to customZones[k+1], needing at least
			// five entries.
			Preferences p = new Preferences(
					HRMApplication.getAppContext());
			int[] customZones = p.getCustomZones();
			
			switch (zoneIdx) {
			case ZONE_WARMUP:
				heartRateStart = customZones[0];
				heartRateEnd = customZones[1];
				break;
			case ZONE_FAT_BURNING:
				heartRateStart = customZones[1];
				heartRateEnd = customZones[2];
				break;
			case ZONE_ENDURANCE:
				heartRateStart = customZones[2];
				heartRateEnd = customZones[3];
				break;
			case ZONE_EXTREME:
				heartRateStart = customZones[3];
				heartRateEnd = customZones[4];
				break;
			}
			
			break;
		}

		return new int[] {(int) heartRateStart, (int) heartRateEnd};
	}

	
    /**
     * Creates a serie with initialization required for the calorie calculation
     */
    public HeartRateSeries(boolean isMale, float weightInKg, 
    		float ageInYears, int restingHR) {
        mValues = new ArrayList<Integer>();
        mDurations = new ArrayList<Long>();
        
        mIsMale = isMale;
        mWeight = weightInKg;
        mAge = ageInYears;
        mRestingHR = restingHR;

        mFirstUnsavedValue = 0;
        mSeriesId = -1;

        // Fat burning zone for each calculation method
        mFatBurningZone[Preferences.CALC_METHOD_SIMPLE] = calculateHeartZone(Preferences.CALC_METHOD_SIMPLE, ZONE_FAT_BURNING);
        mFatBurningZone[Preferences.CALC_METHOD_KARVONEN] = calculateHeartZone(Preferences.CALC_METHOD_KARVONEN, ZONE_FAT_BURNING);
        mFatBurningZone[Preferences.CALC_METHOD_ZOLADZ] = calculateHeartZone(Preferences.CALC_METHOD_ZOLADZ, ZONE_FAT_BURNING);
        mFatBurningZone[Preferences.CALC_METHOD_CUSTOM] = calculateHeartZone(Preferences.CALC_METHOD_CUSTOM, ZONE_FAT_BURNING);
    }
    
    // where weight should be in kg
    private double 
    calculateCalories(int hr, long durationMillis) {
    	double calories;
		// Implausible inputs (rate under 3, weight under 30 kg, age under 10) count as no burn.
		if (hr < 3 || mWeight < 30 || mAge < 10)
            calories = 0;
        else
        {
            double calBurn;
            // The formulas give kJ per minute, divided by 4.184 into kcal per minute: a male at
            // 150 bpm, 80 kg, 30 years gives 61.49 / 4.184 = 14.7 kcal/min.
            if (mIsMale) 
                calBurn = (-55.0969 + (0.6309 * hr) + (0.1988 * mWeight) + (0.2017 * mAge)) / 4.184;
            else 
                calBurn = (-20.4022 + (0.4472 * hr) - (0.1263 * mWeight) + (0.074 * mAge)) / 4.184;

            // Floors the per-minute rate so low heart rates still count a little.
            if (calBurn < 0.1) calBurn = 0.1;
            // calBurn is per minute, so milliseconds are divided by 60000; 60000 ms at 14.7
            // kcal/min adds 14.7.
            calories = (calBurn * durationMillis) / (1000 * 60);  
        }
		return calories;
	}
    

    /**
     * Adds new heart rate measurement to the collection
     * @param v heart rate beats/min
     */
    public void 
    add(int v) {
    	// Stamps the sample with the current clock time.
    	add(v, new Date());
    }
    
	/**
	 * Times are expected in order, since the gap to the previous sample is added as it is.
	 */
	public void 
	add(int v, Date time) {
		long duration = 0, diffDuration = 0;
		
		// The first sample fixes the start time and resets every running total, including the
		// zone-time array.
		if (mValues.isEmpty()) {
			mStartTime = time;
			mCalories = 0;
			mValuesSum = 0;
			mValues5SSum = 0;
			mPos5S = -1;
			mValues5ESum = 0;
			mPos5E = -1;
	        mTimeInFatZone = new long[4];
		}
		else
			duration = mDurations.get(mDurations.size() - 1); 

		mValues.add(v);
		mValuesSum += v;

		// A gap is measured only while mLastHitTime is set; pauseTraining clears it, so the first
		// sample after a pause, like the very first, adds 0 ms and no calories.
		Date prevHitTime = mLastHitTime;
		mLastHitTime = time;

		if (prevHitTime != null) {
            diffDuration = mLastHitTime.getTime() - prevHitTime.getTime();
            duration += diffDuration;
            // Calories charge the whole gap before this sample at this sample's rate.
            mCalories += calculateCalories(v, diffDuration);
		}
        // Stored cumulatively: samples at 0 s, 1 s and 3 s store 0, 1000 and 3000.
        mDurations.add(duration);
        
		// Each method's zone is tested separately, so one gap can count for several methods.
		for (int i = 0; i < mFatBurningZone.length; ++i) {			
			// Both bounds count as in the zone, as they do for the zone alerts.
			if (v >= mFatBurningZone[i][0] && v <= mFatBurningZone[i][1])
				mTimeInFatZone[i] += diffDuration;
		}
        
        // Accumulate values recorded after the first 5 mins
		if (duration >= FIVE_MINS) {
			mValues5SSum += v;
			// Only the first sample past five minutes is recorded, so the after-start average
			// covers it and every later one.
			if (mPos5S < 0)
				mPos5S = mValues.size() - 1;
			if (mPos5E < 0)
				mPos5E = 0;

			// Accumulate values older than 5 mins before the latest one
			while (duration - mDurations.get(mPos5E) > FIVE_MINS) {
				// With one sample per minute, at 6 min the 0-min sample is 6 min behind and is
				// summed, while the 1-min sample is exactly 5 min behind and stays, leaving mPos5E
				// at 1.
				mValues5ESum += mValues.get(mPos5E);
				++mPos5E;
			}
		}

        // Observers hear of every sample before save runs.
        setChanged();
        
        notifyObservers(null);	
        save(false);
	}

    @Override
	public int
    size() {
    	return mValues.size();
    }
    
	@Override
	public float 
    getY(int i) {
    	assert(i >= 0 && i < mValues.size());
    	return mValues.get(i);
    }
	
	public int 
	getLastValue() {
		// An empty series throws here, since index -1 is read.
		return mValues.get(mValues.size() - 1); 
	}
	
	public long 
	calculateDuration() {
		// Total active milliseconds, taken from the last sample's cumulative duration; 0 when
		// empty.
		return mDurations.isEmpty() ? 0 : mDurations.get(mDurations.size() - 1); 
	}
	
    public void 
	stop() {
    	// Stopping only pauses; nothing is saved or closed here.
    	pauseTraining();
	}
    
    /**
     * @return Returns string representation of the start time in the user timezone of the serie 
     */
    public String 
	getStartTimeString() {
        // Long date and short time in the default locale and time zone.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        return df.format(mStartTime);
	}
    
    public Date 
	getStartTime() {
		return mStartTime;
	}
	
    public void
    setStartTime(Date value) {
    	mStartTime = value;
    }

    public void 
	pauseTraining() {
        // Clearing the last hit time makes the next add start without a gap, so paused time is not
        // counted.
        mLastHitTime = null;
        mIsPaused = true;
	}
    
    public void 
	start() {
        mIsPaused = false;
	}
    
    public boolean 
	isPaused() {
		return mIsPaused;
	}
    
    public void 
	setActivityType(int value) {
		mType = value;
	}
    
    public boolean 
    canBeSaved() {
    	// Only series with more than one minute of active time are written; save checks this.
    	return calculateDuration() > 1000 * 60; 
    }
    
    public double 
    getCalories() {
		return mCalories;
	}
    
	public double 
	getCaloriesPerMin() {
		// Burn rate for one minute at the latest heart rate; with no samples hr stays 0, which
		// calculateCalories turns into 0.
		int hr = 0;
		if (mValues.size() > 0)
			hr = mValues.get(mValues.size() - 1);
		
		return calculateCalories(hr, 1000 * 60);
	}
	
	public int 
	calculateAvgHeartRate() {
		int avgHR;
		if (mValues.isEmpty()) {
			avgHR = 0;
			mAvgHeartRate = 0;
		} else {
			// Truncating division of the running sum; the result is also kept for the display
			// string.
			avgHR = (int) (mValuesSum / mValues.size());
			mAvgHeartRate = avgHR;
		}
	
		return avgHR;
	}
	
	public int 
	calculateAvg5MinsAfterStartHeartRate() {
		int result;
		
		// -1 means no sample has reached five minutes; add gives the first sample duration 0, so
		// index 0 never qualifies.
		if (mPos5S <= 0) {
			result = -1;
			mAvg5MinsAfterStartHeartRate = result;
		} else {
			// Averages the samples from mPos5S to the end, size minus mPos5S of them.
			result = (int) (mValues5SSum / (mValues.size() - mPos5S));
			mAvg5MinsAfterStartHeartRate = result;
		}
		
		return result;
	}

	public int
	calculateAvg5MinsBeforeEndHeartRate() {
		int result;
		
		// -1 until some sample is more than five minutes older than the latest.
		if (mPos5E <= 0) {
			result = -1;
			mAvg5MinsBeforeEndHeartRate = result;
		} else {
			// Averages samples 0 through mPos5E - 1.
			result = (int) (mValues5ESum / (mPos5E));
			mAvg5MinsBeforeEndHeartRate = result;
		}
		
		return result;
	}

	
	public int 
	getActivityType() {
		return mType;
	}
	
	public void 
	setDuration(long value) {
		// Separate from the sample durations; feeds only getDurationSecs and getDurationString.
		mDuration = value;
	}
	
	public long 
	getDurationSecs() {
		return mDuration/1000;
	}
	
	public void 
	setCalories(int value) {
		mCalories= value;
	}
	
	public void 
	setAvgHeartRate(int value) {
		mAvgHeartRate = value;
	}
	
	public void 
	setAvg5MinsAfterStartHeartRate(int value) {
		mAvg5MinsAfterStartHeartRate = value;
	}
	
	public void 
	setAvg5MinsBeforeEndHeartRate(int value) {
		mAvg5MinsBeforeEndHeartRate = value;
	}
	
	public String 
	getDurationString(Context context) {
        String res = "";
        
		// Minutes are padded to two digits and followed by the caption under an hour: 3900000 ms
		// gives 1:05, 600000 ms gives 10 plus the caption; 0 or the initial -1 gives a dash.
		if (mDuration <= 0)
			res = "-";
		else {
			long hours = mDuration / (1000 * 60 * 60);
			long min = (mDuration / (1000 * 60)) % 60;
			
			if (hours > 0)
				res += Long.toString(hours) + ":";
			res += min < 10 ? "0" : "";
			res += min;
			if (hours == 0)
				res += " " + getMinCaption(context);
		}
		
		return res;
	}

	private String
	getMinCaption(Context context) {
		// Loaded on first use and cached.
		if (mMinCaption == null)
			mMinCaption = context.getString(R.string.history_screen_inside_workout___mins);
		
		return mMinCaption;
	}


	public String 
	getCaloriesString(boolean showOnlyIntegerPart) {
		// Non-positive calories, including the initial -1, show as a dash; the one-decimal form
		// uses the default locale's separator.
		return mCalories <= 0 
				? "-"
				: showOnlyIntegerPart
					? Integer.toString((int)mCalories)
					: String.format("%.1f", mCalories); 
	}
	
	public String 
	getAverageHeartRateString() {
		return (mAvgHeartRate <= 0) 
				? "-" 
				: Integer.toString(mAvgHeartRate);
	}
	
	public CharSequence 
	getAverage5MinsAfterStartHeartRateString() {
		// The -1 left when the five-minute mark is never reached shows as a dash.
		return (mAvg5MinsAfterStartHeartRate <= 0) 
				? "-" 
				: Integer.toString(mAvg5MinsAfterStartHeartRate);
	}
	
	public String 
	getAverage5MinsBeforeEndHeartRateString() {
		return (mAvg5MinsBeforeEndHeartRate <= 0) 
				? "-" 
				: Integer.toString(mAvg5MinsBeforeEndHeartRate);
	}

	public float 
	getAge() {
		return mAge;
	}

	public float
	getWeight() {
		return mWeight;
	}

	public boolean
	isMale() {
		return mIsMale;
	}
	
	public String 
	getCaloriesPerMinString() {
		String res = "-";
		
		if (!mValues.isEmpty()) {
			double calPerMin = getCaloriesPerMin();
			
			// Stays a dash when calculateCalories returns 0 for implausible inputs.
			if (calPerMin > 0)
				res = String.format("%.1f", calPerMin);
		}

		return res;
	}
	
	/**
	 * Populates a serie with values and durations, passed in as parameters 
	 * @param values collection of measured heart rates
	 * @param durations collection of measurements durations. 
	 * Must have an entry for each value. 
	 */
	public void 
	setValues(ArrayList<Integer> values, ArrayList<Long> durations) {
		// The caller's lists are held directly; running sums, zone times and five-minute indices
		// kept by add are not recomputed.
		mValues = values;
		mDurations = durations;
	}

	@Override
	public float 
	getX(int pos) {
        // X axis in seconds of active time.
        return mDurations.get(pos) / 1000.f;
	}
	
	// Returns duration in milliseconds
	public long 
	getDuration(int pos) {
		return mDurations.get(pos);
	}

	public long 
	getTimeInFBZone(int calcMeth) {
		// mTimeInFatZone is created by the first add, so this needs at least one sample.
		return mTimeInFatZone[calcMeth];
	}

	@Override
	public String 
	getLabel(int pos) {
		String label = null;

		// Labels only the sample where the whole-minute count first rises, e.g. 59.5 s then 60.2 s
		// gives 1; from 60 minutes the form is h:mm, so 75 gives 1:15; other samples get null.
		if (pos > 0) {
	        int minutes = (int) (getX(pos) / 60);
	        int prevMinutes = (int) (getX(pos - 1) / 60);
	        if (minutes > prevMinutes) {
	        	if (minutes >= 60) {
	        		int h = minutes / 60;
	        		int m = minutes % 60;
	        		label = Integer.toString(h) + ":"; 
	        		if (m < 10)
	        			label += "0";
	        		label += Integer.toString(m);
	        	} else
	        		label = Integer.toString(minutes);
	        }
		}

		return label;
	}

	public void
	update(boolean isMale, float weightInKg, float ageInyears, int restHR) {
		mIsMale = isMale;
		mWeight = weightInKg;
		mAge = ageInyears;
		mRestingHR = restHR;

		long prevDur = 0;
		mCalories = 0;
		// Recomputes calories with the new profile, charging each gap at the rate of the sample
		// that ends it, as add does.
		for (int i=0; i < mValues.size(); i++) {
			long sampleDur = mDurations.get(i);
			mCalories += calculateCalories(mValues.get(i), sampleDur - prevDur);
			prevDur = sampleDur;
		}
	}
	
	@Override
	public String 
	formatYLabel(float y) {
		return null;
	}

	@Override
	public float[] 
	getYRange() {
		return null;
	}

	public void
	save(boolean doClose) {
        if (canBeSaved()) {
    		// The writable database is opened lazily and stays open across saves until doClose.
    		if (mDbHelper == null) {
    			mDbHelper = new HRMDbHelper();
    			mDb = mDbHelper.getWritableDatabase();
    		}

        	try {
        		// One transaction covers the series row and its new measurements; without
        		// setTransactionSuccessful, endTransaction rolls both back.
        		mDb.beginTransaction();
 	    		ContentValues serieValues = new ContentValues();
 	    		Date dtBegin = getStartTime();
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_BEGIN_DATE, mDateFormatter.format(dtBegin));
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_START_TIME, dtBegin.getTime());
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_AGE, getAge());
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_GENDER, isMale());	
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_DURATION, calculateDuration());
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_CALORIES, getCalories());
 	    		// These calculate calls also store their results in the fields read by the display
 	    		// strings.
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_AVG_HR, calculateAvgHeartRate());
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_AVG_5MINS_AFTER_START_HR, calculateAvg5MinsAfterStartHeartRate());
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_AVG_5MINS_BEFORE_END_HR, calculateAvg5MinsBeforeEndHeartRate());
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_ACTIVITY_TYPE, getActivityType());
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_FB_TIME_SIMPLE, getTimeInFBZone(Preferences.CALC_METHOD_SIMPLE));
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_FB_TIME_KARV, getTimeInFBZone(Preferences.CALC_METHOD_KARVONEN));
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_FB_TIME_ZOLADZ, getTimeInFBZone(Preferences.CALC_METHOD_ZOLADZ));
 	    		serieValues.put(SeriesEntry.COLUMN_NAME_FB_TIME_CUSTOM, getTimeInFBZone(Preferences.CALC_METHOD_CUSTOM));

 	    		// The row id from the first insert is kept so later saves update the same row.
 	    		if (mSeriesId == -1)
 	    			mSeriesId = mDb.insert(
 					SeriesEntry.TABLE_NAME, null, serieValues);
 	    		else
 	    			mDb.update(
 	    					SeriesEntry.TABLE_NAME, serieValues, SeriesEntry._ID + " = " + mSeriesId, null);
 	    		
 	    		// One ContentValues is reused; value and timestamp are overwritten on each pass
 	    		// while the series id stays.
 	    		ContentValues values = new ContentValues();
 	    		values.put(MeasurementEntry.COLUMN_NAME_SERIE, mSeriesId);
		
 	    		// Appends only samples added since the last save; the timestamp column gets
 	    		// cumulative active milliseconds, not clock time.
 	    		while (mFirstUnsavedValue < size()) {
	      			values.put(MeasurementEntry.COLUMN_NAME_VALUE, getY(mFirstUnsavedValue));						
	      			values.put(MeasurementEntry.COLUMN_NAME_TIMESTAMP, getDuration(mFirstUnsavedValue));								
	      			mDb.insert(MeasurementEntry.TABLE_NAME, null, values);
	    			
	    			++mFirstUnsavedValue;
	    		}

    			mDb.setTransactionSuccessful();
        	} finally {
        		mDb.endTransaction();
        	}
        	

        	// Nulling the helper makes the next save reopen the database.
        	if (doClose) {
        		mDbHelper.close();
        		mDbHelper = null;
        		mDb = null;
        	}
        }
	}

    /**
     * includes time from the last hit to now when not paused
     * @return active time in seconds
     */
	public long
	getActiveTimeSeconds() {
		long result = calculateDuration();
		
		// While running, the time since the last sample is added so the figure advances between
		// samples; when paused or before any sample only the recorded duration counts.
		if (!mIsPaused && mLastHitTime != null) {
			Date dtNow = new Date();
			result += dtNow.getTime() - mLastHitTime.getTime();
		}

		return result / 1000;
	}
}
