package kz.dalteto.analytics;

import android.support.annotation.NonNull;

import kz.torvilio.metric.Event;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.InstallationId;
import kz.albevo.sdk.api.models.Section;
import kz.dalteto.data.MarketApiClient;

/**
 * Kpi metrics factory, see {@link Event} for more information
 */
public class KpiMetricsFactory {

    private static final String ADVERT_SCREEN_OPENED = "advert_views";
    private static final String ADVERT_PHONE_VIEWS = "advert_phone_views";

    /**
     * Throws so that even reflective instantiation fails. Use the static methods only.
     */
    private KpiMetricsFactory() {
        throw new IllegalStateException("Kpi factory shouldn't have instance");
    }

    /**
     * Call this method when advert screen was opened (on every screen opening)
     * ADVERT_ID: advert id
     * ADVERT_STORAGE: advert storage name
     * SECTION: section (name) this advert was posted in
     * CATEGORY: category (name) this advert was posted in
     *
     * @param advertisement - opened advertisement
     */
    @NonNull
    public static Event onAdvertScreenOpened(@NonNull Advertisement advertisement) {
        // Both KPI events carry the same attributes; only the event name differs.
        final Event event = new Event(ADVERT_SCREEN_OPENED);
        appendAttributes(event, advertisement);
        return event;
    }

    /**
     * Call this method on every click on phone in advert screen
     * ADVERT_ID: advert id
     * ADVERT_STORAGE: advert storage name
     * USER_ID: id of current user(installation id!)
     * SECTION: section (name) this advert was posted in
     * CATEGORY: category (name) this advert was posted in
     *
     * @param advertisement - advertisement
     */
    @NonNull
    public static Event onPhoneClicked(@NonNull Advertisement advertisement) {
        final Event event = new Event(ADVERT_PHONE_VIEWS);
        appendAttributes(event, advertisement);
        return event;
    }

    /**
     * Attributes for event
     *
     * @param event event
     * @param advertisement advertisement to send with event
     */
    private static void appendAttributes(@NonNull Event event, @NonNull Advertisement advertisement) {
        final MarketApiClient apiClient = MarketApiClient.getMarketInstance();

        // Attributes are strings, so 123L becomes "123".
        event.putAttribute(KpiParams.ADVERT_ID, advertisement.getId() + "");
        event.putAttribute(KpiParams.ADVERT_STORAGE, advertisement.getStorageId().nameLowerCased());
        // USER_ID is the installation id and does not depend on a logged-in user.
        event.putAttribute(KpiParams.USER_ID, InstallationId.getInstance().getPhoneId());

        // Section and category are both looked up from the advert's category. Either may be null,
        // in which case it is left out rather than sent empty.
        final Section section = apiClient.getRootSection(advertisement.getCategory(), false);
        if (section != null) {
            event.putAttribute(KpiParams.SECTION, section.getName());
        }
        final Category category = apiClient.getCategory(advertisement.getCategory());
        if (category != null) {
            event.putAttribute(KpiParams.CATEGORY, category.getName());
        }

        // Region is read from the advert's data map under the same "region" key and converted to a
        // string. It is omitted when absent.
        final Object regionObj = advertisement.getData().get(KpiParams.REGION);
        if (regionObj != null) {
            event.putAttribute(KpiParams.REGION, regionObj + "");
        }
    }

}
