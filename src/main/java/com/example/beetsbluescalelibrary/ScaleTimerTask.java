/*
 * Timer task whose run turns on indications for the scale's data characteristic via
 * ScaleProcessor.enableNotification(true).
 */
package com.example.beetsbluescalelibrary;

import java.util.TimerTask;

class ScaleTimerTask extends TimerTask {
	
	final ScaleGattCallback gattCallback;
	
	ScaleTimerTask(ScaleGattCallback mCallback){
		this.gattCallback = mCallback;		
	} 
	
	 @Override
	public void run() {
		ScaleProcessor.enableNotification(true);
	}

}
