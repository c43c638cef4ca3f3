/*
 * Shows a help page from the app's assets in a WebView, chosen by the locale stored in app
 * settings, and closes when the action bar's up button is pressed.
 */
package lt.jalvabex.igsmalarm.screens;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.utils.L;

public class HelpActivity extends GsmAlarmActivity {

	private static final String TAG = HelpActivity.class.getSimpleName();
	private static final String FILE_HELP_HTML = "file:///android_asset/help_%s.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		initActionBar();

		String HELP_FILE_PATH = String.format(FILE_HELP_HTML, SettingsActivity.getLocaleFromAppSettings(this).toString().toLowerCase(Locale.getDefault()));
		WebView webView = (WebView) findViewById(R.id.helpWebview);
		webView.loadUrl(HELP_FILE_PATH);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Up closes this screen instead of navigating to a parent screen.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void initActionBar() {
		getSupportActionBar().setTitle(getString(R.string.menu_help));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
