package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.garmetra.smartplugin.R;

/**
 * The add-plug help page: help_install_url in a WebView. The top bar is hidden on this page, so
 * its own help_button leads back.
 */
public class AddPlugPageHelp extends LinearLayout {

	public AddPlugPageHelp(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.add_plug_page_help, this, true);
		final View _progress = findViewById(R.id.webview_progressbar);
		WebView _web = (WebView) findViewById(R.id.help_webview);
		_web.setWebViewClient(new WebViewClient());
		_web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				_progress.setVisibility(newProgress < 100 ? VISIBLE : GONE);
			}
		});
		_web.loadUrl(context.getString(R.string.help_install_url));
		findViewById(R.id.help_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if (_controll != null) {
					_controll.goBackView();
				}
			}
		});
	}
}
