package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

/**
 * Chat thread summary. Equality uses only the id and the update time, so a newer copy of the same
 * thread is a different value.
 */
public class Conversation implements Parcelable, Serializable {
    /**
     * Marks an absent id. isAdvert, isUnread and isOtherUnread compare against the same -1.
     */
    public static final long UNDEFINED = -1;
    private static final String TAG = Logger.makeLogTag("Conversation");

    //Общие параметры
    public static final String ID                              = "id";
    public static final String SUBJECT                         = "subject";
    public static final String ADVERT_ID                       = "advert_id";
    public static final String OTHER                           = "other";
    public static final String UPDATED_AT                      = "updated_at";
    public static final String CREATED_AT                      = "created_at";
    public static final String FIRST_UNREAD_MESSAGE_ID         = "first_unread_message_id";
    public static final String FIRST_UNREAD_MESSAGE_ID_OTHER   = "first_unread_message_id_other";
    //Данные для сообщения
    public static final String LAST_MESSAGE                    = "last_message";
    public static final String LAST_MESSAGE_TYPE               = "type";
    public static final String LAST_MESSAGE_ID                 = "id";
    public static final String LAST_MESSAGE_TEXT               = "text";
    public static final String LAST_MESSAGE_IS_OTHER           = "is_other";

    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel pc) {
            return new Conversation(pc);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    /**
     * Уникальный идентификатор диалога
     */
    private long mId;

    /**
     * Заголовок для чата
     */
    @NonNull
    private String mSubject;

    /**
     * id объявления, по которому начат диалог (-1 если нет)
     */
    private long mAdvertId;

    /**
     * информация об участнике чата
     */
    @NonNull
    private ChatMember mOther;

    /**
     * id последнего сообщения
     */
    private long mLastMessageId;

    /**
     * id первого сообщения, которое не прочитал наш пользователь (-1 если нет)
     */
    private long mFirstUnreadMessageId;

    /**
     * id первого сообщения, которое не прочитал другой пользователь
     */
    private long mFirstUnreadOtherMessageId;

    /**
     * флаг последнего сообщения (от собеседника если true)
     */
    private boolean mIsLastMessageOther;

    /**
     * тип последнего сообщения
     */
    private String mLastMessageType;

    /**
     * текст последнего сообщения
     */
    @Nullable
    private String mLastMessageText;

    /**
     * дата обновления диалога
     */
    @NonNull
    private String mUpdatedAt;

    /**
     * отформатированная дата обновления диалога, ключ - формат
     */
    private Map<String, String> mUpdatedAtFormatted;

    /**
     * дата создания диалога
     */
    @NonNull
    private String mCreatedAt;

    @Nullable
    private Offer mOffer;

    /**
     * Разобранная дата обновления, парсится только один раз
     */
    private Date mUpdatedAtDate;

    /**
     * Four values are required. Every id defaults to UNDEFINED, the type to Message.MESSAGE, the
     * text to null and the other-sender flag to false.
     */
    public static class Builder {
        private long mId;
        @NonNull
        private String mSubject;
        private long mAdvertId;
        @NonNull
        private ChatMember mOther;
        private long mLastMessageId;
        private long mFirstUnreadMessageId;
        private long mFirstUnreadOtherMessageId;
        private boolean mIsLastMessageOther;
        private String mLastMessageType;
        @Nullable
        private String mLastMessageText;
        @NonNull
        private String mUpdatedAt;
        @NonNull
        private String mCreatedAt;
        @Nullable
        private Offer mOffer;

        public Builder(@NonNull String subject, @NonNull ChatMember other, @NonNull String updatedAt, @NonNull String createdAt) {
            mSubject = subject;
            mOther = other;
            mUpdatedAt = updatedAt;
            mCreatedAt = createdAt;

            //defaults
            mId                         = UNDEFINED;
            mAdvertId                   = UNDEFINED;
            mLastMessageType            = Message.MESSAGE;
            mLastMessageId              = UNDEFINED;
            mFirstUnreadMessageId       = UNDEFINED;
            mFirstUnreadOtherMessageId  = UNDEFINED;
        }

        public Builder setId(long id) {
            mId = id;
            return this;
        }

        public Builder setAdvertId(long advertId) {
            mAdvertId = advertId;
            return this;
        }

        public Builder setLastMessageId(long lastMessageId) {
            mLastMessageId = lastMessageId;
            return this;
        }

        public Builder setLastMessageText(@Nullable String lastMessageText) {
            mLastMessageText = lastMessageText;
            return this;
        }

        public Builder setLastMessageOther(boolean lastMessageOther) {
            mIsLastMessageOther = lastMessageOther;
            return this;
        }

        public Builder setFirstUnreadMessageId(long firstUnreadMessageId) {
            mFirstUnreadMessageId = firstUnreadMessageId;
            return this;
        }

        public Builder setFirstUnreadOtherMessageId(long firstUnreadOtherMessageId) {
            mFirstUnreadOtherMessageId = firstUnreadOtherMessageId;
            return this;
        }

        public Builder setLastMessageType(String lastMessageType) {
            mLastMessageType = lastMessageType;
            return this;
        }

        public Builder setOffer(@Nullable Offer offer) {
            mOffer = offer;
            return this;
        }

        public Conversation build() {
            return new Conversation(
                mId,
                mSubject,
                mAdvertId,
                mOther,
                mLastMessageId,
                mLastMessageText,
                mIsLastMessageOther,
                mLastMessageType,
                mFirstUnreadMessageId,
                mFirstUnreadOtherMessageId,
                mUpdatedAt,
                mCreatedAt,
                mOffer
            );
        }
    }


    /**
     * Private; instances come from the Builder or a Parcel. The formatted-date cache starts empty,
     * and the parsed date is filled lazily.
     */
    private Conversation(long id, @NonNull String subject, long advertId, @NonNull ChatMember other,
                         long lastMessageId, @Nullable String lastMessageText, boolean lastMessageIsOther,
                         String messageType,long firstUnreadMessageId, long firstUnreadOtherMessageId,
                         @NonNull String updatedAt, @NonNull String createdAt, @Nullable Offer offer) {
        //Общие параметры
        mId                         = id;
        mSubject                    = subject;
        mAdvertId                   = advertId;
        mOther                      = other;
        mLastMessageId              = lastMessageId;
        mLastMessageText            = lastMessageText;
        mIsLastMessageOther         = lastMessageIsOther;
        mLastMessageType            = messageType;
        mFirstUnreadMessageId       = firstUnreadMessageId;
        mFirstUnreadOtherMessageId  = firstUnreadOtherMessageId;
        mUpdatedAt                  = updatedAt;
        mCreatedAt                  = createdAt;
        mUpdatedAtFormatted         = new HashMap<>();
        mOffer                      = offer;
    }

    /**
     * Must read in exactly the order writeToParcel writes: the two dates come before the unread
     * ids, unlike the builder's argument order. The formatted cache and the parsed date are not
     * parceled and are rebuilt on demand.
     */
    public Conversation(Parcel pc) {
        //Общие параметры
        mId                         = pc.readLong();
        mSubject                    = pc.readString();
        mAdvertId                   = pc.readLong();
        // Uses this class's loader so the nested ChatMember class can be found.
        mOther                      = pc.readParcelable(getClass().getClassLoader());
        mLastMessageId              = pc.readLong();
        mLastMessageText            = pc.readString();
        mIsLastMessageOther         = pc.readByte() == 1;
        mLastMessageType            = pc.readString();
        mUpdatedAt                  = pc.readString();
        mCreatedAt                  = pc.readString();
        mFirstUnreadMessageId       = pc.readLong();
        mFirstUnreadOtherMessageId  = pc.readLong();
        // Offer may be null; writeParcelable writes a null marker and readParcelable returns null
        // for it.
        mOffer                      = pc.readParcelable(getClass().getClassLoader());
        mUpdatedAtFormatted         = new HashMap<>();
    }

    public long getId() {
        return mId;
    }

    @NonNull
    public String getSubject() {
        return mSubject;
    }

    public long getAdvertId() {
        return mAdvertId;
    }

    /**
     * True when an advert id was set; the builder default is UNDEFINED (-1).
     */
    public boolean isAdvert() {
        return mAdvertId != UNDEFINED;
    }

    @NonNull
    public ChatMember getOther() {
        return mOther;
    }

    public long getLastMessageId() {
        return mLastMessageId;
    }

    public String getLastMessageType() {
        return mLastMessageType;
    }

    @Nullable
    public String getLastMessageText() {
        return mLastMessageText;
    }

    public boolean isLastMessageOther() {
        return mIsLastMessageOther;
    }

    public long getFirstUnreadMessageId() {
        return mFirstUnreadMessageId;
    }

    public long getFirstUnreadOtherMessageId() {
        return mFirstUnreadOtherMessageId;
    }

    @NonNull
    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    @Nullable
    public Offer getOffer() {
        return mOffer;
    }

    /**
     * Возвращает дату обновления диалога в одном из двух форматов (в зависимости от сравнения с todayStart).
     * Результат кэшируется по формату; при ошибке разбора возвращается пустая строка.
     */
    public String getUpdatedAtTime(Date todayStart, @NonNull String beforeTodayFormat, @NonNull String todayFormat, @NonNull Locale locale) {
        try {
            Date updateAtDate = getUpdatedAtDate();

            boolean isBeforeToday = updateAtDate.before(todayStart);

            // The chosen format string is also the cache key, so each format is computed at most
            // once per instance.
            String format = isBeforeToday ? beforeTodayFormat : todayFormat;

            String formatted = mUpdatedAtFormatted.get(format);
            if (formatted == null) {
                formatted = Utils.formatDate(updateAtDate, format, locale);
                mUpdatedAtFormatted.put(format, formatted);
            }

            return formatted;

        } catch (ParseException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            mUpdatedAtFormatted.put(beforeTodayFormat, "");
            mUpdatedAtFormatted.put(todayFormat, "");
            return "";
        }
    }

    public Date getUpdatedAtDate() throws ParseException {
        // Parses once and keeps the result. If parsing throws, nothing is stored and the next call
        // tries again.
        if (mUpdatedAtDate == null) {
            mUpdatedAtDate = Utils.formatDate(mUpdatedAt, "iso_8601");
        }
        return mUpdatedAtDate;
    }

    @NonNull
    public String getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * True while our user has an unread message; -1 means none.
     */
    public boolean isUnread() {
        return mFirstUnreadMessageId != UNDEFINED;
    }

    /**
     * True while the other member has an unread message; -1 means none.
     */
    public boolean isOtherUnread() {
        return mFirstUnreadOtherMessageId != UNDEFINED;
    }

    /**
     * Participant data, parceled as three strings in field order: user id, name, logo.
     */
    public static class ChatMember implements Parcelable, Serializable {
        public static final String USER_ID = "user_id";
        public static final String PROFILE_LOGO = "profileLogo";
        public static final String NAME = "name";

        public static final Parcelable.Creator<ChatMember> CREATOR = new Parcelable.Creator<ChatMember>() {
            @Override
            public ChatMember createFromParcel(Parcel pc) {
                return new ChatMember(pc);
            }

            @Override
            public ChatMember[] newArray(int size) {
                return new ChatMember[size];
            }
        };

        /**
         * id пользователя чата
         */
        @Nullable
        private String mUserId;

        /**
         * имя пользователя чата
         */
        @NonNull
        private String mName;


        /**
         * url картинки профиля
         */
        @NonNull
        private String mProfileLogo;

        public ChatMember(@Nullable String userId, @NonNull String name, @NonNull String profileLogo) {
            mUserId         = userId;
            mName           = name;
            mProfileLogo    = profileLogo;
        }

        @Nullable
        public String getUserId() {
            return mUserId;
        }

        @NonNull
        public String getName() {
            return mName;
        }

        @NonNull
        public String getProfileLogo() {
            return mProfileLogo;
        }

        /**
         * Reads in the same order that writeToParcel writes.
         */
        public ChatMember(Parcel pc) {
            mUserId         = pc.readString();
            mName           = pc.readString();
            mProfileLogo    = pc.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mUserId);
            dest.writeString(mName);
            dest.writeString(mProfileLogo);
        }

        @Override
        public String toString() {
            return "ChatMember{" +
                "mUserId='" + mUserId + '\'' +
                ", mName='" + mName + '\'' +
                ", mProfileLogo='" + mProfileLogo + '\'' +
                '}';
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Conversation)) return false;

        Conversation that = (Conversation) o;

        // Only the id and the update time count; subject, messages and offer are ignored. Keep
        // hashCode on the same two fields.
        return mId == that.mId && mUpdatedAt.equals(that.mUpdatedAt);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits. For id 5 the high half is 0, giving 5, then 31*5 plus
        // the string hash.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + mUpdatedAt.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the contract for the Parcel constructor; change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //Общие параметры
        dest.writeLong(mId);
        dest.writeString(mSubject);
        dest.writeLong(mAdvertId);
        dest.writeParcelable(mOther, flags);
        dest.writeLong(mLastMessageId);
        dest.writeString(mLastMessageText);
        // Stored as one byte, 1 for true; any other value reads back as false.
        dest.writeByte((byte) (mIsLastMessageOther ? 1 : 0));
        dest.writeString(mLastMessageType);
        dest.writeString(mUpdatedAt);
        dest.writeString(mCreatedAt);
        dest.writeLong(mFirstUnreadMessageId);
        dest.writeLong(mFirstUnreadOtherMessageId);
        dest.writeParcelable(mOffer, flags);

    }
}
