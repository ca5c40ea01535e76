package com.alrovia.qrgun;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

import com.alrovia.qrgun.models.Content;

/**
 * Shows the web page of the Content passed in the "content" extra, under its title.
 */
public class paginaweb extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must put a Content under "content"; without it the next line throws.
		Content content = (Content) getIntent().getSerializableExtra("content");
		getSupportActionBar().setTitle(content.getTitle());

		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(content.getUrl());
	}
}
