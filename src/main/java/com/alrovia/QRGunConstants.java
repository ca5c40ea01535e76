package com.alrovia;

public class QRGunConstants {

	/**
	 * Milliseconds, as Apache HttpConnectionParams take them: 15 s to connect, 30 s waiting for
	 * data.
	 */
	public static final int timeoutConnection = 15000;
	public static final int timeoutSocket = 30000;

	/**
	 * The backend addresses, unless the system property "qrgun.backend" (for example
	 * http://127.0.0.1:8080) names another server: then it takes the place of the scheme and host.
	 */
	public static String backend(String url) {
		String server = System.getProperty("qrgun.backend");
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}
}
