/*
 * Shared string constants: the keys under which XVariables stores device data, result codes with
 * their messages, separators, HTML page names, script names for a WebView, URL and path prefixes,
 * text encodings and download folder names. XActivity implements this interface, so its subclasses
 * can use these names unqualified.
 */
package com.elbeto.befly_c.common;

public interface XKeys {
	//DATA 관련
	public static final String KEY_MODEL = "model"; // 기종관련

	public static final String KEY_OS_VERSION = "osver";
	public static final String KEY_APP_VERSION = "appver";
	
	public static final String KEY_ZONE = "zone";

	/**
	 * Keys for a result code and its message, followed by two code values that are each paired by
	 * name with a message text.
	 */
	public static final String KEY_RES_CD = "rescd";
	public static final String KEY_RES_MSG = "resmsg";
	public static final String KEY_DATA_CODE_0000 = "0000";
	public static final String KEY_RESMSG_CODE_0000 = "정상";
	
	public static final String KEY_DATA_CODE_9999= "9999";
	public static final String KEY_RESMSG_CODE_9999= "다운로드가 중지되었습니다.";
	
	public static final String KEY_COMMA = ",";
	public static final String KEY_APOSTROPHE = "'";
	public static final String KEY_SEMICOLON = ";";
	
	public static final String KEY_T = ":t";
	public static final String KEY_U = ":u";

	public static final String KEY_A = ":a";
	public static final String KEY_N = ":n";

	//android html page name
	public static final String KEY_PAGE_EDUSYSTEM = "beflyc_EduSystem.html";
	public static final String KEY_PAGE_MEMBER = "beflyc_Member.html";
	public static final String KEY_PAGE_YOONSINTRO = "beflyc_YoonsIntro.html";
	
	public static final String KEY_PAGE_BEFLKIDS = "beflyc_BeflKids1.html";
	public static final String KEY_PAGE_EXCELLENTLIST = "beflyc_ExcellentList.html";
	public static final String KEY_PAGE_TEXTBOOKLIST = "beflyc_TextBookList.html";
	public static final String KEY_PAGE_TEXTBOOK_CAT = "beflyc_TextBook_for_CAT.html";
	public static final String KEY_PAGE_NOTICE = "beflyc_NoticeList.html";

	public static final String KEY_PAGE_HOME = "beflyc_main.html";
	public static final String KEY_PAGE_LOGIN = "beflyc_login.html";
	public static final String KEY_PAGE_SYNC = "sync.html";
	public static final String KEY_PAGE_INDEX = "index.html";
	
	//android interface script
	public static final String KEY_SCRIPT_DOWNLOADRESULT = "app_downloadResult";
	public static final String KEY_SCRIPT_ALL_DOWNLOADRESULT = "app_allDownloadResult";
	public static final String KEY_SCRIPT_VIDEO_DOWNLOAD_RESULT = "app_videoDownloadResult";
	public static final String KEY_SCRIPT_ATTACH_DOWNLOAD_RESULT = "app_attachDownloadResult";
	public static final String KEY_SCRIPT_VIDEO_DELETE_RESULT = "app_videoDeleteResult";
	public static final String KEY_SCRIPT_ATTACH_DELETE_RESULT = "app_attachDeleteResult";
	public static final String KEY_SCRIPT_MEDIAFINISH = "mediaFinish";
	
	public static final String KEY_SCRIPT_DEVICEINFORESULT = "app_deviceInfoResult";
	/**
	 * Name of the interface exposed to page scripts, listed alongside the app_ script names above.
	 */
	public static final String KEY_SCRIPT_INTERFACE_NAME = "getAndroid";
	
	/**
	 * Prefixing a URL string with javascript: makes a WebView run the rest of the string as script
	 * in the page.
	 */
	public static final String KEY_JAVASCRIPT = "javascript:";

	//웹뷰 관련
	public static final String KEY_HTTP = "http://";
	/**
	 * URL scheme prefixes for remote and local pages.
	 */
	public static final String KEY_FILE = "file://";
	public static final String KEY_PREVIEW = "Preview";
	public static final String KEY_PREVIEW_FOLDER = "contents/TextbookPreview/";
	
	//문자열 인코딩 변수
	public static final String KEY_TEXT_ENCODING_UTF8 = "utf-8";
	public static final String KEY_TEXT_ENCODING_EUCKR = "euc-kr";
	
	public static final String KEY_FILE_SIZE = "FILE_SIZE";
	
	/**
	 * This is the usual base of each app's private data directory on Android.
	 */
	public static final String KEY_ROOT_PATH = "/data/data/";
	public static final String KEY_ROOT_FOLDER = "/BeflyC/";
	public static final String KEY_APP_DOWNLOAD = "app_download";
	
	/**
	 * Folder names begin with a slash so they can be appended directly to a base directory path.
	 */
	public static final String KEY_VIDEO_DOWN_DIR = "/Yoons/video";		//동영상 교재 다운로드 임시 폴더
	public static final String KEY_ATTACH_DOWN_DIR = "/Yoons/attachment";	//첨부파일 다운로드 임시 폴더
	
	public static final String KEY_APP_OPEN_YOONS_VIDEO = "app_openYoonsVideo";
	
	public static final String KEY_YOONS_VIDEO_FILE_NAME = "NEAT_Befly.mp4";
	
	public static final String KEY_YOONSMOMURL = "YoonsMomUrl";
	
	/**
	 * Device model strings in the same form as the KEY_MODEL value stored by XAppInfo.
	 */
	public static final String KEY_TAB = "SHW-M380";
	public static final String KEY_TAB2 = "SHW-M480";
	public static final String KEY_TAB3 = "SHV-E230";

	/**
	 * OS release strings in the same form as KEY_OS_VERSION, which holds Build.VERSION.RELEASE.
	 */
	public static final String KEY_OS_31 = "3.1";
	public static final String KEY_OS_32 = "3.2";
	
	public static final String KEY_UDID = "udid";	
	
	public static final String KEY_APP_DOWNLOAD_ATTACH = "app_download_attach";	
	public static final String KEY_APP_DOWNLOAD_VIDEO = "app_download_video";
}
