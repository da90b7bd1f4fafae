/*
 * Holds app-wide constants used by the other classes: storage paths under one base directory,
 * preference keys, request codes for screens started for a result, paging parameter names and
 * display strings.
 */
package com.welrorio.www.base;

import java.io.File;

public class Constant {
	
	/**
	 * A relative path. FileUtils resolves it under the app's storage, and the other paths and the
	 * default share image are built from it.
	 */
	public static final String BASE_DIR = "cnrelonlinewww";
	
	/**
	 * Unlike FIELD_DIR, this path ends with a separator, so a file name can be added directly.
	 */
	public static final String TOPIC_DIR = BASE_DIR + File.separator + "topic" + File.separator;
	
	public static final String FIELD_DIR = BASE_DIR + File.separator + "field";
	
	public static final String AREA_FILE_NAME = BASE_DIR + File.separator + "area.json";
	
	/**
	 * Also used as the SharedPreferences file name in BaseActions.doLogin, so changing it loses
	 * the saved login data.
	 */
	public static final String TAG = "welrorio";
	
	/**
	 * Keys in that preferences file. PREF_SAVE_USER holds the customer bean as a JSON string.
	 */
	public static final String PREF_REMEMBER_PSD = "remember_psd";
	public static final String PREF_AUTO_LOGIN = "auto_login";
	public static final String PREF_USER_NAME = "user_name";
	public static final String PREF_USER_PASSWORD = "user_psd";
	public static final String PREF_SAVE_USER = "save_user";
	
	public static final String MAX_UNREAD_MESSAGE_ID = "max_unread_message_id";
	
	/**
	 * Codes passed to startActivityForResult. onActivityResult tells screens apart by these
	 * values, so a new code should take an unused number.
	 */
	public static final int REQUEST_CODE_FOR_LOGIN = 500;
	public static final int REQUEST_CODE_FOR_REGISTER = 501;
	public static final int REQUEST_CODE_FOR_CHANGE_PASSWORD = 502;
	public static final int REQUEST_CODE_FOR_EDIT_INFO = 503;
	public static final int REQUEST_CODE_FOR_SHOPPING_CART = 504;
	public static final int REQUEST_CODE_FOR_PRODUCT_DETAIL = 505;
	public static final int REQUEST_CODE_FOR_ORDER_CONFIRM = 506;
	public static final int REQUEST_CODE_FOR_HOME = 507;
	public static final int REQUEST_CODE_FOR_ADDRESS_LIST = 508;
	public static final int REQUEST_CODE_FOR_ADDRESS_NEW = 509;
	public static final int REQUEST_CODE_FOR_EDIT_ACCOUNT = 510;
	public static final int REQUEST_CODE_FOR_TOPIC_REPLY_EDIT = 511;
	public static final int REQUEST_CODE_FOR_TOPIC_REPLY_REVIEW = 514;
	public static final int REQUEST_CODE_FOR_CAMERA_CUP = 515;
	public static final int REQUEST_CODE_FOR_CAMERA_CATERING = 516;
	public static final int REQUEST_CODE_FOR_SCORE_FILTER = 517;
	public static final int REQUEST_CODE_FOR_VIEW_TASTING = 518;
	public static final int REQUEST_CODE_FOR_MESSAGE_DETAIL = 519;
	public static final int REQUEST_CODE_FOR_ORDER_SUCCESS = 520;
	public static final int REQUEST_CODE_FOR_WINE_NOTE_SUC = 521;
	public static final int REQUEST_CODE_FOR_DATA_HISTORY = 522;
	public static final int REQUEST_CODE_FOR_TRAIN_DETAIL = 523;
	public static final int REQUEST_CODE_FOR_ORDER_LIST = 524;
	public static final int REQUEST_CODE_FOR_PRODUCT_LIST = 524;
	public static final int REQUEST_CODE_FOR_EXAM_HISTORY = 525;
	public static final int REQUEST_CODE_FOR_SHOPPINGCART = 526;
	public static final int REQUEST_CODE_FOR_MESSAGE_LIST = 527;
	public static final int REQUEST_CODE_FOR_TRAIN = 528;
	public static final int REQUEST_CODE_FOR_EXAM = 529;
	public static final int REQUEST_CODE_FOR_SURVEY = 530;
	public static final int REQUEST_CODE_FOR_FORGET_PASSWORD = 531;
	public static final int REQUEST_CODE_FOR_ORDER_DETAIL = 532;
	public static final int REQUEST_CODE_FOR_ADD_CLIENT = 532;
	public static final int REQUEST_CODE_FOR_EDIT_CLIENT = 533;
	public static final int REQUEST_CODE_FOR_EDIT_KEYPERSON = 534;
	
	public static final int REQUEST_CODE_FOR_CAMERA = 550;
	
	public static final String PARAM_START = "start";
	public static final String PARAM_LIMIT = "limit";
	
	public static final int MESSAGE_SECOND = 120;
	
	/**
	 * getOptionPrefix picks a letter by order modulo this string's length of 26.
	 */
	public static final String OPTION_INDEX = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	public static final int LIMIT = 20;
	
	public static final String BROADCAST_MESSAGE = "com.welrorio.www.message";
	
	/** 默认图片名称 **/
	public static final String DEFAULT_SHARE_IAMGE_NAME = "icon.png";
	
	/**
	 * Currency sign placed before prices.
	 */
	public static final String MONEY_UNIT = "¥";
	

	
}
