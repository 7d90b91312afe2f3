/*
 * Adapts a list of numbers to a chart series: x is the item's index and y its numeric value, with
 * no labels.
 */
package com.torneren.hrm;

import com.torneren.AbstractSeries;

import java.util.ArrayList;

public class SimpleSeries<DataType> extends AbstractSeries {

	private ArrayList<DataType> mData;
	public SimpleSeries(ArrayList<DataType> data)
	{
		mData = data;
	}
	
	@Override
	public int size() 
	{
		return mData.size();
	}

	@Override
	public float getX(int pos) 
	{
		return pos;
	}

	@Override
	public float getY(int pos) 
	{
		return ((Number)mData.get(pos)).floatValue();
	}

	@Override
	public String getLabel(int pos) {
		return null;
	}
	
	@Override
	public float[] getYRange()
	{
		// Both bounds start at 0, so the range always includes zero: [70, 72] gives [0, 72] and an
		// empty list gives [0, 0].
		float[] res = new float[2];
		for (int i = 0; i < mData.size(); i++)
		{
			Number val = (Number)mData.get(i);
			if (val.floatValue() < res[0])
				res[0] = val.floatValue();
			if (val.floatValue() > res[1])
				res[1] = val.floatValue();
		}
		return res;
	}

	@Override
	public String formatYLabel(float val) {
		return null;
	}
}
