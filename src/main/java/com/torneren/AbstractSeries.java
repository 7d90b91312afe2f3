package com.torneren;

import java.util.Observable;

/**
 * This abstract class defines a data series of x/y values with labels.
 * 
 */
public abstract class AbstractSeries extends Observable {
	/**
	 * Each series supplies its own y range; the array layout is decided by the implementation.
	 */
	public abstract float[] getYRange();

	public abstract float getX(int index);

	public abstract float getY(int index);

	/**
	 * Index arguments of getX, getY and getLabel are expected to stay below this count.
	 */
	public abstract int size();

	public abstract String getLabel(int index);

	public abstract String formatYLabel(float v);

}
