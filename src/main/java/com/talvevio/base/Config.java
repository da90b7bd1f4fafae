package com.talvevio.base;

public class Config {
	// One setting, the system property portal.host, points every address below at another server
	public static final String BASE_HOST 	  		= System.getProperty("portal.host", "https://www.app-portal.example/");
	public static final String HOST 	  			= BASE_HOST + "api/";
	public static final String RESOURCE_HOST 		= BASE_HOST + "resource/relonline/";
	public static final String WEBVIEW_CSS_URL 		= BASE_HOST + "resource/relonline/style.css";
	public static final String VERSION_PATH			= BASE_HOST + "apk/version";
	public static final String APP_PATH				= BASE_HOST + "apk/jalrito.apk";
	public static final String APP_NAME             = "jalrito.apk";
}
