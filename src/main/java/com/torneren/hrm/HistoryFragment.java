package com.torneren.hrm;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts the history list in its child fragment manager, so an opened chart is a child back-stack
 * entry this fragment can pop.
 */
public class HistoryFragment extends Fragment {

	private HistoryListFragment mHistListFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_history, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// The checks keep the list from being added twice if onActivityCreated runs again on this
		// instance, or after the child manager restored the list of an earlier instance.
		if(mHistListFragment == null && getChildFragmentManager().findFragmentById(R.id.fragment_container) == null)
		{
			mHistListFragment = new HistoryListFragment();
			getChildFragmentManager().beginTransaction().add(R.id.fragment_container, mHistListFragment).commit();
		}
		
		super.onActivityCreated(savedInstanceState);
	}
	
	
	/**
	 * Returns true when a child entry was popped. False means the back press was not consumed
	 * here.
	 */
	public boolean onBackPressed() {
		boolean fragmentPopped = false;
		FragmentManager fm = getChildFragmentManager();
	    if (fm.getBackStackEntryCount() > 0) {
	        fm.popBackStack();
	        fragmentPopped = true;
	    } 
	    return fragmentPopped;
	}
}
