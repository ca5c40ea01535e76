/*
 * Sends user registration and user-info updates to the backend as form-encoded HTTP POSTs, each on
 * its own background thread. Results reach the listener set for that operation through a Handler
 * created in the constructor. Callbacks therefore run on the thread that built the manager, and
 * that thread needs a Looper. A null parsed response or any exception is reported as a failure.
 * Each operation keeps one thread, and a new call is ignored while the previous one for the same
 * operation is still running.
 */
package com.alrovia.qrgun.managers;

import android.os.Handler;
import android.util.Log;

import com.alrovia.QRGunConstants;
import com.alrovia.QRGunUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class ConnectionManager
{
	public interface OnRegisterUserListener
	{
		public void onSuccessRegisterUser(JSONObject response);
		public void onFailRegisterUser();
	}

	public interface OnUpdateUserInfo
	{
		public void onSuccessUpdateUserInfo(JSONObject response);
		public void onFailUpdateUserInfo();
	}

	private OnRegisterUserListener listenerRegisterUser;
	private OnUpdateUserInfo listenerUpdateUserInfo;
	/**
	 * Start out as unstarted threads, so the first isAlive check is false and the first call goes
	 * ahead.
	 */
	private Thread threadRegisterUser, threadUpdateUserInfo;
	/**
	 * Bound to the Looper of the thread that constructs the manager; every listener callback is
	 * posted here.
	 */
	private Handler handlerUI;

	public ConnectionManager()
	{
		threadRegisterUser = new Thread();
		threadUpdateUserInfo = new Thread();
		handlerUI = new Handler();
	}

	public void setOnRegisterUserListener(OnRegisterUserListener listener)
	{
		this.listenerRegisterUser = listener;
	}

	public void setOnUpdateUserInfoListener(OnUpdateUserInfo listener)
	{
		this.listenerUpdateUserInfo = listener;
	}

	/**
	 * Returns at once; the outcome arrives through OnRegisterUserListener. A second call made
	 * while the first request is still in flight is dropped without any callback.
	 */
	public void registerUser(String requestID, String user, String password, String email, String phone)
	{
		if (!threadRegisterUser.isAlive())
		{
			// Copied into final locals so the anonymous Runnable can capture them.
			final String requestIDaux = requestID;
			final String userAux = user;
			final String passAux = password;
			final String remitenteAux = email;
			final String phoneAux = phone;
			threadRegisterUser = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						//Parámetros de la conexión HTTP
						HttpParams httpParams = new BasicHttpParams();
						// Connection and read timeouts come from QRGunConstants. A timeout
						// surfaces as an exception and so ends in the failure callback.
						HttpConnectionParams.setConnectionTimeout(httpParams, QRGunConstants.timeoutConnection);
						HttpConnectionParams.setSoTimeout(httpParams, QRGunConstants.timeoutSocket);

						//Establecer conexión
						//Llamada al script php
						HttpClient httpClient = new DefaultHttpClient(httpParams);
						HttpPost httpPost = new HttpPost(QRGunConstants.backend("https://apps.qrservice.example/controlaccesoqr/qrgun-backend/qrgun-api/api.php"));

						//Asignamos parámetros que pasaremos al fichero php
						List<NameValuePair> nameValuePairs = new ArrayList<>();
						nameValuePairs.add(new BasicNameValuePair("cmd", "registerUser"));
						nameValuePairs.add(new BasicNameValuePair("requestID", requestIDaux));
						nameValuePairs.add(new BasicNameValuePair("username", userAux));
						// The password goes through generateSHA256Hash before it is added to the
						// form.
						nameValuePairs.add(new BasicNameValuePair("pass", QRGunUtils.generateSHA256Hash(passAux)));
						nameValuePairs.add(new BasicNameValuePair("mail", remitenteAux));

						nameValuePairs.add(new BasicNameValuePair("phone", phoneAux));
						// time and date are taken on the device at the moment of sending.
						nameValuePairs.add(new BasicNameValuePair("time", QRGunUtils.getTime()));
						nameValuePairs.add(new BasicNameValuePair("date", QRGunUtils.getDate()));
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						// A null result from parseResponse counts as failure. Any non-null object
						// goes to the success callback without further checks.
						final JSONObject jsonObject = QRGunUtils.parseResponse(httpClient.execute(httpPost));
						if (jsonObject == null)
						{
							handlerUI.post(new Runnable()
							{
								public void run()
								{
								// The listener is read when the callback runs, so it may be set or
								// replaced after the request has started.
								if (listenerRegisterUser != null) listenerRegisterUser.onFailRegisterUser();
								}
							});
						}
						else
						{
							handlerUI.post(new Runnable()
							{
								public void run()
								{
									if (listenerRegisterUser != null) listenerRegisterUser.onSuccessRegisterUser(jsonObject);
								}
							});
						}
					}
					catch (Exception e)
					{
						Log.e("QRGun (ConnectionManager)", "threadRegisterUser", e);
						handlerUI.post(new Runnable()
						{
							public void run()
							{
								if (listenerRegisterUser != null) listenerRegisterUser.onFailRegisterUser();
							}
						});
					}
				}
			});
			threadRegisterUser.setName("threadRegisterUser");
			threadRegisterUser.start();
		}
	}

	/**
	 * Same flow as registerUser, but with cmd updateUserInfo and no password field; results go to
	 * OnUpdateUserInfo.
	 */
	public void updateUserInfo(String requestID, String user, String email, String phone)
	{
		if (!threadUpdateUserInfo.isAlive())
		{
			final String _requestID = requestID;
			final String _user = user;
			final String _email = email;
			final String _phone = phone;
			threadUpdateUserInfo = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						//Parámetros de la conexión HTTP
						HttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, QRGunConstants.timeoutConnection);
						HttpConnectionParams.setSoTimeout(httpParams, QRGunConstants.timeoutSocket);

						//Establecer conexión
						//Llamada al script php
						HttpClient httpClient = new DefaultHttpClient(httpParams);
						HttpPost httpPost = new HttpPost(QRGunConstants.backend("https://apps.qrservice.example/controlaccesoqr/qrgun-backend/qrgun-api/api.php"));

						//Asignamos parámetros que pasaremos al fichero php
						List<NameValuePair> nameValuePairs = new ArrayList<>();
						nameValuePairs.add(new BasicNameValuePair("cmd", "updateUserInfo"));
						nameValuePairs.add(new BasicNameValuePair("requestID", _requestID));
						nameValuePairs.add(new BasicNameValuePair("username", _user));
						nameValuePairs.add(new BasicNameValuePair("mail", _email));

						nameValuePairs.add(new BasicNameValuePair("phone", _phone));
						nameValuePairs.add(new BasicNameValuePair("time", QRGunUtils.getTime()));
						nameValuePairs.add(new BasicNameValuePair("date", QRGunUtils.getDate()));
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						final JSONObject jsonObject = QRGunUtils.parseResponse(httpClient.execute(httpPost));
						if (jsonObject == null)
						{
							handlerUI.post(new Runnable()
							{
								public void run()
								{
									if (listenerUpdateUserInfo != null) listenerUpdateUserInfo.onFailUpdateUserInfo();
								}
							});
						}
						else
						{
							handlerUI.post(new Runnable()
							{
								public void run()
								{
									if (listenerUpdateUserInfo != null) listenerUpdateUserInfo.onSuccessUpdateUserInfo(jsonObject);
								}
							});
						}
					}
					catch (Exception e)
					{
						// Any failure, including network errors and timeouts, ends in
						// onFailUpdateUserInfo on the handler's thread.
						Log.e("QRGun (ConnectionManager)", "threadUpdateUserInfo", e);
						handlerUI.post(new Runnable()
						{
							public void run()
							{
								if (listenerUpdateUserInfo != null) listenerUpdateUserInfo.onFailUpdateUserInfo();
							}
						});
					}
				}
			});
			threadUpdateUserInfo.setName("threadUpdateUserInfo");
			threadUpdateUserInfo.start();
		}
	}
}
