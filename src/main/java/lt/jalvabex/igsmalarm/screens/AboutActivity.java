/*
 * Shows an about screen with two HTML-formatted contact labels, the app version and an action bar
 * whose home button closes it. onCreate sets the layout first, so the later findViewById calls can
 * resolve their views. Three View-taking handlers, the signature a layout onClick attribute needs,
 * do the contact actions: one opens an email chooser, one dials through CallUtils and one opens
 * the web address in a viewer.
 */
package lt.jalvabex.igsmalarm.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.utils.AndroidUtils;
import lt.jalvabex.igsmalarm.utils.CallUtils;
import lt.jalvabex.igsmalarm.utils.L;

public class AboutActivity extends GsmAlarmActivity {

    private static final String TAG = AboutActivity.class.getSimpleName();
    private static final String SUPPORT_PHONE_NUMBER = "+10000000000";
    private static final String SUPPORT_JALVABEX_LT = "sales@vendor.example";
    private static final String HTTP_WWW_JALVABEX_LT = "http://www.vendor.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initActionBar();
        loadLabelsWithColors();
        showApplicationVersionName();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true so the home case reports the item as handled; any other item takes the
        // superclass's answer.
        boolean itemSelected = true;
        switch (item.getItemId()) {
            // The home button is active because initActionBar enables display-home-as-up, and
            // finishing drops this screen from the back stack.
            case android.R.id.home:
                finish();
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return itemSelected;
    }

    private void loadLabelsWithColors() {
        TextView emailText = (TextView) findViewById(R.id.aboutEmailTextView);
        // Html.fromHtml turns markup in the string resource into styled spans, which a plain
        // setText would show as literal tags.
        emailText.setText(Html.fromHtml(getString(R.string.about_write_via_email)));

        TextView callText = (TextView) findViewById(R.id.aboutCallTextView);
        callText.setText(Html.fromHtml(getString(R.string.about_call_via_phone)));
    }

    private void showApplicationVersionName() {
        TextView versionText = (TextView) findViewById(R.id.aboutVersionTextView);
        versionText.setText(AndroidUtils.getAppVersionName(this));
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(getString(R.string.menu_about));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /* Buttons listeners */
    public void onClickEmail(View view) {
        L.d(TAG, "onClickEmail()");

        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type makes the chooser offer email-capable apps; EXTRA_EMAIL must be
        // a String array, even for one address.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_JALVABEX_LT});
        email.putExtra(Intent.EXTRA_SUBJECT, "iGsmAlarm");
        // Blank lines before the separator leave room to type above it, and the line below it
        // records which build sent the mail.
        email.putExtra(Intent.EXTRA_TEXT, "\n\n\n ------------------------------ \n iGsmAlarm version: " + AndroidUtils.getAppVersionName(this));
        try {
            // the user can choose the email client
            startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            // TODO: localize
            Toast.makeText(AboutActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickCall(View view) {
        L.d(TAG, "onClickCall()");
        CallUtils.call(this, SUPPORT_PHONE_NUMBER);
    }

    public void onClickWeb(View view) {
        L.d(TAG, "onClickWeb()");
        // ACTION_VIEW on an http URI lets the system pick an app to show the page.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(HTTP_WWW_JALVABEX_LT));
        startActivity(myIntent);
    }
}
