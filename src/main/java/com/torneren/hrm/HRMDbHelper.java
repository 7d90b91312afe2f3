/*
 * Stores a heart-rate app's data in SQLite: workout series, the heart-rate readings of each
 * series, and one body-weight entry per day. Enforcement of foreign keys is switched on for every
 * connection, so deleting a series also deletes its readings, and upgrades add columns to the
 * weight table. Series are read back into HeartRateSeries objects, each paired with the latest
 * weight dated on or before its start. Weight saves are keyed to local midnight, and
 * getFatBurningSeries steps that same midnight grid to build three chart series: daily fat-burning
 * hours, weight and fat over at most the last 60 days. Methods that take an SQLiteDatabase leave
 * opening and closing to the caller; the others open and close their own database.
 */
package com.torneren.hrm;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torneren.AbstractSeries;
import com.torneren.hrm.HRMContract.MeasurementEntry;
import com.torneren.hrm.HRMContract.SeriesEntry;
import com.torneren.hrm.HRMContract.WeightEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

@SuppressLint("SimpleDateFormat")
public class HRMDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "HRMDbHelper";
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 20;
    public static final String DATABASE_NAME = "HrmTorneren.db";

    /**
     * Each type suffix starts with a space, so joining a column name and a suffix gives a valid
     * definition such as "name TEXT".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ", ";

    /**
     * One row per workout. START_TIME holds epoch milliseconds and is read back through new
     * Date(long). BEGIN_DATE is the key that getFatBurningSeries groups by. The four FB_TIME
     * columns are per-zone-model times that the same method sums and divides by ONE_HOUR.
     */
    private static final String SQL_CREATE_SERIES = 
    			"CREATE TABLE " + SeriesEntry.TABLE_NAME + " (" +
    					SeriesEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_BEGIN_DATE + TEXT_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_START_TIME + INTEGER_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_DURATION + INTEGER_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_CALORIES + INTEGER_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_AVG_HR + INTEGER_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_AVG_5MINS_AFTER_START_HR + INTEGER_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_AVG_5MINS_BEFORE_END_HR + INTEGER_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_ACTIVITY_TYPE + INTEGER_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_AGE + REAL_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_GENDER + INTEGER_TYPE + COMMA_SEP +
    					SeriesEntry.COLUMN_NAME_FB_TIME_SIMPLE + INTEGER_TYPE + COMMA_SEP +
                        SeriesEntry.COLUMN_NAME_FB_TIME_KARV + INTEGER_TYPE + COMMA_SEP +
                        SeriesEntry.COLUMN_NAME_FB_TIME_ZOLADZ + INTEGER_TYPE + COMMA_SEP +
                        SeriesEntry.COLUMN_NAME_FB_TIME_CUSTOM + INTEGER_TYPE +

    			" )";

    /**
     * Heart-rate readings have no key of their own. Each belongs to one series through SERIE, and
     * the cascade clause removes them when their series row is deleted, provided foreign keys are
     * enabled as in onConfigure.
     */
    private static final String SQL_CREATE_MEASUREMENTS = 
                    "CREATE TABLE " + MeasurementEntry.TABLE_NAME + " (" +
                            MeasurementEntry.COLUMN_NAME_SERIE + INTEGER_TYPE +" NOT NULL REFERENCES " + SeriesEntry.TABLE_NAME + " (" + SeriesEntry._ID + ") ON DELETE CASCADE"  + COMMA_SEP +
                            MeasurementEntry.COLUMN_NAME_VALUE + INTEGER_TYPE + COMMA_SEP +
                            MeasurementEntry.COLUMN_NAME_TIMESTAMP + INTEGER_TYPE +
                    " )";

    
    
    /**
     * MUSCLE and TIME_STAMP are also added by migrateFrom19to20 for databases created before
     * version 20, so new installs and upgraded ones end with the same columns.
     */
    private static final String SQL_CREATE_WEIGHT =
    		"CREATE TABLE " + WeightEntry.TABLE_NAME + " ("+
    				WeightEntry._ID + " INTEGER INTEGER PRIMARY KEY" + COMMA_SEP+
    				WeightEntry.COLUMN_NAME_VALUE + REAL_TYPE + COMMA_SEP +
    				WeightEntry.COLUMN_NAME_FAT + REAL_TYPE + COMMA_SEP +
                    WeightEntry.COLUMN_NAME_MUSCLE + REAL_TYPE + COMMA_SEP +
                    WeightEntry.COLUMN_NAME_TIME_STAMP + REAL_TYPE +
    			" )";

    
    
    /**
     * Drop statements for the three tables, listing the measurement table, which references
     * series, first.
     */
    private static final String[] SQL_DELETE_ENTRIES = { "DROP TABLE IF EXISTS " + MeasurementEntry.TABLE_NAME,
            											 "DROP TABLE IF EXISTS " + SeriesEntry.TABLE_NAME,
            											 "DROP TABLE IF EXISTS " + WeightEntry.TABLE_NAME};
    
    
    /**
     * Uses the application-wide context, so the helper can be built anywhere without passing a
     * Context; the null factory gives default cursors.
     */
    public HRMDbHelper() {
        super(HRMApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * SQLite starts each connection with foreign keys off; turning them on here, before any
     * statement runs, is what makes the ON DELETE CASCADE of the measurement table take effect.
     */
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Runs only when the database file is new and builds the tables straight at the current
     * version, so onUpgrade is not run for fresh installs.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SERIES);
        db.execSQL(SQL_CREATE_MEASUREMENTS);
        db.execSQL(SQL_CREATE_WEIGHT);
    }

	/**
	 * On a background thread, writes 50 random weight entries two days apart, starting 100 days
	 * before today, pausing 500 ms between saves. Each save opens and closes the database itself.
	 */
	private void addHistoryData()
    {
    	Thread background =new Thread(new Runnable() {
			
			public void run() {
				int countWeight = 100;
				Random rand = new Random();
		    	Calendar date = Calendar.getInstance();
		        // Moving DAY_OF_YEAR back by 100 rolls over into the previous year when needed, as
		        // Calendar normalises the fields.
		        date.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR)-countWeight);
		        
		    	for(int i = 0; i < countWeight ; i+=2){
		    		saveWeightAndFat(rand.nextInt(150), (rand.nextInt(45)+1)/100f, (rand.nextInt(45)+1)/100f, date);
		    		date.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR)+2);
		    		// saveWeightAndFat keys rows by day, so the random hour only reaches the
		    		// TIME_STAMP column. The first save keeps the current hour.
		    		date.set(Calendar.HOUR_OF_DAY, rand.nextInt(23));
		    		
					try {
						Thread.sleep(500);
						Log.d("strat", "sleep "+i);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    	}
		    	
			}
					});
    	
    	background.start();
    }
    
    
    

   
    /**
     * Every version change, whatever oldVersion and newVersion are, runs the 19-to-20 migration.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                                                                                                                                      // ***  миграция version 19 --> version 20 ***
            migrateFrom19to20(db);                                                                                                      
    }

    private void migrateFrom19to20 (SQLiteDatabase db){                                                                               // ***** Добавиляем 2 колонки с данными по мыщечной массе и штамп *****
        // Both ALTERs commit together: setTransactionSuccessful marks the commit, and if an ALTER
        // throws, endTransaction in the finally block rolls both back.
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + WeightEntry.TABLE_NAME + " ADD COLUMN " + WeightEntry.COLUMN_NAME_MUSCLE + " REAL_TYPE" + " DEFAULT " + 0 );
            db.execSQL("ALTER TABLE " + WeightEntry.TABLE_NAME + " ADD COLUMN " + WeightEntry.COLUMN_NAME_TIME_STAMP + " REAL_TYPE" + " DEFAULT " + 0 );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    
    
    /**
     * Returns a cursor of series ids, newest id first, already moved to its first row. The caller
     * owns both the database and the cursor and must close them.
     */
    public Cursor fetchAllSeries(SQLiteDatabase db, HeartRateSeries ignore) {
        String where = null;
        // Leaves out the series whose start time equals that of ignore, matched by exact epoch
        // milliseconds; a null ignore or a null start time excludes nothing.
        if (ignore != null && ignore.getStartTime() != null) where = SeriesEntry.COLUMN_NAME_START_TIME + "!=" + ignore.getStartTime().getTime();
        
        Cursor mCursor = db.query(SeriesEntry.TABLE_NAME, new String[] {
                    SeriesEntry._ID},
                    where, null, null, null, SeriesEntry._ID + " DESC");
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Columns read by loadSerie. Their order does not matter because loadSerie finds each one by
     * name with getColumnIndex.
     */
    static String[] serieColumns = new String[] {
        SeriesEntry.COLUMN_NAME_DURATION,
        SeriesEntry.COLUMN_NAME_CALORIES,
        SeriesEntry.COLUMN_NAME_AVG_HR,
        SeriesEntry.COLUMN_NAME_AVG_5MINS_AFTER_START_HR,
        SeriesEntry.COLUMN_NAME_AVG_5MINS_BEFORE_END_HR,
        SeriesEntry.COLUMN_NAME_ACTIVITY_TYPE,
        SeriesEntry.COLUMN_NAME_AGE,
        SeriesEntry.COLUMN_NAME_GENDER,
        SeriesEntry.COLUMN_NAME_BEGIN_DATE,
        SeriesEntry.COLUMN_NAME_START_TIME
    };
    
    /**
     * Builds a HeartRateSeries from one series row and, when withValues is set, from its readings
     * too. It opens and closes its own database.
     */
    public HeartRateSeries loadSerie(long serie, boolean withValues) {
        
        SQLiteDatabase db = getReadableDatabase();
        HeartRateSeries result = null;
        Cursor c = db.query(SeriesEntry.TABLE_NAME, serieColumns, SeriesEntry._ID + " = " + serie, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            long timestamp = c.getLong(c.getColumnIndex(SeriesEntry.COLUMN_NAME_START_TIME));
            Date dTimestamp = new Date(timestamp);
            // Weight is fetched in stored units (useImperial false): the latest weight whose day
            // key is on or before the start time, or 0 if there is none. Keys are local midnight,
            // so a weight saved on the same day as the workout counts. Example: weights of 80 on
            // day 1 and 78 on day 5 give a series on day 3 a weight of 80.
            float weight = getWeightAndFatForDate(db, dTimestamp, false)[0];
            float age = c.getFloat(c.getColumnIndex(SeriesEntry.COLUMN_NAME_AGE));
            boolean isMale = false;
            // Any positive stored gender value means male; 0 or a negative value means female.
            if (c.getInt(c.getColumnIndex(SeriesEntry.COLUMN_NAME_GENDER)) > 0)
                isMale = true;
            result = new HeartRateSeries(isMale, weight, age, 0);
            result.setStartTime(dTimestamp);
            result.setDuration(c.getLong(c.getColumnIndex(SeriesEntry.COLUMN_NAME_DURATION)));
            result.setCalories(c.getInt(c.getColumnIndex(SeriesEntry.COLUMN_NAME_CALORIES)));
            result.setAvgHeartRate(c.getInt(c.getColumnIndex(SeriesEntry.COLUMN_NAME_AVG_HR)));
            result.setAvg5MinsAfterStartHeartRate(c.getInt(c.getColumnIndex(SeriesEntry.COLUMN_NAME_AVG_5MINS_AFTER_START_HR)));
            result.setAvg5MinsBeforeEndHeartRate(c.getInt(c.getColumnIndex(SeriesEntry.COLUMN_NAME_AVG_5MINS_BEFORE_END_HR)));
            result.setActivityType(c.getInt(c.getColumnIndex(SeriesEntry.COLUMN_NAME_ACTIVITY_TYPE)));
            
            if (withValues) {
                // No ORDER BY is given, so readings arrive in the order SQLite returns them.
                // Values and timestamps are appended in step, so index i of one list always pairs
                // with index i of the other.
                Cursor measurements = db.query(MeasurementEntry.TABLE_NAME, new String[] {
                        MeasurementEntry.COLUMN_NAME_VALUE,
                        MeasurementEntry.COLUMN_NAME_TIMESTAMP
                } , MeasurementEntry.COLUMN_NAME_SERIE + " = " + serie, null, null, null, null);
                if (measurements != null) {
                    int iValue = measurements.getColumnIndex(MeasurementEntry.COLUMN_NAME_VALUE);
                    int iTimestamp = measurements.getColumnIndex(MeasurementEntry.COLUMN_NAME_TIMESTAMP);
                    ArrayList<Integer> values = new ArrayList<Integer> ();
                    ArrayList<Long> timestamps = new ArrayList<Long> ();
                    boolean status = measurements.moveToFirst();
                    while (status) {
                        values.add(measurements.getInt(iValue));
                        timestamps.add(measurements.getLong(iTimestamp));
                        status = measurements.moveToNext();
                    }
                    result.setValues(values, timestamps);
                    measurements.close();
                }
            }
            
            c.close();
        }
        db.close();
        return result;
    }

    
    /**
     * Only the series row is deleted here; its readings go through the cascade enabled in
     * onConfigure.
     */
    public void deleteSeries (long serie) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(SeriesEntry.TABLE_NAME, SeriesEntry._ID + " = " + serie, null);
        db.close();
    }
    
    public AbstractSeries[] getFatBurningSeries(int zonesType) {
        SQLiteDatabase db = getReadableDatabase();
        
        String fbTimeSum = null;

        // Any other value picks no column. CALC_METHOD_NONE sums the whole duration; the others sum
        // the fat-burning time of their zone model.
        switch (zonesType) {
			case Preferences.CALC_METHOD_NONE:
                fbTimeSum = SeriesEntry.COLUMN_NAME_DURATION;
			break;
			case Preferences.CALC_METHOD_SIMPLE:
                 fbTimeSum = SeriesEntry.COLUMN_NAME_FB_TIME_SIMPLE;
			break;
			case Preferences.CALC_METHOD_KARVONEN:
                 fbTimeSum = SeriesEntry.COLUMN_NAME_FB_TIME_KARV;
			break;
			case Preferences.CALC_METHOD_ZOLADZ:
                 fbTimeSum = SeriesEntry.COLUMN_NAME_FB_TIME_ZOLADZ;
			break;
			case Preferences.CALC_METHOD_CUSTOM:
                 fbTimeSum = SeriesEntry.COLUMN_NAME_FB_TIME_CUSTOM;
			break;
		}
        
        // Aggregates the chosen column over each group built by the query below.
        fbTimeSum = "SUM(" + fbTimeSum +")";
        // Returns one row per distinct BEGIN_DATE, ordered by START_TIME. Column 0 is the summed
        // time, and column 1 is a start time taken from a row of that group.
        Cursor cursor = db.query(SeriesEntry.TABLE_NAME,
        						new String[] {fbTimeSum, SeriesEntry.COLUMN_NAME_START_TIME, SeriesEntry.COLUMN_NAME_BEGIN_DATE},
        						null,
        						null,
        						SeriesEntry.COLUMN_NAME_BEGIN_DATE,
        						null,
        						SeriesEntry.COLUMN_NAME_START_TIME);
        
        // Each list starts with a 0.0 seed at index 0. The time loop below may overwrite it, and
        // the size checks after the loops either remove it or keep it.
        ArrayList<Double> timeFatBurning = new ArrayList<Double> ();
        timeFatBurning.add(0.0);
        ArrayList<Double> weight = new ArrayList<Double> ();
        weight.add(0.0);
        ArrayList<Double> fat = new ArrayList<Double> ();
        fat.add(0.0);
        
        boolean useImperial = new Preferences(HRMApplication.getAppContext()).useImperial();
        // The flag passed here makes getWeightAndFat multiply each fat value by POUNDS_PER_KG. The
        // conversion block near the end divides fat by the same factor.
        ArrayList<WeightAndFat> listWeightAndFat = getWeightAndFat(db, useImperial);
        ArrayList<ActivityAndTime> listActivityAndTime = new ArrayList<ActivityAndTime>();
        // Formatting with this day-only pattern and parsing the text back truncates any time to
        // local midnight of its day.
        SimpleDateFormat fdate = new SimpleDateFormat("yyyy.MM.dd");
        
        
        if (cursor != null && cursor.moveToFirst()) {
        	Date date;
        	try {
                // Example: a start at 14:30 becomes 00:00 of the same local day, which is the grid
                // that the day loops below test for exact equality.
                date = new Date(cursor.getLong(1));
				String dateFormat = fdate.format(date);
				 listActivityAndTime.add( new ActivityAndTime(fdate.parse(dateFormat).getTime(), cursor.getLong(0)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	while(cursor.moveToNext()){
                date = new Date(cursor.getLong(1));
                try {
					String dateFormat = fdate.format(date);
					listActivityAndTime.add( new ActivityAndTime(fdate.parse(dateFormat).getTime(),cursor.getLong(0)));
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
        		
        	}
        }
        cursor.close();
        long firstDay, lastDay, endDay, startDay, limit;
        // If both lists are empty, firstDay stays Long.MAX_VALUE and so never narrows startDay.
        firstDay =  Long.MAX_VALUE;
        
        for(int i = 0; i < listWeightAndFat.size(); i ++) {
        	if(firstDay > listWeightAndFat.get(i).getDate())
        		firstDay = listWeightAndFat.get(i).getDate();
        }
        
        for(int i = 0; i < listActivityAndTime.size(); i ++) {
        	if(firstDay > listActivityAndTime.get(i).getTime())
        		firstDay = listActivityAndTime.get(i).getTime();
        }
                
        
        // lastDay is only logged.
        lastDay = 0;
        
        for(int i = 0; i< listWeightAndFat.size(); i ++) {
        	if(lastDay < listWeightAndFat.get(i).getDate())
        		lastDay = listWeightAndFat.get(i).getDate();
        }
        
        for(int i = 0; i< listActivityAndTime.size(); i ++) {
        	if(lastDay < listActivityAndTime.get(i).getTime())
        		lastDay = listActivityAndTime.get(i).getTime();
        }
        
        endDay =   Calendar.getInstance().getTimeInMillis();
        try {
        	String dateFormat = fdate.format(new Date(endDay));
			// endDay is local midnight tomorrow, which makes it an exclusive bound so that today
			// is the last day stepped.
			endDay =  addDays(fdate.parse(dateFormat).getTime(), 1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        // show the last 60 days at most
        startDay = addDays(endDay, -60);
        
        
        Log.d("strat", fdate.format(new Date(firstDay)));
        Log.d("strat", fdate.format(new Date(lastDay)));
        Log.d("strat", fdate.format(new Date(startDay)));
        Log.d("strat", fdate.format(new Date(endDay)));
        // Raising startDay to the earliest known day keeps the charts from starting with empty
        // days before any data exists. If firstDay is endDay or later, no day is stepped.
        if(startDay < firstDay)
        	startDay = firstDay;
        
        
        
        Log.d("strat", fdate.format(new Date(startDay)));
        
        
        // Removes entries from the front until one falls on or after startDay. Because the
        // activity list follows START_TIME order, this removes all earlier days.
        if(listActivityAndTime.size() > 0) {
        	Log.d("strat", listActivityAndTime.size()+"!");
        	do {
        		if(listActivityAndTime.get(0).getTime() >= startDay) {
        			break;
        		} else {
        			listActivityAndTime.remove(0);
        		}
        	}while(listActivityAndTime.size() != 0);
        }

        // The weight list comes from a query without ORDER BY, so only a leading run of early
        // entries is removed. Any earlier entry left in the list never equals a stepped day, so it
        // is never added.
        if(listWeightAndFat.size() > 0) {
        	do {
        		if(listWeightAndFat.get(0).getDate() >= startDay) {
        			break;
        		} else {
        			listWeightAndFat.remove(0);
        		}
        	}while(listWeightAndFat.size() != 0);
        }
        
        float lastWeight = 0; 
        boolean isAddweight = true;
        // Days are matched by exact millisecond equality, stepping from local midnight to local
        // midnight, so days of 23 or 25 hours are matched too. Because _id is unique per day, at
        // most one weight matches a step. Days without a measurement repeat the last weight, which
        // is 0 before the first one.
        for( limit = startDay; limit < endDay; limit = addDays(limit, 1) ) {
        	    Log.d("strat", " =!= ");
        	    for(int i = 0; i<listWeightAndFat.size(); i++) {
        	    	if( listWeightAndFat.get(i).getDate() ==  limit) {
        	    		Log.d("strat",listWeightAndFat.get(i).getDate()+" == "+limit);
        	    		weight.add( (double)listWeightAndFat.get(i).getWeight() );
        	            lastWeight = listWeightAndFat.get(i).getWeight(); 
        	    		isAddweight = false;
        	    	}
        	    }
        	    if(isAddweight) {
        	    	weight.add( (double)lastWeight );
        	    }
        	isAddweight = true;
        }
        
    	float lastFat = 0;
    	boolean isAddFat = true;
        // Same walk as the weight loop above, carrying forward the last fat value; days before the
        // first fat entry get 0.
        for( limit = startDay; limit < endDay; limit = addDays(limit, 1) ) {
        	    for(int i = 0; i<listWeightAndFat.size(); i++) {
        	    	if( listWeightAndFat.get(i).getDate() ==  limit) {
        	    		fat.add( (double)listWeightAndFat.get(i).getFat() );
        	    		lastFat = listWeightAndFat.get(i).getFat(); 
        	    		isAddFat = false;
        	    	}
        	    }
        	    if(isAddFat) {
        	    	fat.add( (double)lastFat );
        	    }
        	 isAddFat = true;
        }
        

        boolean isAddTimes = true;
        // One value per day in hours. A day without activity gets 0. Example: 5,400,000 ms /
        // ONE_HOUR = 1.5.
        for( limit = startDay; limit < endDay; limit = addDays(limit, 1) ) {
    	    for(int i = 0; i<listActivityAndTime.size(); i++) {
    	    	if( listActivityAndTime.get(i).getTime() ==  limit) {
    	    		timeFatBurning.add( (double)listActivityAndTime.get(i).getActivity()/ONE_HOUR );
    	    		isAddTimes = false;
    	    		
    	    		// If the value just before this one is 0, it is replaced by this day's hours,
    	    		// so one day of activity also raises the preceding zero. Example: days none, 2
    	    		// h give seed 0, 0, 2, which becomes 0, 2, 2; a first day of 1.5 h turns the
    	    		// seed into 1.5.
    	    		if(timeFatBurning.get(timeFatBurning.size()-2) == 0)  {
    	    			timeFatBurning.set(timeFatBurning.size()-2, (double)listActivityAndTime.get(i).getActivity()/ONE_HOUR);
    	    		}
    	    } 
    	    }

    	    if(isAddTimes) {
    	    	timeFatBurning.add(0.0);
    	    }
    	    isAddTimes = true;
        }
    	    
    	    
    	    // With N days stepped, each list has N+1 entries. If N is 0, the lone seed is removed
    	    // and the list ends empty. If N is 1, the seed stays; for time it equals that day's
    	    // value or is 0 with it. For N of 2 or more, the seed is dropped.
    	    if(timeFatBurning.size() > 2 || timeFatBurning.size() == 1) {
    	    	timeFatBurning.remove(0);
    	    }
    	    
            // If N is 1, the seed is set to the single day's value, so weight and fat, like time,
            // hold two equal points.
            if(weight.size() > 2 || weight.size() == 1) {
            	weight.remove(0);
            } else 
				if(weight.size() == 2) {
					weight.set(0, weight.get(1));
            }

            if(fat.size() > 2 || fat.size() == 1) {
            	fat.remove(0);
            } else
				if(fat.size() == 2) {
					fat.set(0, fat.get(1));
            }

            for(int i = 0; i < timeFatBurning.size(); i ++) { 
	       		Log.v("strat", timeFatBurning.get(i)+"");
            }
	       		Log.v("strat", "#####");
            
            for(int i = 0; i < weight.size(); i ++) {
	       		Log.v("strat", weight.get(i)+"");
            }
	       		Log.v("strat", "#####");
            
	        for(int i = 0; i < fat.size(); i ++) {
	       		Log.v("strat", fat.get(i)+"");
			}

	     db.close();


/*convert*/
         if(new Preferences(HRMApplication.getAppContext()).useImperial()) {
	         // Weight goes from stored units to pounds here, multiplied once. Dividing fat by
	         // POUNDS_PER_KG cancels the multiplication done in getWeightAndFat, so fat leaves in
	         // its stored units.
	         for(int i = 0; i < weight.size(); i ++) {
	        	 weight.set(i, weight.get(i)*POUNDS_PER_KG) ;
	         }
	         for(int i = 0; i < fat.size(); i ++) {	        	 
	        	 fat.set(i, fat.get(i)/POUNDS_PER_KG) ;
	         }
         }
        
        // Order of the result: daily fat-burning hours, with labels shown as h:mm, then weight,
        // then fat. All three run over the same days.
        return new AbstractSeries[] {new TimeSeries(timeFatBurning), new SimpleSeries<Double>(weight), new SimpleSeries<Double>(fat)};
    	
    }
    
    /** Local midnight the given number of days after a local midnight, whatever the clock changes. */
    private static long addDays(long midnight, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight);
        // Adding DAY_OF_YEAR rolls over year ends. Example: 60 days back from a mid-February
        // midnight lands on a December midnight of the year before.
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTimeInMillis();
    }

    private boolean beforeDate(Calendar calendar, Date compareRef, int daysBefore) {
        Calendar compare = Calendar.getInstance();
        compare.setTime(compareRef);
        compare.add(Calendar.DAY_OF_YEAR, -daysBefore);
        return calendar.get(Calendar.YEAR) < compare.get(Calendar.YEAR) || calendar.get(Calendar.DAY_OF_YEAR) < compare.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Stores one weight row per local day. A negative fat or muscle value means not given.
     */
    public void saveWeightAndFat(float weight, float fat, float muscle,  Calendar Datestamp) {
    	Log.d(TAG, "Save weight: " + weight + ", fat: " + fat + " for date: " + Datestamp.getTime());
        SQLiteDatabase db = getWritableDatabase();
        // The day key is local midnight of Datestamp's calendar date in the default time zone. It
        // matches the midnights produced by the day-only formatter in getFatBurningSeries.
        GregorianCalendar date =  new GregorianCalendar(Datestamp.get(Calendar.YEAR),
        												Datestamp.get(Calendar.MONTH),
        												Datestamp.get(Calendar.DAY_OF_MONTH));
        
        long timestamp = date.getTimeInMillis();
        ContentValues values = new ContentValues();
        values.put(WeightEntry.COLUMN_NAME_DATE, timestamp);
        values.put(WeightEntry.COLUMN_NAME_VALUE, weight);
        
        // A column left out keeps its stored value when the row is updated and takes its column
        // default when a row is inserted.
        if (fat >= 0) values.put(WeightEntry.COLUMN_NAME_FAT, fat);

        if (muscle >= 0) values.put(WeightEntry.COLUMN_NAME_MUSCLE, muscle);

        // TIME_STAMP keeps the exact instant of the save, while DATE keeps only the day.
        values.put(WeightEntry.COLUMN_NAME_TIME_STAMP, Datestamp.getTime().getTime());
        
        // Update if a row for that day exists, otherwise insert. Example: saves at 08:00 and at
        // 20:00 on the same day leave a single row holding the 20:00 values and instant.
        Cursor cursor = db.query(WeightEntry.TABLE_NAME, new String[] {
                WeightEntry.COLUMN_NAME_VALUE},
                WeightEntry.COLUMN_NAME_DATE + " = " + timestamp, null, null, null, null);
        if (cursor.moveToFirst()) {
            db.update(WeightEntry.TABLE_NAME, values, WeightEntry.COLUMN_NAME_DATE + " = " + timestamp, null);
        } else {
            db.insert(WeightEntry.TABLE_NAME, null, values);
        }
        cursor.close();
        db.close();
    }
    
    /**
     * Every weight row, in SQLite's own order, as a cursor already moved to its first row. The
     * caller owns the database and closes the cursor.
     */
    public Cursor fetchWeightHistory(SQLiteDatabase db) 
    {
        Cursor mCursor = db.query(WeightEntry.TABLE_NAME, new String[] {
                         WeightEntry.COLUMN_NAME_DATE,
                         WeightEntry.COLUMN_NAME_VALUE,
                         WeightEntry.COLUMN_NAME_FAT,
                         WeightEntry.COLUMN_NAME_MUSCLE,
                         WeightEntry.COLUMN_NAME_TIME_STAMP},
                         null, null, null, null, null);

        if (mCursor != null)
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    


    /**
     * Same columns as fetchWeightHistory, newest day first.
     */
    public Cursor fetchWeightHistoryDESC(SQLiteDatabase db){
        Cursor mCursor = db.query(WeightEntry.TABLE_NAME, new String[] {
                WeightEntry.COLUMN_NAME_DATE,
                WeightEntry.COLUMN_NAME_VALUE,
                WeightEntry.COLUMN_NAME_FAT,
                WeightEntry.COLUMN_NAME_MUSCLE,
                WeightEntry.COLUMN_NAME_TIME_STAMP},
                null, null, null, null, WeightEntry.COLUMN_NAME_DATE + " DESC");

        if (mCursor != null)
        {
            mCursor.moveToFirst();
        }

        return mCursor;
    }


    
    /**
     * Returns {weight, fat} from the latest row whose day key is at or before date, or {0, 0} if
     * there is none. Only weight is scaled when useImperial is set.
     */
    private static float[] getWeightAndFatForDate(SQLiteDatabase db, Date date, boolean useImperial) {
        Cursor cursor = db.query(WeightEntry.TABLE_NAME, new String[] {
                         WeightEntry.COLUMN_NAME_VALUE,
                         WeightEntry.COLUMN_NAME_FAT},
                         WeightEntry.COLUMN_NAME_DATE + " <= " + date.getTime(),
                         null, null, null, WeightEntry.COLUMN_NAME_DATE + " DESC", "1");
        
        float[] result = new float[] {0, 0};
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result[0] = cursor.getFloat(0);
                result[1] = cursor.getFloat(1);
                if (useImperial) result[0] *= POUNDS_PER_KG;
            }
            cursor.close();
        }
        return result;
        
    }
    
    
    /**
     * Reads every weight row, unordered, as WeightAndFat objects holding weight, fat and day key.
     * Reusing the result array is harmless because each constructor receives the floats by value.
     */
    private static ArrayList<WeightAndFat> getWeightAndFat(SQLiteDatabase db, boolean correctFat) {
    	ArrayList<WeightAndFat> listWeightAndFat = new ArrayList<WeightAndFat>();
        Cursor cursor = db.query(WeightEntry.TABLE_NAME, new String[] {
                         WeightEntry.COLUMN_NAME_VALUE,
                         WeightEntry.COLUMN_NAME_FAT,
                         WeightEntry.COLUMN_NAME_DATE},
                         null,
                         null, null, null, null, null);


        float[] result = new float[] {0, 0};
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result[0] = cursor.getFloat(0);
                result[1] = cursor.getFloat(1);
                // The flag scales fat, index 1, not weight. Example: 0.25 becomes about 0.551.
                if (correctFat) result[1] *= POUNDS_PER_KG;
                listWeightAndFat.add( new WeightAndFat(result[0], result[1], cursor.getLong(2)));
                
                while(cursor.moveToNext()) {
                	result[0] = cursor.getFloat(0);
                    result[1] = cursor.getFloat(1);
                    if (correctFat) result[1] *= POUNDS_PER_KG;
                    listWeightAndFat.add( new WeightAndFat(result[0], result[1], cursor.getLong(2)));
                }
            }
            cursor.close();
        }
        return listWeightAndFat;
    }
    
    /**
     * Fat of the newest day, or 0 if the table is empty.
     */
    public float getFat() {
    	SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(WeightEntry.TABLE_NAME, new String[] {
                WeightEntry.COLUMN_NAME_FAT },
                null,
                null, null, null, WeightEntry.COLUMN_NAME_DATE + " DESC", "1");
        float result = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getFloat(0);
            }
            cursor.close();
        }
        db.close();
        return result;
    }
    
    
    /**
     * Muscle of the newest day, or 0 if the table is empty.
     */
    public float getMuscle() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(WeightEntry.TABLE_NAME, new String[] {
                        WeightEntry.COLUMN_NAME_MUSCLE },
                null,
                null, null, null, WeightEntry.COLUMN_NAME_DATE + " DESC", "1");
        float result = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getFloat(0);
            }
            cursor.close();
        }
        db.close();
        return result;
    }

    
    
    /**
     * Deletes rows whose day key equals time exactly, so time must be a stored local-midnight key
     * such as the DATE column from fetchWeightHistory. The number of deleted rows is logged.
     */
    public void deleateWeightData(long time) {
        SQLiteDatabase db = getReadableDatabase();
    	int first =    db.delete(WeightEntry.TABLE_NAME, WeightEntry.COLUMN_NAME_DATE +" = "+ String.valueOf(time), null);
    	db.close();
    	Log.d("strat", ""+first);
    }

    
    /**
     * Y values are hours. Each label is rounded to whole minutes and shown as h:mm.
     */
    private class TimeSeries extends SimpleSeries<Double> {
        public TimeSeries (ArrayList<Double> values) {    
            super(values);
        }
        public String formatYLabel(float val) {
            // Example: 1.5 becomes 90 minutes, giving "1:30"; 0.05 becomes 3 minutes, giving
            // "0:03"; 1.999 rounds to 120 minutes, giving "2:00".
            int minutes = Math.round(val * 60.0f);
            int hr = minutes / 60;
            int min = minutes % 60;
            return Integer.toString(hr) + (min < 10 ? ":0" : ":") + min;
        }
    }
    
    
    /**
     * Pounds in one kilogram, used to show weight in imperial units.
     */
    public static final float POUNDS_PER_KG = 2.2046225f;
    /**
     * Milliseconds in one hour (3,600,000), kept as a float so that dividing by it yields
     * fractional hours.
     */
    private static final float ONE_HOUR = 1000 * 60 * 60;
 
}
