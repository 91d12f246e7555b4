/*
 * About screen built on BaseNavigationActivity; it shows the app version and turns five list items
 * into actions. Three items open WebAboutActivity on fixed pages with a localized title, and one
 * opens WriteLetterActivity. The review item shows the score view and sends a feedback analytics
 * event. Clicks on other views go to the base class, and unread-count events from the Otto bus
 * update the unread count.
 */
package kz.dalteto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.ui.widget.ScoreView;
import kz.dalteto.util.AppUtils;

public class AboutAppActivity extends BaseNavigationActivity implements View.OnClickListener {

    /**
     * Fixed pages opened through WebAboutActivity by the about, terms and agreement items.
     */
    private static final String ABOUT_PROJECT_URL = "https://classifieds.example/content/about-app/";
    private static final String TERMS_OF_USE_URL = "https://classifieds.example/content/rules-app/";
    private static final String AGREEMENT_URL = "https://classifieds.example/content/agreement-app/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initToolbar(R.id.layout_toolbar)
                .setTitle(R.string.activity_about_app_title);

        findViewById(R.id.item_about_the_project).setOnClickListener(this);
        findViewById(R.id.item_write_letter).setOnClickListener(this);
        findViewById(R.id.item_review_app).setOnClickListener(this);
        findViewById(R.id.item_terms_of_use).setOnClickListener(this);
        findViewById(R.id.item_agreement).setOnClickListener(this);

        // The version string comes from AppUtils and is shown unchanged.
        String appVersion = AppUtils.getVersion(this);
        TextView version = (TextView) findViewById(R.id.activity_about_version);
        version.setText(appVersion);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.item_about_the_project:
                intent = WebAboutActivity.createIntent(this, ABOUT_PROJECT_URL,
                        getString(R.string.activity_about_app_about_the_project));
                startActivity(intent);
                break;
            case R.id.item_write_letter:
                intent = WriteLetterActivity.createIntent(this);
                startActivity(intent);
                break;
            case R.id.item_review_app:
                // The score view may be missing from the layout, so it is cast and shown only when
                // found; the analytics event is sent either way.
                View view = findViewById(R.id.item_review_app_score_view);
                if (view != null) {
                    ((ScoreView) view).showFromAboutScreen();
                }
                Analytics.getInstance().sendEvent("feedback_like_it", "about");
                break;
            case R.id.item_terms_of_use:
                intent = WebAboutActivity.createIntent(this, TERMS_OF_USE_URL,
                        getString(R.string.activity_about_app_terms_of_use));
                startActivity(intent);
                break;
            case R.id.item_agreement:
                intent = WebAboutActivity.createIntent(this, AGREEMENT_URL,
                        getString(R.string.activity_about_app_agreement));
                startActivity(intent);
                break;
            default:
                // Any other id goes to the base class click handler.
                super.onClick(v);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_about_app;
    }

    @Override
    @Subscribe
    public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event) {
        if (event.isSuccess()) {
            setUnreadCount(event.getResponse().getUnread());
        }
    }

}
