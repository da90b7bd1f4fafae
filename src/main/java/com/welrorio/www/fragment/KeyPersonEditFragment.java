/*
 * Form for creating or editing one key person that belongs to a client. getInstance stores the
 * client id and the person's raw JSON in the arguments, and init reads them back, binds the
 * fields, fills them from the bean, and builds a birthday date picker and a region picker. The
 * region picker is built only once the district tree in BaseApplication.areaBean exists; when it
 * is still null, loadAreaData downloads and parses it first. Save posts the form to a create or an
 * edit endpoint, depending on whether a person was supplied, then finishes the host activity with
 * result code 1.
 */
package com.welrorio.www.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.welrorio.www.bean.KeyPersonBean;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.bean.AreaBean;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.CustomRegionDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.hud.ProgressHUD;
import com.talvevio.validator.FormValidator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class KeyPersonEditFragment extends BaseFragment {

    private EditText etDesc;

    private EditText etLandline;

    private EditText etName;

    private EditText etEmail;

    private EditText etAddressArea;

    private EditText etAddressDetail;

    private EditText etBirthday;

    private EditText etPosition;

    private EditText etPhone;

    private Button btnSave;

    /**
     * Null means a new person is being created; non-null switches saving to the edit endpoint,
     * adds key_person_id, and preselects the picker values.
     */
    public KeyPersonBean keyperson;

    /**
     * Sent as client_id with every save.
     */
    private int clientId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_key_person_edit, container, false);
    }

    /**
     * init runs here rather than in onCreateView because it looks up fields through getView(),
     * which exists only after the view has been returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    /**
     * Both values are also kept in the arguments, so an instance the system recreates reads them
     * back in init.
     */
    public static KeyPersonEditFragment getInstance(int clientId, KeyPersonBean keyperson) {
        KeyPersonEditFragment instance = new KeyPersonEditFragment();
        instance.clientId = clientId;
        instance.keyperson = keyperson;
        Bundle args = new Bundle();
        args.putInt("clientId", clientId);
        args.putString("keyperson", keyperson == null ? null : keyperson.originData);
        instance.setArguments(args);
        return instance;
    }

    void init() {
        // Relies on the arguments that getInstance sets; a person is rebuilt from JSON only when
        // one was supplied.
        clientId = getArguments().getInt("clientId");
        if (getArguments().getString("keyperson") != null) {
            keyperson = KeyPersonBean.getBean(getArguments().getString("keyperson"));
        }
        etName = (EditText) getView().findViewById(R.id.etName);
        etPosition = (EditText) getView().findViewById(R.id.etPosition);
        etLandline = (EditText) getView().findViewById(R.id.etLandline);
        etEmail = (EditText) getView().findViewById(R.id.etEmail);
        etBirthday = (EditText) getView().findViewById(R.id.etBirthday);
        etAddressArea = (EditText) getView().findViewById(R.id.etAddressArea);
        etAddressDetail = (EditText) getView().findViewById(R.id.etAddressDetail);
        etPhone = (EditText) getView().findViewById(R.id.etPhone);
        etDesc = (EditText) getView().findViewById(R.id.etDesc);
        btnSave = (Button) getView().findViewById(R.id.btnSave);
        // Must follow the findViewById calls, because initData writes into the bound fields.
        initData();
        // With the tree already cached, the region dialog is built at once; otherwise it is built
        // after the download, and until then the dialog is null.
        if (BaseApplication.areaBean == null) {
            loadAreaData();
        } else {
            initDistrictData();
        }
        // Placed after the arguments are read, because the picker's start date comes from
        // keyperson.birthday.
        buildDateDialog();
        btnSave.setOnClickListener(viewClickListener);
        etBirthday.setOnClickListener(viewClickListener);
        etAddressArea.setOnClickListener(viewClickListener);

    }

    private void initData() {
        if (keyperson != null) {
            etName.setText(keyperson.name);
            // Joins the three titles with spaces; for example titles "A", "B", "C" give "A B C",
            // and a null title prints as "null".
            etAddressArea.setText(String.format("%s %s %s", keyperson.provinceTitle, keyperson.cityTitle, keyperson.districtTitle));
            etAddressDetail.setText(keyperson.addressContent);
            etBirthday.setText(keyperson.birthday);
            etEmail.setText(keyperson.email);
            etLandline.setText(keyperson.landline);
            etPhone.setText(keyperson.phone);
            etPosition.setText(keyperson.position);
            etDesc.setText(keyperson.desc);
        }
    }

    private View.OnClickListener viewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.etAddressArea:
                    // The region dialog stays null until the district tree is ready, so an early
                    // tap does nothing.
                    if (dialog != null) {
                        dialog.show();
                    }
                    break;
                case R.id.btnSave:
                    // Only the name is required; every other field is sent as typed, even when
                    // empty.
                    if (FormValidator.notEmptyValidator(getActivity(), etName)) {
                        String url = "data/createKeyPerson";
                        if (keyperson != null) {
                            url = "data/editKeyPerson";
                        }
                        // The district_id below comes from the region dialog when it exists. When
                        // editing, that dialog was preset to the person's ids, so an unchanged
                        // area keeps them. Without a dialog it falls back to the person's stored
                        // districtId, or "-1" for a new person.
                        Ajax ajax = new Ajax(getActivity(), url) {
                            @Override
                            public void onSuccess(JsonData jsonData) throws JSONException {
                                // Result code 1 tells the caller that a save succeeded.
                                KeyPersonEditFragment.this.getActivity().setResult(1);
                                KeyPersonEditFragment.this.getActivity().finish();
                                KeyPersonEditFragment.this.getActivity().overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
                            }
                        }
                                .addParam("client_id", String.valueOf(clientId))
                                .addParam("key_person_name", etName.getText().toString())
                                .addParam("key_person_position", etPosition.getText().toString())
                                .addParam("key_person_landline", etLandline.getText().toString())
                                .addParam("key_person_email", etEmail.getText().toString())
                                .addParam("key_person_phone", etPhone.getText().toString())
                                .addParam("key_person_birthday", etBirthday.getText().toString())
                                .addParam("district_id", dialog != null ? dialog.districtId
                                        : keyperson == null ? "-1" : String.valueOf(keyperson.districtId))
                                .addParam("key_person_address_content",
                                        etAddressDetail.getText().toString())
                                .addParam("key_person_desc", etDesc.getText().toString());
                        // Only edits identify the record; creates leave the id to the server.
                        if (keyperson != null) {
                            ajax.addParam("key_person_id", "" + keyperson.id);
                        }
                        ajax.post();
                    }
                    break;
                case R.id.etBirthday:
                    // Built in init, so it is already present by the time the field can be
                    // clicked.
                    dateDialog.show();
                    break;
                default:
                    break;
            }
        }
    };
    DatePickerDialog dateDialog;

    /**
     * The picker opens on the person's birthday, parsed as yyyy-MM-dd, or on today when there is
     * no person or the text does not parse.
     */
    private void buildDateDialog() {
        Calendar c = Calendar.getInstance();
        if (keyperson != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(keyperson.birthday);
                c.setTime(date);
            } catch (Exception e) {
                // missing or malformed birthday: keep today's date
            }
        }
        // Built once per fragment instance; later calls keep the first picker and its start date.
        if (dateDialog == null) {
            dateDialog =
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            // monthOfYear is zero-based, so 2020, 0, 5 becomes "2020-01-05", the
                            // same pattern the parse above expects.
                            etBirthday.setText(String.format("%02d-%02d-%02d", year,
                                    monthOfYear + 1, dayOfMonth));
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        }

    }

    void initDistrictData() {
        buildRegionDialog();
    }

    CustomRegionDialog dialog;

    /**
     * Built once. The finish listener copies the dialog's chosen region text into the area field.
     * The dialog's district id is read later, when saving.
     */
    private void buildRegionDialog() {
        if (dialog == null) {
            CustomRegionDialog.Builder builder =
                    new CustomRegionDialog.Builder(getActivity())
                            .setFinishListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    etAddressArea.setText(dialog.regionText);
                                }
                            });
            if (keyperson != null) {
                builder.initValues(String.valueOf(keyperson.provinceId),
                        String.valueOf(keyperson.cityId), String.valueOf(keyperson.districtId));
            }
            dialog = builder.create();
            // Keeps a stray tap outside the picker from closing it mid-selection.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Parses the district tree on a background thread into the shared BaseApplication.areaBean. It
     * then builds the region dialog on the main thread, so later forms reuse the cached tree
     * without another request.
     */
    private void loadAreaData() {
        new Ajax(getActivity(), "data/getDistrictTree") {
            @Override
            public void onSuccess(JsonData jsonData) throws JSONException {
                if (etName != null) {
                    final ProgressHUD progressHUD =
                            ProgressHUD.show(KeyPersonEditFragment.this.getActivity(), "", true, true, null);
                    new AsyncTask<JsonData, String, String>() {
                        @Override
                        protected String doInBackground(JsonData... params) {
                            JsonData data = params[0];
                            try {
                                // The tree comes from the response's "data" array; a JSON error is
                                // only logged.
                                BaseApplication.areaBean =
                                        AreaBean.getBean(data.addon.getJSONArray("data").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // onPostExecute runs on the main thread, where the dialog can be
                            // created; the progress indicator shown before parsing is dismissed
                            // here.
                            initDistrictData();
                            progressHUD.dismiss();
                        }
                    }.execute(jsonData);
                }
            }
        }.post();
    }
}
