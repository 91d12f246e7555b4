/*
 * Handles the install-referrer broadcast. It reads the referrer extra as a link, routes it through
 * DeepLinkUriParser and starts the resulting screen. A result that only points at MainActivity is
 * dropped and logged, while a null intent, a wrong action, missing extras or an empty referrer end
 * the call without opening anything.
 */
package kz.dalteto.deeplinking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.ui.MainActivity;

public class MarketReferrerReceiver extends BroadcastReceiver {
    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String KEY_REFERRER = "referrer";
    private static final String TAG = Logger.makeLogTag(MarketReferrerReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Logger.w(TAG, "Intent is null");
        } else if (!ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            Logger.w(TAG, "Wrong action! Expected: " + ACTION_INSTALL_REFERRER + " but was: " + intent.getAction());
        } else {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String installLink = extras.getString(KEY_REFERRER);
                if (!TextUtils.isEmpty(installLink)) {
                    Intent defferIntent = parseDefferLink(context, Uri.parse(installLink));
                    if (defferIntent != null) {
                        // A receiver's context is not an activity, so starting an activity from it
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        defferIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(defferIntent);
                    } else {
                        final IllegalArgumentException emptyReferrerException = new IllegalArgumentException("Could not parse deffer link: " + installLink);
                        Logger.e(TAG, emptyReferrerException.getLocalizedMessage(), emptyReferrerException);
                    }
                }
            }
        }
    }

    @Nullable
    private Intent parseDefferLink(Context context, @NonNull Uri defferLink) {
        DeepLinkUriParser mDeepLinkUriParser = new DeepLinkUriParser();
        Intent intent = mDeepLinkUriParser.dispatchUri(context, defferLink);
        // Every intent dispatchUri returns comes from a createIntent call on an activity, so a
        // component is read here. A MainActivity target means the link gave nothing more specific,
        // and null is returned so onReceive logs it. DeepLinkingWebActivity results are still
        // started.
        String actualClassName = intent.getComponent().getClassName();
        String mainActivityClass = MainActivity.class.getName();
        if (mainActivityClass.equals(actualClassName)) {
            intent = null;
        }
        return intent;
    }
}
