/*
 * Turns an incoming deep link's data URI into an intent for the matching screen with
 * DeepLinkUriParser, starts it, then finishes at once, so this screen stays out of the back stack.
 */
package kz.dalteto.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import kz.dalteto.R;
import kz.dalteto.deeplinking.DeepLinkUriParser;

public class DeepLinkDispatcherActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deep_link_disaptcher);

		Intent startIntent = dispatchIntent(getIntent());
		// setFlags replaces any flags the parser set, leaving only CLEAR_TOP.
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startIntent);
		finish();
	}

	@NonNull
	private Intent dispatchIntent(Intent intentToDispatch) {
		Uri uriToDispatch = intentToDispatch.getData();
		DeepLinkUriParser parser = new DeepLinkUriParser();
		return parser.dispatchUri(this, uriToDispatch);
	}
}
