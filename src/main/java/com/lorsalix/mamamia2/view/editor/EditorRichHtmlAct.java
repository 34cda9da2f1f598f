/*
 * Shows a read-only preview of HTML taken from the intent extras "html", "baseUrl" and an optional
 * "title", rendered in a WebView. The WebView's timers follow the activity's pause and resume, and
 * it is destroyed with the activity.
 */
package com.lorsalix.mamamia2.view.editor;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper.ThrottledViewClickListener;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.view.BaseActivity;

public class EditorRichHtmlAct extends BaseActivity
{
	public EditorRichHtmlAct()
	{
		super(EditorRichHtmlAct.class.getName());
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor_rich_html_act);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setupToolbar(toolbar);

		toolbar.setNavigationIcon(ThemeUtils.getThemedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
		toolbar.setNavigationOnClickListener(new ThrottledViewClickListener() {
			@Override
			public void onThrottledClick( View v )
			{
				Analytics.getInstance().trackEvent("UI.Click.EditorRichHtmlAct.Back");
				// Goes through onBackPressed rather than finish, so the arrow behaves like the
				// system back key.
				onBackPressed();
			}
		});

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.editor_title_richPreview);

		String publish_title = getIntent().getStringExtra("title");
		TextView postTitle = (TextView)findViewById(R.id.postTitle);
		if( publish_title != null ) {
			postTitle.setText(publish_title);
		} else {
			postTitle.setVisibility(View.GONE);
		}

		WebView webView = (WebView)findViewById(R.id.web_view);
		webView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.cr_background));
		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled(true);
		// The WebView uses cached resources only and makes no network loads.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		// Plugins are turned on only on versions before JELLY_BEAN_MR2.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}

		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v )
			{
				// Returning true consumes every long press, so the WebView's own long-press
				// handling never starts.
				return true;
			}
		});

		String baseUrl = getIntent().getStringExtra("baseUrl");
		String html = getIntent().getStringExtra("html");
		webView.loadDataWithBaseURL("file://" + baseUrl, html, null, null, null);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		WebView webView = (WebView)findViewById(R.id.web_view);
		// pauseTimers and resumeTimers act on every WebView in the process, not only this one.
		webView.pauseTimers();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		WebView webView = (WebView)findViewById(R.id.web_view);
		webView.resumeTimers();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		WebView webView = (WebView)findViewById(R.id.web_view);
		// The view is hidden before it is destroyed.
		webView.setVisibility(View.GONE);
		webView.destroy();
	}

}
