/*
 * Listener the handler calls with measurements, after service discovery, and on disconnect.
 */
package com.example.beetsbluescalelibrary;

public interface ScaleProcessorCallback {
	public void onDataRecive(MeasureData data);
	public void onConnect();
	public void onDisconnect();
}
