package com.talvevio.base;

public class Config {
	public static final String BASE_HOST 	  		= "http://www.app-portal.example/";
	public static final String HOST 	  			= BASE_HOST + "api/";
	public static final String RESOURCE_HOST 		= BASE_HOST + "resource/relonline/";
	public static final String WEBVIEW_CSS_URL 		= "http://www.app-portal.example/resource/relonline/style.css";
	public static final String VERSION_PATH			= "http://www.app-portal.example/apk/version";
	public static final String APP_PATH				= "http://www.app-portal.example/apk/jalrito.apk";
	public static final String APP_NAME             = "jalrito.apk";
}
