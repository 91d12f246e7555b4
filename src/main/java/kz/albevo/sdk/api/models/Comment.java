/*
 * Holds one comment on an object: ids for itself, the object, the author and the comment it
 * replies to, plus the author's name and email, the text, the creation time, a numeric status
 * string, and owner and visibility flags. All of these are parcelable. rootId and isVisible can
 * change after construction, and rootId comes only from setRootId or a parcel. getContents splits
 * the text into plain pieces and the advert ids found in matching advert links, building the list
 * once and reusing it.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.albevo.sdk.util.Utils;

/**
 * Объект для хранения данных комментария
 */
public class Comment implements Parcelable {
    public static final String COMMENT_CREATED_AT = "createdAt";
    public static final String COMMENT_REPLY_TO = "replyTo";
    public static final String COMMENT_OBJECT_ID = "objectId";
    public static final String COMMENT_EMAIL = "email";
    public static final String COMMENT_NAME = "name";
    public static final String COMMENT_IS_OWNER = "isOwner";
    public static final String COMMENT_ID = "id";
    public static final String COMMENT_CONTENT = "content";
    public static final String COMMENT_USER_ID = "userId";
    public static final String COMMENT_STATUS = "status";
    public static final String COMMENT_IS_VISIBLE = "isVisible";
    private static final String REGEX_URL = "(?:http:\\/\\/|https\\:\\/\\/)?(?:www\\.)?(?:m\\.)?(?:kolesa|koleso|kalesa).kz\\/a\\/show\\/(\\d+)";
    private static final Pattern URL_PATTERN = Pattern.compile(REGEX_URL);
    private final long id;
    private final long objectId;
    private final long userId;
    private final long replyTo;
    private final String name;
    private final String email;
    private final String content;
    private final String createdAt;
    private final String status;
    private final boolean isOwner;
    /**
     * The only flag that can change after construction, via setIsVisible.
     */
    private boolean isVisible;
    /**
     * Zero, the default, means no root; see hasRoot.
     */
    private long rootId;
    /**
     * Built lazily by getContents and not parcelled, so an instance read from a parcel rebuilds it
     * on the first call.
     */
    private List<Pair<CommentType, String>> sContents;

    public Comment(final long id, final long objectId, final long userId, final long replyTo,
                   final String name, final String email,
                   final String content, final String createdAt,
                   final String status, final boolean isOwner,
                   boolean isVisible) {
        this.id = id;
        this.objectId = objectId;
        this.userId = userId;
        this.replyTo = replyTo;
        this.name = name;
        this.email = email;
        this.content = content;
        this.createdAt = createdAt;
        this.status = status;
        this.isOwner = isOwner;
        this.isVisible = isVisible;
    }

    public Comment(Parcel parcel) {
        this.id = parcel.readLong();
        this.objectId = parcel.readLong();
        this.userId = parcel.readLong();
        this.replyTo = parcel.readLong();
        this.name = parcel.readString();
        this.email = parcel.readString();
        this.content = parcel.readString();
        this.createdAt = parcel.readString();
        this.status = parcel.readString();
        // Each flag is a byte, and only 1 reads as true. rootId comes last, matching
        // writeToParcel.
        this.isOwner = parcel.readByte() == 1;
        this.isVisible = parcel.readByte() == 1;
        this.rootId = parcel.readLong();
    }

    public long getId() {
        return id;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getUserId() {
        return userId;
    }

    public long getReplyTo() {
        return replyTo;
    }

    public long getRootId() {
        return rootId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isReplying() {
        // A replyTo of -1 marks a top-level comment; any other value counts as a reply.
        return replyTo != -1;
    }

    public boolean hasRoot() {
        return rootId != 0;
    }

    public boolean isOwnComment(long userId) {
        return this.userId == userId;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public Date getCreatedAtDate() throws ParseException {
        return Utils.formatDate(createdAt, "iso_8601");
    }

    public boolean isVisible() {
        return isVisible;
    }

    public CommentStatus getStatus() {
        // Codes 0, 1 and 2 map to GUEST, SHOWN_AS_IT_IS and HIDDEN. Any other value, including the
        // -1 fallback given to convertToInt, is shown as is.
        switch (Utils.convertToInt(status, -1)) {
            case 0:
                return CommentStatus.GUEST;
            case 1:
                return CommentStatus.SHOWN_AS_IT_IS;
            case 2:
                return CommentStatus.HIDDEN;
            default:
                return CommentStatus.SHOWN_AS_IT_IS;
        }
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public void setRootId(long rootId) {
        this.rootId = rootId;
    }

    public List<Pair<CommentType, String>> getContents() {
        // content is final, so the cached list always matches it. Callers receive the same list
        // each time, so changing it affects later calls.
        if (sContents == null) {
            sContents = createContents();
        }
        return sContents;
    }

    /**
     * Splits content into text and advert link pieces in their original order. For example, "see
     * torvilio.kz/a/show/123 now" gives Text "see ", Link "123", Text " now". An empty content gives
     * an empty list. content must not be null.
     */
    private List<Pair<CommentType, String>> createContents() {
        Matcher matcher = URL_PATTERN.matcher(content);
        List<Pair<CommentType, String>> contents = new ArrayList<>();
        int previousEnd = 0;
        // For content "ab" followed by a matching link to advert 42, the loop adds Text "ab" and
        // then Link "42", and the end check adds nothing.
        while (matcher.find()) {
            int start = matcher.start();
            // Skips the text piece only when a link starts the content; with start 0, previousEnd
            // is still 0 and the piece would be empty.
            if (start != 0) {
                String text = content.substring(previousEnd, start);
                contents.add(new Pair<>(CommentType.Text, text));
            }
            // previousEnd marks where the next text piece begins, just after the matched link.
            previousEnd = matcher.end();
            // Only the captured digits are kept, so the link's scheme and host do not appear in
            // the contents.
            final String advertId = matcher.group(1);
            contents.add(new Pair<>(CommentType.Link, advertId));
        }
        // Adds the trailing text after the last link, or the whole content when nothing matched;
        // for example, "hi" yields a single Text "hi".
        if (previousEnd != content.length()) {
            String text = content.substring(previousEnd, content.length());
            contents.add(new Pair<>(CommentType.Text, text));
        }
        return contents;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeLong(objectId);
        parcel.writeLong(userId);
        parcel.writeLong(replyTo);
        parcel.writeString(name);
        parcel.writeString(email);
        parcel.writeString(content);
        parcel.writeString(createdAt);
        parcel.writeString(status);
        parcel.writeByte((byte)(isOwner ? 1 : 0));
        parcel.writeByte((byte)(isVisible ? 1 : 0));
        // toString leaves rootId out, although it is parcelled here.
        parcel.writeLong(rootId);
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel parcel) {
            return new Comment(parcel);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public String toString() {
        return "Comment{"
                + "id="
                + id
                + ", objectId="
                + objectId
                + ", userId="
                + userId
                + ", replyTo="
                + replyTo
                + ", name='"
                + name
                + '\''
                + ", email='"
                + email
                + '\''
                + ", content='"
                + content
                + '\''
                + ", createdAt='"
                + createdAt
                + '\''
                + ", status='"
                + status
                + '\''
                + ", isOwner="
                + isOwner
                + ", isVisible="
                + isVisible
                + '}';
    }

    /**
     * Tags each piece from getContents: Text holds literal content, and Link holds an advert id.
     */
    public enum CommentType {
        Text, Link
    }

    public enum CommentStatus {
        GUEST,
        SHOWN_AS_IT_IS,
        HIDDEN
    }

    /**
     * Marker event with no fields.
     */
    public static final class CommentUpdatedEvent {}

    /**
     * Событие о загрузке списка комментариев
     */
    public static class CommentListLoadedEvent {
        /**
         * Number of comments in the loaded list.
         */
        public int commentSize;
        public CommentListLoadedEvent(int commentSize) {
            this.commentSize = commentSize;
        }
    }
}
