/*
 * Stateless helpers used across screens for dialogs, input checks, identifiers, hashing,
 * timestamps, HTTP reply parsing and screen units. Each call builds its own objects, so no state
 * is kept between calls.
 */
package com.alrovia;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Patterns;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class QRGunUtils {

	public static void showSimpleAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static boolean isValidEmail(CharSequence email) {
		// A null address is rejected here instead of being passed to the matcher.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String generateIdentifier() {
		return UUID.randomUUID().toString();
	}

	public static String generateSHA256Hash(String text) throws Exception {
		// The digest is taken over the UTF-8 bytes, and each of the 32 result bytes becomes two
		// lowercase hex digits, so the string is always 64 characters; byte 0x0a becomes "0a" and
		// -1 becomes "ff".
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static String getDate() {
		// A fresh formatter per call shares no state between threads, and Locale.US keeps the
		// digits ASCII whatever the device language is.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public static String getTime() {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * The body of the response as a JSON object, or null when it is not one.
	 */
	public static JSONObject parseResponse(HttpResponse response) {
		// Any failure gives null, whether reading the body fails or the body is not a JSON object
		// (an array, empty text), so callers must check for null.
		try {
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public static int dpToPx(Context context, int dp) {
		// density scales dp to pixels: 16 dp at density 1.5 gives round(24.0) = 24 px, and 10 dp
		// at 1.25 gives round(12.5) = 13.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
