/*
 * Holds app-wide constants: the debug flag taken from the build settings, the web service base
 * addresses, the shared-preference keys for the logged-in user, and the names of the cache and
 * download folders.
 */
package cn.norvofen.gira;

import android.os.Environment;

import java.io.File;

public class GirandroidConfig {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	// Config
	public static final String BASE_TEAM_TALK_URL = "http://www.app-server.example/GiraCommunity/GroupAction!groupManagement.action?gid=";
	public static final String WEBSERVICE_URL = "http://www.app-server.example/GiraWebServ/WS/";
	public static final String WEB_IMAGE_BTPC_URL = "http://www.app-server.example/GiraImage/bitmapcache/";

	// SP Key值
	public static final String SP_KEY_LOGIN_USER_ID = "login_user_id";
	public static final String SP_KEY_LOGIN_USER_NAME = "login_user_name";

	// Path
	public static final String BITMAP_CACHE_DIRECTORY = "bitmapcache";
	public static final String DOWNLOAD_MEDIA_DIRECTORY = "media";
	public static final String DOWNLOAD_WEB_MEDIA_DIRECTORY = "webmedia";

	/**
	 * This value is read once from the external storage root when the class initializes, so it
	 * stays fixed for the rest of the process.
	 */
	public static final String DOWNLOAD_ROOT_DIRECTORY = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "GiraDownload";

	public GirandroidConfig() {
	}
}
