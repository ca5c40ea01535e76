/*
 * Sends form-encoded POSTs to the panel API and maps each JSON reply onto a message class. login
 * and getAsistentes differ only in path and form fields, and both go through post. post builds a
 * new client on every call with a 15 s connect timeout and a 30 s socket timeout, and runs the
 * request on the calling thread. The qrgun.backend system property can redirect the request to
 * another server.
 */
package com.alrovia.qrgun.webservices;

import com.alrovia.QRGunConstants;
import com.alrovia.qrgun.messages.AsistentesResponse;
import com.alrovia.qrgun.messages.LoginRequest;
import com.alrovia.qrgun.messages.LoginResponse;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls to the panel's API. They block, so callers run them off the UI thread.
 */
public class ServiceProxy {

    private static final String API_URL = "https://panel.scanner-app.example/api/v1/";

    /**
     * No status check is made here; callers read the status from the returned response.
     */
    public static LoginResponse login(LoginRequest request) throws IOException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", request.getUsername()));
        params.add(new BasicNameValuePair("password", request.getPassword()));
        return (LoginResponse) post("login.json", params, LoginResponse.class);
    }

    public static AsistentesResponse getAsistentes(String idGroup) throws IOException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_groups_id", idGroup));
        return (AsistentesResponse) post("registrations.json", params, AsistentesResponse.class);
    }

    /**
     * Network errors and bad JSON both surface as IOException, since Jackson's parse errors extend
     * it. The HTTP status code is never checked, so an error page fails in parsing rather than by
     * its status.
     */
    private static Object post(String path, List<NameValuePair> params, Class<?> type) throws IOException {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, QRGunConstants.timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParams, QRGunConstants.timeoutSocket);

        // The full URL is assembled before backend() rewrites its scheme and host, so the API path
        // survives the override.
        HttpPost httpPost = new HttpPost(QRGunConstants.backend(API_URL + path));
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        // Each call's new DefaultHttpClient shares no connections with other requests and applies
        // the timeouts set in httpParams.
        HttpResponse response = new DefaultHttpClient(httpParams).execute(httpPost);
        return JsonBuilder.fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), type);
    }
}
