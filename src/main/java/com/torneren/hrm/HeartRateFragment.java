/*
 * Shows a live heart-rate training screen: it observes a HeartRateSeries and redraws pulse,
 * calories and elapsed time each time the series reports a change. Its two buttons route taps to
 * the host MainActivity according to whether training is active, the series is paused, and the
 * sensor state. One Handler drives two tasks that repost themselves: one pulses the heart icon at
 * the measured rate, the other ticks the duration once a second. Each task has a flag so that only
 * one copy runs. setSeries may be called before the views exist, so onActivityCreated calls it
 * again to hand the stored series to the chart.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.InteractiveLineGraphView;

import java.util.Observable;
import java.util.Observer;

public class HeartRateFragment extends Fragment {
    private static final String TAG = "HeartRateFragment";

    private static final String BEETS_BLU = "beets blu";
    private static final String NO_PULSE_TEXT = "---";
    private final static String NO_DURATION_TEXT = "00:00";

    private HeartRateSeries mSeries;
    private TextView mPulseView;
    private TextView mDurationView;
    private TextView mCaloriesTotal;
    private TextView mCaloriesPerMin;
    private View mConnectionIndicator;
    private TextView mTimeLabel;
    private TextView mFillProfileView;
    private InteractiveLineGraphView mPlot;
    private ImageView mHeartView;
    /**
     * Created with the fragment, so both repeating tasks run on the thread that constructed it.
     * Its callbacks must be removed when the view is torn down, because the tasks touch views.
     */
    private Handler mHeartHandler = new Handler();
    private Animation mFadeIn;
    private Button mButtonAction;
    MainActivity mMainActivity;

    private boolean mHeartUpdate;
    private boolean mTimerStarted;

    private LinearLayout mCaloriesLayout;
    private LinearLayout mButtonsLayout;
    private Button mButtonStopOrBuy;

    /**
     * Each tick reposts itself. The animation starts only if none is attached, and only then is
     * the delay set to one beat: at 75 bpm, 60000 / 75 = 800 ms. While an animation is still
     * attached, or with no pulse (hr 0), it checks again after 1000 ms. If mFadeIn is loaded
     * before the first tick, the heart is never given a null animation.
     */
    private Runnable mUpdateHeartTask = new Runnable() {
        @Override
        public void run() {
            int hr = mSeries.getLastValue();
            int delay = 1000;

            if (hr > 0) {
                if (mHeartView.getAnimation() == null) {
                    delay = 60000 / hr;
                    mHeartView.startAnimation(mFadeIn);
                }
            }
            mHeartHandler.postDelayed(mUpdateHeartTask, delay);
        }
    };

    private Runnable mUpdateTimerTask = new Runnable() {
        @Override
        public void run() {
            setDuration();
            mHeartHandler.postDelayed(mUpdateTimerTask, 1000);
        }
    };

    /**
     * Registered by setSeries and removed in setSeries and onDestroyView, so updates reach at most
     * one series' observer list.
     */
    private Observer mSeriesObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            updateUI();
        }
    };

    /**
     * Notifications can arrive when the fragment is detached, so the isAdded guard keeps it from
     * touching views that are not available. Active training with a positive reading starts the
     * heart and timer tasks. Inactive training stops both. With an active session but no reading
     * yet, the running tasks are left as they are and only "---" is shown.
     */
    private void updateUI() {
        Log.d(TAG, "updateUI: " + isAdded());
        if (isAdded()) {
            String hrText = NO_PULSE_TEXT;
            if (mMainActivity.isTrainingActive()) {
                int hr = mSeries.getLastValue();
                if (hr > 0) {
                    hrText = Integer.toString(hr);
                    startHeartUpdate();
                    startTimer();
                }
            } else {
                stopHeartUpdate();
                stopTimer();
            }
            updateCalories();
            setDuration();
            mPulseView.setText(hrText);
        }
    }

    /**
     * The heart task is stopped first because it reads mSeries, which is about to change. The
     * observer moves from the old series to the new one. The chart is updated only if views exist;
     * otherwise onActivityCreated repeats this call. Passing null detaches everything.
     */
    public void setSeries(HeartRateSeries series) {
        Log.d(TAG, "setSeries");

        stopHeartUpdate();
        if (mSeries != null) {
            mSeries.deleteObserver(mSeriesObserver);
        }
        if (mPlot != null) {
            mPlot.setSeries(series);
        }
        mSeries = series;
        if (mSeries != null) {
            mSeries.addObserver(mSeriesObserver);
        }
    }

    /**
     * Relies on onActivityCreated having found the calorie views; with no series the old text is
     * left untouched.
     */
    protected void updateCalories() {
        if (mSeries != null) {
            mCaloriesTotal.setText(mSeries.getCaloriesString(false));
            mCaloriesPerMin.setText(mSeries.getCaloriesPerMinString());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be MainActivity; the cast throws ClassCastException for any other
        // activity.
        mMainActivity = (MainActivity) activity;
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");

        Activity activity = getActivity();

        setHasOptionsMenu(true);

        // Views are looked up through the activity, whose hierarchy holds this fragment's inflated
        // layout by this stage.
        mButtonsLayout = (LinearLayout) activity.findViewById(R.id.buttonsLayout);
        mCaloriesLayout = (LinearLayout) activity.findViewById(R.id.caloriesLayout);

        mCaloriesTotal = (TextView) activity.findViewById(R.id.caloriesTotalValue);
        mCaloriesPerMin = (TextView) activity.findViewById(R.id.caloriesTimeValue);

        mButtonAction = (Button) activity.findViewById(R.id.actionButton);
        mButtonStopOrBuy = (Button) activity.findViewById(R.id.stopButton);
        mPlot = (InteractiveLineGraphView) activity.findViewById(R.id.chart);
        mPulseView = (TextView) activity.findViewById(R.id.pulseValue);
        mHeartView = (ImageView) activity.findViewById(R.id.heartImageView);
        mDurationView = (TextView) activity.findViewById(R.id.timeValue);
        mTimeLabel = (TextView) activity.findViewById(R.id.timeLabel);
        mConnectionIndicator = activity.findViewById(R.id.connectionIndicator);
        mFillProfileView = (TextView) activity.findViewById(R.id.fillProfileView);

        activity.findViewById(R.id.imageViewLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://maker.example";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        mButtonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Active training pauses. A paused series resumes, or cancels a connection still
                // in progress. With no paused series, the sensor state picks start, search or
                // cancel; any other state does nothing.
                if (mMainActivity.isTrainingActive()) {
                    mMainActivity.pauseTraining();
                } else
                if (mSeries != null && mSeries.isPaused()) {
                    if (mMainActivity.getSensorState() == MainActivity.SensorState.CONNECTING) {
                        mMainActivity.cancelConnect();
                    } else {
                        mMainActivity.continueTraining();
                    }
                } else {
                    switch (mMainActivity.getSensorState()) {
                        case DISCONNECTED:
                            mMainActivity.startTraining();
                            break;
                        case UNPAIRED:
                            mMainActivity.searchSensor();
                            break;
                        case CONNECTING:
                            mMainActivity.cancelConnect();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        mButtonStopOrBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button stops training while a series exists and otherwise opens a
                // purchase page in a browser via ACTION_VIEW.
                if (mSeries != null) {
                    mMainActivity.stopTraining();
                } else {
                    String url = "http://maker-shop.example/buy";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });

        // Re-applies the stored series now that mPlot exists and re-registers the observer that
        // onDestroyView removed.
        setSeries(mSeries);

        Preferences preferences = new Preferences(getActivity());
        mPlot.setMaxY(0, preferences.getUserMaxHeartRate());
        // Loaded before updateUI, which may start the heart task that plays this animation.
        mFadeIn = AnimationUtils.loadAnimation(activity, R.anim.heart_tick);
        updateUiState();
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_heart_rate, container, false);
    }

    @Override
    public void onDestroyView() {
        // Releases the series from the chart when the view is torn down, and stops the tasks and
        // the observer that drive the views; onActivityCreated starts them again.
        mPlot.setSeries(null);
        stopHeartUpdate();
        stopTimer();
        if (mSeries != null) {
            mSeries.deleteObserver(mSeriesObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // The unpair action is offered only while a sensor is paired.
        if(mMainActivity.getSensorState() != MainActivity.SensorState.UNPAIRED) {
            inflater.inflate(R.menu.fragment_heart_rate, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_unpair_sensor) {
            mMainActivity.clearSensor();
        }
        // Handled items still fall through to the superclass result, so this returns false even
        // for unpair.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets button texts and visibility from two inputs: whether a series exists (a session is
     * underway) and the activity's sensor state. With a series, the paused/running choice controls
     * the labels, the heart icon and the timer. Without one, the sensor state alone does. Callers
     * must invoke it after each state change; nothing here observes the sensor.
     */
    void updateUiState() {
        Log.d(TAG, "updateUiState " + mMainActivity.getSensorState());

        if (mSeries != null) {
            Preferences preferences = new Preferences(getActivity());
            if (preferences.isProfileFilled()) {
                mCaloriesLayout.setVisibility(View.VISIBLE);
                mFillProfileView.setVisibility(View.INVISIBLE);
            } else {
                mCaloriesLayout.setVisibility(View.INVISIBLE);
                mFillProfileView.setVisibility(View.VISIBLE);
            }

            if (mSeries.isPaused()) {
                if (mMainActivity.getSensorState() == MainActivity.SensorState.CONNECTING) {
                    mButtonAction.setText(R.string.main_screen_connecting___cancel);
                } else {
                    mButtonAction.setText(R.string.main_screen_connected_pause___cont);
                }
                // addView throws IllegalStateException if the child already has a parent, so the
                // button is re-added only when a previous showBuyButton(false) removed it.
                if (mButtonStopOrBuy.getParent() == null) {
                    mButtonsLayout.addView(mButtonStopOrBuy);
                }
                mButtonStopOrBuy.setText(R.string.main_screen_connected___stop);
                mButtonStopOrBuy.setTextColor(0xFF6FC5E8);
                mPulseView.setText(NO_PULSE_TEXT);
                stopHeartUpdate();
                // Halts the ticking but redraws once, so the paused time stays on screen.
                pauseTimer();
                mDurationView.setVisibility(View.VISIBLE);
                mTimeLabel.setVisibility(View.VISIBLE);
                mHeartView.setVisibility(View.INVISIBLE);
            } else {
                mButtonAction.setText(R.string.main_screen_connected__pause);
                if (mButtonStopOrBuy.getParent() == null) {
                    mButtonsLayout.addView(mButtonStopOrBuy);
                }
                mButtonStopOrBuy.setText(R.string.main_screen_connected___stop);
                mButtonStopOrBuy.setTextColor(0xFF6FC5E8);
                mDurationView.setVisibility(View.VISIBLE);
                mTimeLabel.setVisibility(View.VISIBLE);
                mHeartView.setVisibility(View.VISIBLE);
            }
        } else {
            mCaloriesLayout.setVisibility(View.INVISIBLE);
            mFillProfileView.setVisibility(View.INVISIBLE);
            // Any state other than these three leaves the button texts unchanged.
            switch (mMainActivity.getSensorState()) {
                case DISCONNECTED:
                    mButtonAction.setText(R.string.main_screen_paired___start);
                    showBuyButton(isWrongSensor());
                    mPulseView.setText(NO_PULSE_TEXT);
                    mDurationView.setVisibility(View.INVISIBLE);
                    mTimeLabel.setVisibility(View.INVISIBLE);
                    mHeartView.setVisibility(View.INVISIBLE);
                    break;
                case UNPAIRED:
                    mButtonAction.setText(R.string.main_screen_button___title_search);
                    showBuyButton(true);
                    mDurationView.setVisibility(View.INVISIBLE);
                    mTimeLabel.setVisibility(View.INVISIBLE);
                    mHeartView.setVisibility(View.INVISIBLE);
                    break;
                case CONNECTING:
                    mButtonAction.setText(R.string.main_screen_connecting___cancel);
                    showBuyButton(isWrongSensor());
                    mPulseView.setText(NO_PULSE_TEXT);
                    mDurationView.setVisibility(View.VISIBLE);
                    mTimeLabel.setVisibility(View.VISIBLE);
                    mHeartView.setVisibility(View.INVISIBLE);
                    break;
            }
            // With no series this writes the placeholder "00:00".
            setDuration();
        }

        // The connection indicator is shown only while connecting, whatever the series state.
        if (mMainActivity.getSensorState() == MainActivity.SensorState.CONNECTING) {
            mConnectionIndicator.setVisibility(View.VISIBLE);
        } else {
            mConnectionIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Case-insensitive substring test on the paired sensor's name. A null name counts as wrong, so
     * the buy button appears when no name is known.
     */
    private boolean isWrongSensor() {
        String sensorName = mMainActivity.getSensorName();
        if (sensorName != null) {
            sensorName = sensorName.toLowerCase();
        }
        return sensorName == null || sensorName.indexOf(BEETS_BLU) == -1;
    }

    /**
     * Passing true adds the button if needed, then repurposes it as a red buy button. Passing
     * false takes it out of the layout entirely instead of hiding it.
     */
    private void showBuyButton(boolean shouldShow) {
        if (shouldShow) {
            if (mButtonStopOrBuy.getParent() == null) {
                mButtonsLayout.addView(mButtonStopOrBuy);
            }
            mButtonStopOrBuy.setText(R.string.main_screen_button___buyHRM);
            mButtonStopOrBuy.setTextColor(Color.RED);
        } else {
            mButtonsLayout.removeView(mButtonStopOrBuy);
        }
    }

    private void pauseTimer() {
        mHeartHandler.removeCallbacks(mUpdateTimerTask);
        mTimerStarted = false;
        setDuration();
    }

    /**
     * Unlike pauseTimer, this leaves the duration text as it is.
     */
    private void stopTimer() {
        mHeartHandler.removeCallbacks(mUpdateTimerTask);
        mTimerStarted = false;
    }

    private void stopHeartUpdate() {
        mHeartHandler.removeCallbacks(mUpdateHeartTask);
        mHeartUpdate = false;
    }

    /**
     * run() does the first tick at once and queues the next. The flag prevents a second chain,
     * which would double the tick rate. stopHeartUpdate clears the flag.
     */
    private void startHeartUpdate() {
        if (!mHeartUpdate) {
            mUpdateHeartTask.run();
            mHeartUpdate = true;
        }
    }

    private void startTimer() {
        if (!mTimerStarted) {
            mUpdateTimerTask.run();
            mTimerStarted = true;
        }
    }

    /**
     * Requires a non-null mSeries. Hours appear only when non-zero, and minutes and seconds are
     * zero-padded. For example, 3725 s gives 1 h, 2 min, 5 s, shown as "1:02:05", while 65 s gives
     * "01:05".
     */
    public String getDurationString() {
        long activeTimeSeconds = mSeries.getActiveTimeSeconds();

        long sec = activeTimeSeconds % 60;
        long min = (activeTimeSeconds / 60) % 60;
        long hours = activeTimeSeconds / 3600;
        String h = "";
        if (hours > 0) {
            h = Long.toString(hours) + ":";
        }
        return h + (min < 10 ? "0" : "") + Long.toString(min) + ":"+ (sec < 10 ? "0" : "") + sec;
    }

    /**
     * Called every second by the timer task. It also notifies the activity, but only while the
     * series is not paused.
     */
    public void setDuration() {
        if (mSeries != null) {
            mDurationView.setText(getDurationString());
            if (!mSeries.isPaused()) {
                mMainActivity.updateDuration();
            }
        } else {
            mDurationView.setText(NO_DURATION_TEXT);
        }
    }

}
