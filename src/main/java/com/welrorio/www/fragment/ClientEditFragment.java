/*
 * Form for creating a client or editing an existing one: name, description and business text,
 * client type, industry and a province/city pair. getInstance puts the client's JSON in the
 * arguments, or null for a new client. init parses it back, binds the views, fills the form and
 * attaches the save handler. The province and city spinners come from the tree cached in
 * BaseApplication.areaBean. If that cache is missing, the tree is fetched from
 * data/getDistrictTree, parsed on a background thread, and the spinners are filled afterwards.
 * Saving validates the name and posts the form to data/createClient or data/editClient, depending
 * on whether a client exists.
 */
package com.welrorio.www.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.ui.RegisterActivity;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.bean.AreaBean;
import com.talvevio.custom.BaseFragment;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.hud.ProgressHUD;
import com.talvevio.utils.ArrayUtils;
import com.talvevio.validator.FormValidator;

import java.util.ArrayList;

import org.json.JSONException;

public class ClientEditFragment extends BaseFragment {
    /**
     * Null means the form creates a new client. Non-null selects edit mode, which decides the
     * endpoint, the extra client_id and the preselected values.
     */
    public ClientBean client;

    private EditText etName;
    private EditText etDesc;
    private EditText etBusiness;
    private Spinner spType;
    private Spinner spProvince;
    private Spinner spCity;
    private Spinner spIndustry;

    /**
     * Hidden for dealers; its visibility at save time decides whether an industry id or "0" is
     * sent.
     */
    private View layoutIndustry;

    /** The province whose cities the city spinner holds */
    private int provinceIndex = 0;

    private Button btnSave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_client_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    public static ClientEditFragment getInstance(ClientBean client) {
        ClientEditFragment instance = new ClientEditFragment();
        instance.client = client;
        Bundle args = new Bundle();
        // A null string marks a new client, and init then leaves client null.
        args.putString("client", client == null ? null : client.originData);
        instance.setArguments(args);
        return instance;
    }

    void init() {
        if (getArguments().getString("client") != null) {
            // Reparsing restores the client when the system recreates the fragment without going
            // through getInstance.
            client = ClientBean.getBean(getArguments().getString("client"));
        }
        // 绑定控件
        etName = (EditText) getView().findViewById(R.id.etName);
        etDesc = (EditText) getView().findViewById(R.id.etDesc);
        etBusiness = (EditText) getView().findViewById(R.id.etBusiness);
        spType = (Spinner) getView().findViewById(R.id.spType);
        spProvince = (Spinner) getView().findViewById(R.id.spProvince);
        spCity = (Spinner) getView().findViewById(R.id.spCity);
        spIndustry = (Spinner) getView().findViewById(R.id.spIndustry);
        layoutIndustry = getView().findViewById(R.id.layoutIndustry);
        btnSave = (Button) getView().findViewById(R.id.btnSave);

        // initData needs every view bound above, and the save listener is attached only after the
        // form is filled.
        initData();

        btnSave.setOnClickListener(viewClickListener);
    }
    
    private void initData() {
        if (client != null) {
            etName.setText(client.name);
            etDesc.setText(client.desc);
            etBusiness.setText(client.business);
        }

        // 初始化行业和地区数据
        initIndustryAndCity();

        ArrayList<String> listIndustry = new ArrayList<String>();
        // Column 1 of each industry row is the label and column 0 is the id sent on save, so a
        // spinner position is also the row index.
        for (String[] row : RegisterActivity.arrIndustryValue) {
            listIndustry.add(row[1]);
        }
        initSpinner(spIndustry, listIndustry);
        // Selected industry
        if (client != null) {
            // getIndexOfValue turns the stored industry id into a row index, using the same table
            // the spinner was filled from.
            spIndustry.setSelection(ArrayUtils.getIndexOfValue(String.valueOf(client.industryCategoryId),
                    RegisterActivity.arrIndustryValue));
        }

        // Selected client type
        ArrayList<String> listType = new ArrayList<String>();
        for (int[] row : ClientBean.ARR_CLIENT_TYPE) {
            // Column 1 holds a string resource id, resolved here; column 0 is the type code that
            // is sent and compared with CLIENT_TYPE_DEALER.
            listType.add(getString(row[1]));
        }
        initSpinner(spType, listType);
        if (client != null) {
            spType.setSelection(ArrayUtils.getIndexOfValue(client.type, ClientBean.ARR_CLIENT_TYPE));
        }

        // 选择类型
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int type = ClientBean.ARR_CLIENT_TYPE[spType.getSelectedItemPosition()][0];
                // Example: choosing the dealer row hides the industry section, so the save sends
                // industry_category_id "0"; any other type shows it.
                layoutIndustry.setVisibility(type == ClientBean.CLIENT_TYPE_DEALER ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    private void initIndustryAndCity() {
        if (BaseApplication.areaBean == null) {
            // Until the asynchronous load finishes, the province and city spinners have no
            // adapters.
            loadAreaData();
        } else {
            initDistrictData();
        }
    }

    /**
     * 填充数据源列表
     * 
     * @param sp
     * @param listData
     */
    private void initSpinner(Spinner sp, ArrayList<String> listData) {
        // A new adapter is built on every call, so refilling spCity for a new province replaces
        // all of its items.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        int len = listData.size();
        for (int i = 0; i < len; i++) {
            adapter.add(listData.get(i));
        }
        sp.setAdapter(adapter);
    }

    /**
     * 初始化地区数据源
     */
    private void initDistrictData() {
        // Zero ids mean no saved location. Unless a district id equals them, the first province
        // and city stay selected.
        int pId = 0, cId = 0;
        if (client != null) {
            pId = client.provinceId;
            cId = client.cityId;
        }

        // 省份数据初始化
        AreaBean area = BaseApplication.areaBean;
        ArrayList<String> listProvince = new ArrayList<String>();
        int index = 0;
        int len = area.listDistrict.size();
        for (int i = 0; i < len; i++) {
            AreaBean.DistrictBean district = area.listDistrict.get(i);
            // District ids are strings compared numerically with the client's ints; if several
            // matched, the last match would win.
            if (Integer.valueOf(district.id) == pId) {
                index = i;
            }
            listProvince.add(district.title);
        }
        initSpinner(spProvince, listProvince);

        // 设置已选省份
        spProvince.setSelection(index);
        // Recording the preselected province makes the listener ignore its first callback, instead
        // of rebuilding the city list and losing the client's city.
        provinceIndex = index;

        // 默认初始化
        AreaBean.DistrictBean province = area.listDistrict.get(index);
        // Cities are taken from the preselected province only, and the city index search restarts
        // from 0.
        index = 0;
        ArrayList<String> listCity = new ArrayList<String>();
        len = province.children.size();
        for (int i = 0; i < len; i++) {
            AreaBean.DistrictBean child = province.children.get(i);
            if (Integer.valueOf(child.id) == cId) {
                index = i;
            }
            listCity.add(child.title);
        }
        initSpinner(spCity, listCity);

        spCity.setSelection(index);

        // 当省份改变时，城市数据也要跟着改变
        spProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The first call reports the initial selection, whose cities are already shown
                // with the client's city selected.
                if (position == provinceIndex) {
                    return;
                }
                // Example: moving from province 0 to province 2 rebuilds spCity from province 2's
                // children, and no city is preselected then.
                provinceIndex = position;
                // 填充子类型数据
                AreaBean area = BaseApplication.areaBean;
                AreaBean.DistrictBean province = area.listDistrict.get(position);
                ArrayList<String> listCity = new ArrayList<String>();
                int len = province.children.size();
                for (int i = 0; i < len; i++) {
                    AreaBean.DistrictBean child = province.children.get(i);
                    listCity.add(child.title);
                }
                initSpinner(spCity, listCity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * 加载地区数据
     */
    private void loadAreaData() {
        // The result is handled in onSuccess. Nothing here waits for it, so initData returns
        // before the tree exists.
        new Ajax(getActivity(), "data/getDistrictTree") {
            @Override
            public void onSuccess(JsonData jsonData) throws JSONException {
                // The work is skipped when etName is null, that is, when the form's views were
                // never bound.
                if (etName != null) {
                    final ProgressHUD progressHUD = ProgressHUD.show(getActivity(), "", true, true, null);
                    new AsyncTask<JsonData, String, String>() {
                        @Override
                        protected String doInBackground(JsonData... params) {
                            JsonData data = params[0];
                            try {
                                // Parsing writes the shared static cache, so later forms skip the
                                // request. On a JSONException the cache keeps its old value, and
                                // onPostExecute then fills nothing.
                                BaseApplication.areaBean = AreaBean.getBean(data.addon.getJSONArray("data").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // onPostExecute runs on the UI thread, so the spinners can be filled
                            // here, once the tree was parsed, before the progress dialog is closed.
                            if (BaseApplication.areaBean != null) {
                                initDistrictData();
                            }

                            // The progress dialog is dismissed whether or not the tree was parsed.
                            progressHUD.dismiss();
                        }
                    }.execute(jsonData);
                }
            }

        }.post();
    }

    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSave:
                    // An empty name stops the save before any request is made.
                    if (!FormValidator.notEmptyValidator(getActivity(), etName)) {
                        return;
                    }

                    // 配置行业
                    String industyId = "0";
                    // Industry rows are indexed by spinner position, matching the order in which
                    // initData added them.
                    if (layoutIndustry.getVisibility() == View.VISIBLE) {
                        industyId = RegisterActivity.arrIndustryValue[spIndustry.getSelectedItemPosition()][0];
                    }

                    // 提取市和区的ID
                    // While the tree is not cached yet a client keeps its stored city; otherwise cityId
                    // stays "0" when the selected province or city index is outside the tree. Only
                    // the city id is sent, not the province.
                    String cityId = BaseApplication.areaBean == null && client != null ? String.valueOf(client.cityId) : "0";
                    if (BaseApplication.areaBean != null && BaseApplication.areaBean.listDistrict.size() > spProvince.getSelectedItemPosition()) {
                        ArrayList<AreaBean.DistrictBean> citys = BaseApplication.areaBean.listDistrict.get(
                                spProvince.getSelectedItemPosition()).children;
                        // Example: province position 2 and city position 4 send the id of the
                        // fifth child of the third district, if that child exists.
                        if (citys.size() > spCity.getSelectedItemPosition()) {
                            cityId = citys.get(spCity.getSelectedItemPosition()).id;
                        }
                    }

                    // The endpoint follows edit mode: with no client the request creates one, and
                    // with an existing client it edits it.
                    Ajax ajax = new Ajax(getActivity(), client == null ? "data/createClient" : "data/editClient") {

                        @Override
                        public void onSuccess(JsonData jsonData) throws JSONException {
                            Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();

                            // Only a newly created client closes the screen; after an edit the
                            // form stays open.
                            if (client == null) {
                                getActivity().finish();
                                getActivity().overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
                            }
                        }
                    };

                    if (client != null) {
                        // Sent only when editing, to say which client is updated.
                        ajax.addParam("client_id", String.valueOf(client.id));
                    }

                    // client_type sends the type code from column 0 of the selected row, not the
                    // spinner position.
                    ajax.addParam("client_name", etName.getText().toString())
                            .addParam("client_type", String.valueOf(ClientBean.ARR_CLIENT_TYPE[spType.getSelectedItemPosition()][0]))
                            .addParam("industry_category_id", industyId)
                            .addParam("city_id", cityId)
                            .addParam("client_desc", etDesc.getText().toString())
                            .addParam("client_business", etBusiness.getText().toString())
                            .post();
                    break;
                default:
                    break;
            }
        }
    };
}
