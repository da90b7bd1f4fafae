/*
 * Parses a cart JSON reply into totals, cart-level messages and two lists of Goods lines, one for
 * normal items and one for gifts, then offers counts and joined warning text over them. getBean
 * reads the "cart" object for totals and messages, and reads the top-level "normal" and "gift"
 * arrays, passing each item to Goods.getBean. Parsing stops at the first missing or mistyped key,
 * so fields and lists filled before that point are kept and the rest stay at their defaults.
 */
package com.welrorio.www.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartBean {

	public int flgPlaceorder = 0;
	public String scoreTotal = "0";
	public int quantityTotal = 0;
	public ArrayList<String> listMessages = new ArrayList<String>(); 
	public ArrayList<Goods> listNormals = new ArrayList<Goods>();
	public ArrayList<Goods> listGifts = new ArrayList<Goods>();
	
	
	/**
	 * Order matters: if reading "cart" fails, listNormals and listGifts stay empty even when those
	 * arrays exist, because they are read later in the same try block.
	 */
	public static CartBean getBean(JSONObject jObj) {
		int i = 0;
		CartBean bean = new CartBean();
		try {
			JSONObject cart = jObj.getJSONObject("cart");
			bean.flgPlaceorder = cart.optInt("flg_placeorder", 0);
			bean.scoreTotal = cart.optString("score_total", "0");
			bean.quantityTotal = cart.optInt("quantity_total", 0);
			JSONArray jArrMessage = cart.getJSONArray("message");
			for (i = 0; i < jArrMessage.length(); i++) {
				bean.listMessages.add(jArrMessage.getString(i));
			}
			
			JSONArray jArrNormal = jObj.getJSONArray("normal");
			for (i = 0; i < jArrNormal.length(); i++) {
				bean.listNormals.add(Goods.getBean(jArrNormal.getJSONObject(i)));
			}
			
			JSONArray jArrGift = jObj.getJSONArray("gift");
			for (i = 0; i < jArrGift.length(); i++) {
				bean.listGifts.add(Goods.getBean(jArrGift.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * Returns the quantity the cart would hold after adding one more of the given id: an id with
	 * quantity 3 in listNormals gives 4, and an id not found gives 1. Only normal lines are
	 * searched, and the first match wins.
	 */
	public static int getCartGoodsCount(CartBean cart, String id) {
		int ret = 1;
		for (Goods goods : cart.listNormals) {
			if (goods.id.equals(id)) {
				ret = goods.quantity + 1;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Sums quantity over both normal and gift lines, e.g. normals of 2 and 1 plus a gift of 1 give
	 * 4; empty lists give 0.
	 */
	public int getCartAllGoodsCount() {
		int count = 0;
		for (Goods goods : listNormals) {
			count += goods.quantity;
		}
		for (Goods goods : listGifts) {
			count += goods.quantity;
		}
		return count;
	}

	public String getWarning() {
		String ret = "";
		for (String msg : listMessages) {
			// Each message gets a trailing period and messages after the first are separated by
			// newlines, so ["a","b"] becomes "a.\nb."; with no messages the result is an empty
			// string.
			ret += ret.length() > 0 ? ("\n" + msg + ".") : (msg + ".");
		}
		return ret;
	}
	
	public static class Goods {
		public String id = "-1";
		public String name = "";
		public String score = "0";
		public ArrayList<String> listMessages = new ArrayList<String>();
		public int quantity = 0;
		public String thumb = "";
		public String scoreTotal = "0";
		
		/**
		 * Reads every field with the throwing getters, so the first absent key leaves that field
		 * and all later ones at their defaults.
		 */
		public static Goods getBean(JSONObject jObj) {
			int i = 0;
			Goods goods = new Goods();
			try {
				goods.id = jObj.getString("goods_id");
				goods.name = jObj.getString("goods_name");
				goods.score = jObj.getString("goods_score");
				goods.quantity = jObj.getInt("quantity");
				goods.thumb = jObj.getString("goods_image_thumb");
				goods.scoreTotal = jObj.getString("score_total");
				JSONArray jArrMessage = jObj.getJSONArray("message");
				for (i = 0; i < jArrMessage.length(); i++) {
					goods.listMessages.add(jArrMessage.getString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return goods;
		}
		
		/**
		 * Joins this line's own messages the same way CartBean.getWarning joins cart messages.
		 */
		public String getWarning() {
			String ret = "";
			for (String msg : listMessages) {
				ret += ret.length() > 0 ? ("\n" + msg + ".") : (msg + ".");
			}
			return ret;
		}
	}
}
