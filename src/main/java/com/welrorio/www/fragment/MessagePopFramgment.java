package com.welrorio.www.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrito.www.R;
import com.welrorio.www.base.AppHelper;

/**
 * Points pop-up, held in a screen's layout as R.id.fragmentMessage and shown or hidden by
 * AppHelper.initMessagePopInfo.
 */
public class MessagePopFramgment extends Fragment {

	private TextView tvMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_message_pop, container, false);
		tvMessage = (TextView) view.findViewById(R.id.tvMessage);
		return view;
	}

	/**
	 * Shows the message with the gained and the total points coloured. The message must contain
	 * both numbers.
	 */
	public void showInfo(String message, String gain, String total) {
		AppHelper.setScoreMessageData(getActivity(), tvMessage, message, gain, total);
	}
}
