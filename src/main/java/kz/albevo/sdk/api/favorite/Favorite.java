package kz.albevo.sdk.api.favorite;

/**
 * The server's record of one favorite advert, as sent by the favorites endpoints.
 */
public class Favorite {

    private long mId;
    private String mUpdatedAt;
    private String mNote;
    private boolean mIsDeleted;

    /**
     * The advert id.
     */
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setDeleted(boolean deleted) {
        mIsDeleted = deleted;
    }
}
