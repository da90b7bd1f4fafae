/*
 * Describes a detail item of one of three content types (solution, product, news), plus per-type
 * lookup tables for a key prefix, a request path and the id parameter name. getBean picks the
 * type's sub-object, copies its fields, then turns the share text from HTML into plain text capped
 * in length. checkContentExsited tells whether a reply carries any of the three sub-objects at
 * all.
 */
package com.welrorio.www.bean;

import android.text.Html;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>标题: ContentBean类</p>
 */
public class ContentBean {
	
	public static final int CONTENT_TYPE_SOLUTION = 1;
	public static final int CONTENT_TYPE_PRODUCT  = 2;
	public static final int CONTENT_TYPE_NEWS     = 3;
	
	/**
	 * Keyed by the CONTENT_TYPE_* codes; all three maps are read-only after class initialization
	 * and hold the same three keys.
	 */
	public static final Map<Integer, String> CONTENT_KEY_MAP;
	static {
		Map<Integer, String> aMap = new HashMap<Integer, String>();
		aMap.put(CONTENT_TYPE_NEWS,     "news_detail_");
		aMap.put(CONTENT_TYPE_SOLUTION, "solution_detail_");
		aMap.put(CONTENT_TYPE_PRODUCT,  "product_detail_");
		CONTENT_KEY_MAP = Collections.unmodifiableMap(aMap);
	}
	
	public static final Map<Integer, String> URL_MAP;
	static {
		Map<Integer, String> aMap = new HashMap<Integer, String>();
		aMap.put(CONTENT_TYPE_NEWS,     "data/getNewsContent");
		aMap.put(CONTENT_TYPE_SOLUTION, "data/getSolutionContent");
		aMap.put(CONTENT_TYPE_PRODUCT,  "data/getProductContent");
		URL_MAP = Collections.unmodifiableMap(aMap);
	}
	
	/**
	 * Gives the request parameter name that carries the item id, matching the URL_MAP path of the
	 * same type.
	 */
	public static final Map<Integer, String> PARAM_MAP;
	static {
		Map<Integer, String> aMap = new HashMap<Integer, String>();
		aMap.put(CONTENT_TYPE_NEWS,     "news_id");
		aMap.put(CONTENT_TYPE_SOLUTION, "solution_id");
		aMap.put(CONTENT_TYPE_PRODUCT,  "product_id");
		PARAM_MAP = Collections.unmodifiableMap(aMap);
	}
	
	public String id = "-1";
	public String title = "";
	public String desc = "";
	public String content = "";
	public String shareContent = "";
	public String shareUrl = "";
	public String originData = "";
	public String image = "";
	public String url = "";
	
	/**
	 * <p>标题: 判断json数据中是否有content数据</p>
	 *
	 * @param jObj
	 * @return
	 */
	public static boolean checkContentExsited(JSONObject jObj) {
		return jObj.optJSONObject("news") != null || jObj.optJSONObject("solution") != null || jObj.optJSONObject("product") != null;
	}
	
	/**
	 * <p>标题: 获取对象</p>
	 *
	 * @param jObj
	 * @param type
	 * @return
	 */
	public static ContentBean getBean(JSONObject jObj, int type) {
		ContentBean bean = new ContentBean();
		// originData keeps the whole reply, including the wrapper, not just the type's sub-object.
		bean.originData = jObj.toString();
		try {
			switch (type) {
				// News and solution require their wrapper key: if it is absent, getJSONObject
				// throws, the catch skips share processing, and the bean keeps its defaults apart
				// from originData.
				case CONTENT_TYPE_NEWS:
					jObj = jObj.getJSONObject("news");
					bean.id = jObj.optString("news_id", "");
					bean.title = jObj.optString("news_title", "");
					bean.desc = jObj.optString("news_desc", "");
					bean.content = jObj.optString("news_content", "");
					bean.image = jObj.optString("news_image", "");
					bean.shareContent = jObj.optString("news_sharecontent", "");
					bean.url = "http://www.portal.example/news_detail/" + bean.id;
					break;
				case CONTENT_TYPE_PRODUCT:
					// Product accepts either a wrapped reply or the product object itself, so a
					// bare product object is read directly.
					if (jObj.has("product")) {
						jObj = jObj.getJSONObject("product");
					}
					bean.id = jObj.optString("product_id", "0");
					bean.title = jObj.optString("product_title", "");
					bean.desc = jObj.optString("product_desc", "");
					bean.content = jObj.optString("product_content", "");
					bean.shareContent = jObj.optString("product_sharecontent", "");
					bean.image = jObj.optString("product_image", "");
					// The product url is the fixed site root rather than a per-item page; news and
					// solution append the id instead.
					bean.url = "http://www.portal.example/";
					break;
				case CONTENT_TYPE_SOLUTION:
					jObj = jObj.getJSONObject("solution");
					bean.id = jObj.optString("solution_id", "0");
					bean.title = jObj.optString("solution_title", "");
					bean.desc = jObj.optString("solution_desc", "");
					bean.content = jObj.optString("solution_content", "");
					bean.shareContent = jObj.optString("solution_sharecontent", "");
					bean.image = jObj.optString("solution_image", "");
					bean.url = "http://www.portal.example/solution_detail/" + bean.id;
					break;

				// An unknown type leaves every content field at its default but still reads
				// share_url from the top-level object.
				default:
					break;
			}
			// The share text is the *_sharecontent read above, stripped of HTML.
			bean.shareContent = Html.fromHtml(bean.shareContent).toString();
			// jObj was reassigned above, so share_url comes from the type's sub-object, or from
			// the whole reply for an unwrapped product or an unknown type.
			bean.shareUrl = jObj.optString("share_url", "");
			// Share text is capped at 140 chars: 200 chars of share text keep the first 140.
			if (bean.shareContent.length() > 140) {
				bean.shareContent = bean.shareContent.substring(0, 140);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bean;
	}	
}
