package com.torneren.hrm;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts a ReportFragment in this fragment's child fragment manager.
 */
public class WeightFragment extends Fragment  {

	private ReportFragment mReportFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_fat_burning, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The checks keep a second ReportFragment from being added if onActivityCreated runs again
		// on this instance, or after the child manager restored the one of an earlier instance.
		if (mReportFragment == null && getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			mReportFragment = new ReportFragment();
			getChildFragmentManager().beginTransaction().add(R.id.fragment_container, mReportFragment)
					.commit();
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Returns true when a child back-stack entry was popped. False means the caller should handle
	 * Back itself.
	 */
	public boolean onBackPressed() {
		final FragmentManager fm = getChildFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
		   fm.popBackStack();
		   return true;
		}
		return false;
	}
}
