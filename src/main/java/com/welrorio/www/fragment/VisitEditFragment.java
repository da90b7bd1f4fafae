/*
 * Shows a saved client visit read-only: getInstance stores the client and visit JSON in the
 * arguments, and init rebuilds both beans and copies their fields into the text boxes, turning
 * type ids into string resources.
 */
package com.welrorio.www.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.bean.ClientVisitBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseFragment;
import com.talvevio.utils.ArrayUtils;

public class VisitEditFragment extends BaseFragment {
	private EditText etVisitClientName;
	private EditText etVisitClientType;
	private EditText etVisitTime;
	private EditText etBusiness;
	private EditText etType;
	private EditText etKeypersonName;
	
	public ClientVisitBean visit;
	public ClientBean client;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_visit_edit, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		init();
	}
	
	/**
	 * The beans are reduced to their originData strings in the arguments; the fields set here are
	 * replaced when init reads them back.
	 */
	public static VisitEditFragment getInstance(ClientBean client, ClientVisitBean visit) {
		VisitEditFragment instance = new VisitEditFragment();
		instance.client = client;
		instance.visit = visit;
		Bundle args = new Bundle();
		args.putString("client", client.originData);
		args.putString("visit", visit.originData);
		instance.setArguments(args);
		return instance;
	}
	
	/**
	 * client and visit are read back from the arguments getInstance set; every field is only
	 * filled for display here.
	 */
	void init() {
		client = ClientBean.getBean(getArguments().getString("client"));
		visit = ClientVisitBean.getBean(getArguments().getString("visit"));
		etVisitClientName = (EditText) getView().findViewById(R.id.etVisitClientName);
		etVisitClientType = (EditText) getView().findViewById(R.id.etVisitClientType);
		etVisitTime = (EditText) getView().findViewById(R.id.etVisitTime);
		etBusiness = (EditText) getView().findViewById(R.id.etBusiness);
		etType = (EditText) getView().findViewById(R.id.etType);
		etKeypersonName = (EditText) getView().findViewById(R.id.etKeypersonName);
		
		etVisitClientName.setText(client.name);
		etKeypersonName.setText(visit.keypersonName);
		// A positive id2name result is a string resource id; anything else leaves the box empty.
		// The same variable is reused below for the visit type.
		int type = ArrayUtils.id2name(client.type, ClientBean.ARR_CLIENT_TYPE);
		if (type > 0) {
			etVisitClientType.setText(getString(type));
		}
		etVisitTime.setText(visit.time);
		
		// Any businessStatus above 0 shows "有"; 0 or less shows "无".
		etBusiness.setText(visit.businessStatus > 0 ? "有" : "无");
		type = ArrayUtils.id2name(visit.type, ClientVisitBean.ARR_VISIT_TYPE);
		if (type > 0) {
			etType.setText(getString(type));
		}
	}
}
