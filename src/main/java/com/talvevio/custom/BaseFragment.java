/*
 * Fragment base class that adds an onDisplay hook and passes onStart straight to the framework.
 */
package com.talvevio.custom;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	public void onDisplay(){
		getActivity();
		
	}
	@Override
	public void onStart() {
		super.onStart();
	}
}
