/*
 * Builds one social network button for Facebook, Google Plus or VK, chosen by an integer XML
 * attribute, and hands it to a caller-supplied SocialConfiguration. The constructor maps the
 * attribute to a network, inflates the shared button layout, sets that network's icon and text,
 * and adds the button as the only child. setSocialConfiguration then routes the button to the
 * setter for the same network.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import kz.dalteto.R;
import kz.dalteto.model.SocialNetwork;

public class SocialButton extends FrameLayout {

    private static final int DEFAULT_TYPE = 0;

    /**
     * Fixed in the constructor; decides which button field is filled and which SocialConfiguration
     * setter receives it.
     */
    private SocialNetwork mSocialNetwork;

    /**
     * Only the field matching mSocialNetwork is assigned; the other two stay null.
     */
    private Button mVkView, mFacebookView, mGoogleView;

    public SocialButton(Context context) {
        this(context, null);
    }

    public SocialButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SocialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SocialButton);
        // Index 0 of the styleable holds the type, which must be 1, 2 or 3; the default 0 makes
        // getSocialNetwork throw, so the view cannot be constructed without the attribute.
        int socialType = typedArray.getInt(0, DEFAULT_TYPE);
        typedArray.recycle();

        mSocialNetwork = getSocialNetwork(socialType);

        switch (mSocialNetwork) {
            case VK:
                mVkView = (Button) LayoutInflater.from(context).inflate(R.layout.layout_social_button, null, false);
                mVkView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vk_24dp, 0, 0, 0);
                mVkView.setText(R.string.vk);
                addView(mVkView);
                break;

            case Facebook:
                mFacebookView = (Button) LayoutInflater.from(context).inflate(R.layout.layout_social_button, null, false);
                mFacebookView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook_24dp, 0, 0, 0);
                mFacebookView.setText(R.string.facebook);
                addView(mFacebookView);
                break;

            case GooglePlus:
                mGoogleView = (Button) LayoutInflater.from(context).inflate(R.layout.layout_social_button, null, false);
                mGoogleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_google_plus_24dp, 0, 0, 0);
                mGoogleView.setText(R.string.google);
                addView(mGoogleView);
                break;

            default:
                break;
        }

    }

    /**
     * Passes the inflated button to one setter only, e.g. a type of 3 gives VK and calls setVK
     * with mVkView; the other two setters are not called.
     */
    public void setSocialConfiguration(SocialConfiguration configurator) {
        switch (mSocialNetwork) {
            case VK:
                configurator.setVK(mVkView);
                break;

            case Facebook:
                configurator.setFacebook(mFacebookView);
                break;

            case GooglePlus:
                configurator.setGoogle(mGoogleView);
                break;

            default:
                break;
        }
    }

    /**
     * Maps 1 to Facebook, 2 to GooglePlus and 3 to VK; any other value throws
     * IllegalArgumentException with the value in its message.
     */
    private SocialNetwork getSocialNetwork(int socialType) {
        SocialNetwork socialNetwork;

        switch (socialType) {
            case 1:
                socialNetwork = SocialNetwork.Facebook;
                break;
            case 2:
                socialNetwork = SocialNetwork.GooglePlus;
                break;
            case 3:
                socialNetwork = SocialNetwork.VK;
                break;
            default:
                throw new IllegalArgumentException("Social type " + socialType + " is undefined");
        }

        return socialNetwork;
    }

    /**
     * Receives the one button a SocialButton holds, so the caller can attach its own handling per
     * network.
     */
    public interface SocialConfiguration {
        void setFacebook(Button button);

        void setGoogle(Button button);

        void setVK(Button button);
    }
}
