/*
 * Exposes one Otto Bus for the whole process, plus the event types posted on it to report favorite
 * changes for adverts, saved searches and news. Posters and subscribers must both go through
 * getBus so that they share the same instance.
 */
package kz.albevo.sdk.util;

import com.squareup.otto.Bus;

public class TorvilioBus {

    private TorvilioBus() {
        throw new IllegalStateException(TorvilioBus.class.getSimpleName() + " class should never have an instance.");
    }

    /**
     * Created with Otto's default constructor, which requires registration and posting to happen
     * on the main thread.
     */
    private static final Bus sBus = new Bus();

    public static Bus getBus() {
        return sBus;
    }

    /**
     * Events are plain holders with public mutable fields, each keyed differently: adverts by id,
     * searches by addedDate and news by GUID.
     */
    public static class AdvertFavoriteUpdatedEvent {
        public long advertId;
        public boolean status;
        public boolean mainList;

        public AdvertFavoriteUpdatedEvent(long advertId, boolean status, boolean mainList) {
            this.advertId = advertId;
            this.status = status;
            this.mainList = mainList;
        }
    }

    public static class SearchFavoriteUpdateEvent {
        public long addedDate;
        public boolean status;

        public SearchFavoriteUpdateEvent(long addedDate, boolean status) {
            this.addedDate = addedDate;
            this.status = status;
        }
    }

    public static class NewsFavoriteUpdateEvent {
        public String newsGuid;
        public boolean status;

        public NewsFavoriteUpdateEvent(String newsGuid, boolean status) {
            this.newsGuid = newsGuid;
            this.status = status;
        }
    }

}
