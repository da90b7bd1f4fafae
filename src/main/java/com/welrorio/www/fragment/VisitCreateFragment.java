/*
 * Collects a new client visit: the client arrives as JSON in the arguments, and the user picks a
 * date, a time, a visit type, whether there is business, and a key person before Save posts them
 * to "data/createClientVisit". The key person comes back from KeyPersonListActivity through
 * onActivityResult into keypersonId, which Save requires to be non-zero. The business radio
 * buttons set the Save label and, after a successful post, decide whether the activity finishes or
 * VisitProjectListActivity opens with the new visit id.
 */
package com.welrorio.www.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.bean.ClientVisitBean;
import com.welrorio.www.ui.KeyPersonListActivity;
import com.welrorio.www.ui.VisitProjectListActivity;
import com.jalrito.www.R;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.CustomRegionDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.ArrayUtils;
import com.talvevio.validator.FormValidator;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class VisitCreateFragment extends BaseFragment {
	private EditText etVisitClientName;
	private EditText etVisitClientType;
	private EditText etVisitDate;
	private EditText etVisitTime;
	private RadioGroup rgBusiness;
	private RadioButton rbHasBusiness;
	private RadioButton rbNoBusiness;
	private Spinner spType;
	private Button btnSave;
	private TextView tvKeyperson;
	
	DatePickerDialog dateDialog;
	TimePickerDialog timeDialog;
	CustomRegionDialog dialog;
	
	/**
	 * 0 means no key person chosen yet; only onActivityResult changes it.
	 */
	private int keypersonId = 0;
	
	public ClientBean client;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_visit_create, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		init();
	}
	
	/**
	 * Only client.originData goes into the arguments; init rebuilds the bean from that string and
	 * replaces the field set here.
	 */
	public static VisitCreateFragment getInstance(ClientBean client) {
		VisitCreateFragment instance = new VisitCreateFragment();
		instance.client = client;
		Bundle args = new Bundle();
		args.putString("client", client.originData);
		instance.setArguments(args);
		return instance;
	}
	
	void init() {
		client = ClientBean.getBean(getArguments().getString("client"));
		etVisitClientName = (EditText) getView().findViewById(R.id.etVisitClientName);
		etVisitClientType = (EditText) getView().findViewById(R.id.etVisitClientType);
		etVisitDate = (EditText) getView().findViewById(R.id.etVisitDate);
		etVisitTime = (EditText) getView().findViewById(R.id.etVisitTime);
		rgBusiness = (RadioGroup) getView().findViewById(R.id.rgBusiness);
		rbHasBusiness = (RadioButton) getView().findViewById(R.id.rbHasBusiness);
		rbNoBusiness = (RadioButton) getView().findViewById(R.id.rbNoBusiness);
		spType = (Spinner) getView().findViewById(R.id.spType);
		tvKeyperson = (TextView) getView().findViewById(R.id.tvKeyperson);
		btnSave = (Button) getView().findViewById(R.id.btnSave);
		
		// 构造日期选择对话框
		buildDateDialog();
		// 构造时间选择对话框
		buildTimeDialog();
		
		btnSave.setOnClickListener(viewClickListener);
		etVisitDate.setOnClickListener(viewClickListener);
		etVisitTime.setOnClickListener(viewClickListener);
		rbHasBusiness.setOnClickListener(viewClickListener);
		rbNoBusiness.setOnClickListener(viewClickListener);
		
		ArrayList<String> listType = new ArrayList<String>();
		// Each ARR_VISIT_TYPE row holds the server id at index 0 and a string resource at index 1;
		// labels are added in row order, so spinner position i is row i, and Save sends
		// ARR_VISIT_TYPE[i][0].
		for (int[] row : ClientVisitBean.ARR_VISIT_TYPE) {
			listType.add(getString(row[1]));
		}
		
		initSpinner(spType, listType);
		
		etVisitClientName.setText(client.name);
		// id2name looks client.type up in ARR_CLIENT_TYPE; only a positive result is used as a
		// string resource, otherwise the field stays empty.
		int type = ArrayUtils.id2name(client.type, ClientBean.ARR_CLIENT_TYPE);
		if (type > 0) {
			etVisitClientType.setText(getString(type));
		}
		
		tvKeyperson.setOnClickListener(viewClickListener);
	}
	
	/**
	 * 初始化单选下拉框
	 * @param spinner
	 * @param listData
	 */
	private void initSpinner(Spinner spinner, ArrayList<String> listData) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		int len = listData.size();
		for (int i = 0; i < len; i++) {
				adapter.add(listData.get(i));
			}

		spinner.setAdapter(adapter);
	}
	
	private void buildDateDialog() {
		Calendar calendar = Calendar.getInstance();
		
		// The date dialog is built only when none exists, so it keeps the date current at its
		// first build; the time dialog below is rebuilt on every call.
		if (dateDialog == null) {
			dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// DatePicker months start at 0, so 1 is added: month 0 and day 5 give "01-05"
					// after the year.
					etVisitDate.setText(String.format("%02d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
				}
				
			}, 
			calendar.get(Calendar.YEAR), 
			calendar.get(Calendar.MONTH), 
			calendar.get(Calendar.DAY_OF_MONTH));
		}
	}
	
	private void buildTimeDialog() {
		Calendar time = Calendar.getInstance();
		timeDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Seconds are fixed at 00 and the last constructor argument selects 24-hour mode:
				// hour 9, minute 5 gives "09:05:00".
				etVisitTime.setText(String.format("%02d:%02d:00", hourOfDay, minute));
			}
		},
		time.get(Calendar.HOUR_OF_DAY),
		time.get(Calendar.MINUTE),
		true);
	}
	
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.etVisitDate:
				dateDialog.show();
				break;
			case R.id.etVisitTime:
				timeDialog.show();
				break;
			case R.id.rbHasBusiness:
				// Only the label changes; what follows a save is decided from the checked button
				// when the response arrives.
				btnSave.setText(R.string.next);
				break;
			case R.id.rbNoBusiness:
				btnSave.setText(R.string.save);
				break;
			case R.id.tvKeyperson:
				Intent i = new Intent(getActivity(), KeyPersonListActivity.class);
				i.putExtra("data", client.originData);
				// Started on the fragment, so request 101 comes back to this fragment's
				// onActivityResult.
				startActivityForResult(i, 101);
				
				getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.btnSave:
				// Checks run in order and stop at the first failure: date, time, business choice,
				// then key person.
				if (FormValidator.notEmptyValidator(getActivity(), etVisitDate) 
						&& FormValidator.notEmptyValidator(getActivity(), etVisitTime)) {
					// RadioGroup reports -1 when no button is checked.
					if (rgBusiness.getCheckedRadioButtonId() == -1) {
						Toast.makeText(getActivity(), R.string.error_visit_choose_business, Toast.LENGTH_SHORT).show();
						break;
					}
					
					if (keypersonId == 0) {
						Toast.makeText(getActivity(), R.string.error_no_keyperson, Toast.LENGTH_SHORT).show();
						break;
					}
					
					// The visit time is the date text, a space, then the time text;
					// business_status is "1" for the has-business button and "0" otherwise.
					new Ajax(getActivity(), "data/createClientVisit") {
						
						@Override
						public void onSuccess(JsonData jsonData) throws JSONException {
							// Any checked state other than rbHasBusiness closes the screen.
							if (rgBusiness.getCheckedRadioButtonId() != R.id.rbHasBusiness) {
								getActivity().finish();
								getActivity().overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
							} else {
								// 进入下一步
								Intent i = new Intent(getActivity(), VisitProjectListActivity.class);
								// The new visit id comes from the response addon, falling back to
								// 0 when the key is absent.
								i.putExtra("visit_id", jsonData.addon.optInt("client_visit_id", 0));
								i.putExtra("keyperson_id", keypersonId);
								i.putExtra("client_id", client.id);
								
								// Started on the activity with request 100, so that result goes to
								// the activity, not to this fragment.
								getActivity().startActivityForResult(i, 100);
								getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
							}
						}
						
					}.addParam("client_id", String.valueOf(client.id))
					 .addParam("key_person_id", "" + keypersonId)
					 .addParam("client_visit_type", "" + ClientVisitBean.ARR_VISIT_TYPE[spType.getSelectedItemPosition()][0])
					 .addParam("client_visit_time", String.format("%s %s", etVisitDate.getText().toString(), etVisitTime.getText().toString()))
					 .addParam("business_status", (rgBusiness.getCheckedRadioButtonId() == R.id.rbHasBusiness) ? "1" : "0")
					 .post();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 1 for request 101 is handled; keypersonId takes the returned id even
		// when it is 0, but the label changes only for a positive id.
		if (requestCode == 101 && resultCode == 1) {
			keypersonId = data.getIntExtra("id", 0);
			
			if (keypersonId > 0) {
				tvKeyperson.setText(data.getStringExtra("name"));
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
