/*
 * Turns one order JSON object, or its text form, into public fields, parses each element of its
 * nested goods array into a Goods, and maps the numeric status to a localized label. Reads use
 * getString/getInt, which throw on a missing or mistyped key. The single catch then stops parsing,
 * so fields read before the failure keep their parsed values and the rest keep their initial
 * defaults. The String overload parses the text and delegates to the JSONObject overload.
 */
package com.welrorio.www.bean;

import android.content.Context;

import com.jalrito.www.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderBean {
    public String id = "-1";
    public String customerId = "-1";
    public String provinceTitle = "";
    public String cityTitle = "";
    public String districtTitle = "";
    public String addressName = "";
    public String addressPhone = "";
    public String addressZipcode = "";
    public String addressContent = "";
    public String score = "0";
    public int quantity = 0;
    public int status = 0;
    public String timeCreate = "";
    public ArrayList<Goods> listGoods = new ArrayList<Goods>();
    /**
     * Holds the whole input as serialized JSON text. It is set before the try, so it is filled
     * even when parsing stops partway.
     */
    public String originData;

    public static OrderBean getBean(JSONObject jObj) {
        OrderBean bean = new OrderBean();
        bean.originData = jObj.toString();
        // Keys are read in this order, and the first one that fails aborts the rest. For example,
        // if "order_status" is absent, status stays 0 and goods_list is never read, so getStatus
        // reports the cancelled label and listGoods stays empty.
        try {
            bean.id = jObj.getString("order_id");
            bean.customerId = jObj.getString("customer_id");
            bean.provinceTitle = jObj.getString("order_province_title");
            bean.cityTitle = jObj.getString("order_city_title");
            bean.districtTitle = jObj.getString("order_district_title");
            bean.addressName = jObj.getString("order_address_name");
            bean.addressPhone = jObj.getString("order_address_phone");
            bean.addressZipcode = jObj.getString("order_address_zipcode");
            bean.addressContent = jObj.getString("order_address_content");
            bean.score = jObj.getString("order_score");
            bean.quantity = jObj.getInt("order_quantity");
            bean.status = jObj.getInt("order_status");
            bean.timeCreate = jObj.getString("order_time_create");
            JSONArray jArrGoods = jObj.getJSONArray("goods_list");
            // Goods are appended in array order. If an element is not an object, getJSONObject
            // throws and ends the loop, keeping the goods already added.
            for(int i = 0, len = jArrGoods.length(); i < len; i++) {
                bean.listGoods.add(Goods.getBean(jArrGoods.getJSONObject(i)));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }

    /**
     * When the text is not valid JSON, jObj stays an empty object, so the result has originData
     * "{}" and every field at its default.
     */
    public static OrderBean getBean(String strObj) {
        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(strObj);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        return OrderBean.getBean(jObj);
    }

    public String getStatus(Context context) {
        String status = "";
        // Codes 0 to 3 map to string resources. Any other value falls to default and yields an
        // empty string.
        switch (this.status) {
            default:
                break;
            case 0:
                status = context.getString(R.string.order_status_cancel);
                break;
            case 1:
                status = context.getString(R.string.order_status_in_process);
                break;
            case 2:
                status = context.getString(R.string.order_status_in_delivery);
                break;
            case 3:
                status = context.getString(R.string.order_status_finish);
                break;
        }
        return status;
    }

    /**
     * One line of an order, filled only by getBean. Like the outer bean it has no required-field
     * check: a failed read leaves that field and all later ones at their defaults.
     */
    public static class Goods {
        public String id = "-1";
        public String orderGoodsId = "-1";
        public String name = "";
        public int type = 1;
        public int quantity = 0;
        public String image = "";
        public String score = "0";

        public static Goods getBean(JSONObject jObj) {
            Goods goods = new Goods();
            try {
                // Keys are read in a different order from the field declarations. A missing
                // "order_goods_score" therefore also leaves quantity, type and image unset.
                goods.id = jObj.getString("goods_id");
                goods.orderGoodsId = jObj.getString("order_goods_id");
                goods.name = jObj.getString("order_goods_name");
                goods.score = jObj.getString("order_goods_score");
                goods.quantity = jObj.getInt("order_goods_quantity");
                goods.type = jObj.getInt("order_goods_type");
                goods.image = jObj.getString("order_goods_image");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            return goods;
        }
    }
}
