/*
 * Holds a profile's optional attributes as immutable raw strings and turns them into typed values
 * only when they are read. Instances come from the Builder or from CREATOR when unparcelled.
 * build() passes every collected value to the private constructor, which replaces each null string
 * with an empty one. Getters treat an empty string as missing: text getters return null, numeric
 * ones return a fallback, phone getters split a list, and getCreatedAt parses a date.
 * writeToParcel and the Parcel constructor must keep the same field order for an instance to
 * survive being passed through a Parcel.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.util.Date;

import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

public final class AdditionalInfo implements Parcelable {

  /**
   * Gender codes, which getGender produces from the stored gender string.
   */
  public static final int UNKNOWN = 0;
  public static final int MALE = 1;
  public static final int FEMALE = 2;

  /**
   * Log tag used when a createdAt value fails to parse.
   */
  private static final String TAG = Logger.makeLogTag(AdditionalInfo.class.getSimpleName());

  /**
   * Key names mix camelCase, snake_case and hyphenated styles, so reuse these constants rather
   * than retyping the strings.
   */
  public static final String NAME_KEY = "name";
  public static final String ALIAS_KEY = "alias";
  public static final String GENDER_KEY = "gender";
  public static final String ADDRESS_KEY = "address";
  public static final String BIOGRAPHY_KEY = "biography";

  public static final String CREATED_AT_KEY = "createdAt";
  public static final String PROFILE_LOGO_KEY = "profileLogo";
  public static final String PROFILE_LINK_KEY = "profileLink";

  public static final String MAP_ZOOM_KEY = "map_zoom";
  public static final String MAP_LATITUDE_KEY = "map_latitude";
  public static final String MAP_LONGITUDE_KEY = "map_longitude";

  public static final String IS_DISABLED_KEY = "isDisabled";

  public static final String WHATSAPP_KEY = "whatsapp-phones";
  public static final String VIBER_KEY = "viber-phones";
  public static final String PHONES_KEY = "phones";

  public static final String WEBSITE_KEY = "website";
  public static final String SKYPE_KEY = "skype";
  public static final String FACEBOOK_KEY = "facebook";
  public static final String VKONTAKTE_KEY = "vk";
  public static final String MAILRU_AGENT_KEY = "mailru-agent";
  public static final String ICQ_KEY = "icq";

  /**
   * With SOURCE retention this annotation only lets lint check that values marked as Gender are
   * one of the three codes; nothing enforces it at runtime.
   */
  @IntDef({UNKNOWN, MALE, FEMALE})
  @Retention(RetentionPolicy.SOURCE)
  public @interface Gender {
  }

  protected final boolean isDisabled;

  /**
   * When built through the Builder, every string field holds raw text and is never null, because
   * the constructor swaps null for an empty string; all parsing is left to the getters.
   */
  @NonNull protected final String gender;
  @NonNull protected final String mapZoom;
  @NonNull protected final String mapLongitude;
  @NonNull protected final String mapLatitude;

  @NonNull protected final String name;
  @NonNull protected final String alias;
  @NonNull protected final String address;
  @NonNull protected final String biography;
  @NonNull protected final String createdAt;
  @NonNull protected final String profileLogo;
  @NonNull protected final String profileLink;
  @NonNull protected final String whatsappPhones;
  @NonNull protected final String viberPhones;

  @NonNull protected final String phones;
  @NonNull protected final String website;
  @NonNull protected final String skype;
  @NonNull protected final String facebook;
  @NonNull protected final String vkontakte;
  @NonNull protected final String mailruAgent;
  @NonNull protected final String icq;

  /**
   * Private, so in code the Builder is the way to make a new instance; the parameter order must
   * match build()'s argument list, where the Builder's whatsapp value lands in whatsappPhones.
   */
  private AdditionalInfo(boolean isDisabled, String gender, String mapZoom, String mapLongitude,
      String mapLatitude, String name, String alias, String address, String biography,
      String createdAt, String profileLogo, String profileLink, String whatsappPhones,
      String viberPhones, String phones, String website, String skype, String facebook,
      String vkontakte, String mailruAgent, String icq) {

    this.isDisabled = isDisabled;

    // Normalising null to an empty string here is what lets these fields keep their @NonNull
    // promise.
    this.gender = gender == null ? "" : gender;
    this.mapZoom = mapZoom == null ? "" : mapZoom;
    this.mapLongitude = mapLongitude == null ? "" : mapLongitude;
    this.mapLatitude = mapLatitude == null ? "" : mapLatitude;

    this.name = name == null ? "" : name;
    this.alias = alias == null ? "" : alias;
    this.address = address == null ? "" : address;
    this.biography = biography == null ? "" : biography;
    this.createdAt = createdAt == null ? "" : createdAt;
    this.profileLogo = profileLogo == null ? "" : profileLogo;
    this.profileLink = profileLink == null ? "" : profileLink;
    this.whatsappPhones = whatsappPhones == null ? "" : whatsappPhones;
    this.viberPhones = viberPhones == null ? "" : viberPhones;

    this.phones = phones == null ? "" : phones;
    this.website = website == null ? "" : website;
    this.skype = skype == null ? "" : skype;
    this.facebook = facebook == null ? "" : facebook;
    this.vkontakte = vkontakte == null ? "" : vkontakte;
    this.mailruAgent = mailruAgent == null ? "" : mailruAgent;
    this.icq = icq == null ? "" : icq;
  }

  public boolean isDisabled() {
    return isDisabled;
  }

  /**
   * An empty string yields UNKNOWN without calling the converter; otherwise UNKNOWN is passed as
   * the converter's fallback, and this method does not itself restrict the result to the three
   * codes.
   */
  @Gender public int getGender() {
    return !Utils.isEmpty(gender) ? Utils.convertToInt(gender, UNKNOWN) : UNKNOWN;
  }

  /**
   * -1 is returned for a missing zoom and is also the fallback handed to the converter.
   */
  public int getMapZoom() {
    return !Utils.isEmpty(mapZoom) ? Utils.convertToInt(mapZoom, -1) : -1;
  }

  /**
   * A missing longitude gives 0, the same as a stored 0.0, so callers cannot tell the two apart
   * from this result alone.
   */
  public double getMapLongitude() {
    return !Utils.isEmpty(mapLongitude) ? Utils.convertToDouble(mapLongitude, 0.0) : 0;
  }

  public double getMapLatitude() {
    return !Utils.isEmpty(mapLatitude) ? Utils.convertToDouble(mapLatitude, 0.0) : 0;
  }

  /**
   * Text getters from here on return null instead of an empty string, turning the constructor's
   * empty placeholder back into an absent value.
   */
  @Nullable public String getName() {
    return Utils.isEmpty(name) ? null : name;
  }

  @Nullable public String getAlias() {
    return Utils.isEmpty(alias) ? null : alias;
  }

  @Nullable public String getAddress() {
    return Utils.isEmpty(address) ? null : address;
  }

  @Nullable public String getBiography() {
    return Utils.isEmpty(biography) ? null : biography;
  }

  /**
   * Parses on every call rather than caching; a ParseException is logged under TAG and becomes
   * null, the same result as an empty field.
   */
  @Nullable public Date getCreatedAt() {
    if (!Utils.isEmpty(createdAt)) {
      try {
        return Utils.formatDate(createdAt, "iso_8601");
      } catch (ParseException e) {
        Logger.e(TAG, e.getLocalizedMessage(), e);
      }
    }
    return null;
  }

  @Nullable public String getProfileLogo() {
    return Utils.isEmpty(profileLogo) ? null : profileLogo;
  }

  @Nullable public String getProfileLink() {
    return Utils.isEmpty(profileLink) ? null : profileLink;
  }

  /**
   * Phone getters return null for an empty field, otherwise the pieces produced by splitPhones.
   */
  @Nullable public String[] getWhatsappPhones() {
    return Utils.isEmpty(whatsappPhones) ? null : splitPhones(whatsappPhones);
  }

  @Nullable public String[] getViberPhones() {
    return Utils.isEmpty(viberPhones) ? null : splitPhones(viberPhones);
  }

  @Nullable public String[] getPhones() {
    return Utils.isEmpty(phones) ? null : splitPhones(phones);
  }

  @Nullable public String getSkype() {
    return Utils.isEmpty(skype) ? null : skype;
  }

  @Nullable public String getWebsite() {
    return Utils.isEmpty(website) ? null : website;
  }

  @Nullable public String getFacebook() {
    return Utils.isEmpty(facebook) ? null : facebook;
  }

  @Nullable public String getVkontakte() {
    return Utils.isEmpty(vkontakte) ? null : vkontakte;
  }

  @Nullable public String getMailruAgent() {
    return Utils.isEmpty(mailruAgent) ? null : mailruAgent;
  }

  @Nullable public String getIcq() {
    return Utils.isEmpty(icq) ? null : icq;
  }

  /**
   * Splits on either a comma or a semicolon and trims each piece in place. Example: "1, 2;3" gives
   * ["1", "2", "3"]. String.split drops trailing empty pieces, so "1,2," gives two entries, but an
   * inner gap such as "1,,2" leaves an empty entry in the middle.
   */
  @NonNull private String[] splitPhones(String phone) {
    String phones[] = phone.split("[,;]");
    for (int i = 0; i < phones.length; i++) {
      phones[i] = phones[i].trim();
    }
    return phones;
  }

  /**
   * Collects raw strings with no validation; a setter never called leaves its field null, which
   * the constructor turns into an empty string, and isDisabled defaults to false. build() can be
   * called again to get another instance holding the current values.
   */
  public static class Builder {

    private boolean isDisabled;

    private String gender;
    private String mapZoom;
    private String mapLongitude;
    private String mapLatitude;

    private String name;
    private String alias;
    private String address;
    private String biography;
    private String createdAt;
    private String profileLogo;
    private String profileLink;
    private String whatsapp;
    private String viberPhones;
    private String phones;
    private String website;
    private String skype;
    private String facebook;
    private String vkontakte;
    private String mailruAgent;
    private String icq;

    public Builder() {

    }

    public Builder setDisabled(boolean disabled) {
      isDisabled = disabled;
      return this;
    }

    public Builder setGender(String gender) {
      this.gender = gender;
      return this;
    }

    public Builder setMapZoom(String mapZoom) {
      this.mapZoom = mapZoom;
      return this;
    }

    public Builder setMapLongitude(String mapLongitude) {
      this.mapLongitude = mapLongitude;
      return this;
    }

    public Builder setMapLatitude(String mapLatitude) {
      this.mapLatitude = mapLatitude;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setAlias(String alias) {
      this.alias = alias;
      return this;
    }

    public Builder setAddress(String address) {
      this.address = address;
      return this;
    }

    public Builder setBiography(String biography) {
      this.biography = biography;
      return this;
    }

    public Builder setCreatedAt(String createdAt) {
      this.createdAt = createdAt;
      return this;
    }

    public Builder setProfileLogo(String profileLogo) {
      this.profileLogo = profileLogo;
      return this;
    }

    public Builder setProfileLink(String profileLink) {
      this.profileLink = profileLink;
      return this;
    }

    /**
     * Stored as whatsapp but passed to the constructor's whatsappPhones parameter, so
     * getWhatsappPhones splits this value.
     */
    public Builder setWhatsapp(String whatsapp) {
      this.whatsapp = whatsapp;
      return this;
    }

    public Builder setViberPhones(String viberPhones) {
      this.viberPhones = viberPhones;
      return this;
    }

    public Builder setPhones(String phones) {
      this.phones = phones;
      return this;
    }

    public Builder setWebsite(String website) {
      this.website = website;
      return this;
    }

    public Builder setSkype(String skype) {
      this.skype = skype;
      return this;
    }

    public Builder setFacebook(String facebook) {
      this.facebook = facebook;
      return this;
    }

    public Builder setVkontakte(String vkontakte) {
      this.vkontakte = vkontakte;
      return this;
    }

    public Builder setMailruAgent(String mailruAgent) {
      this.mailruAgent = mailruAgent;
      return this;
    }

    public Builder setIcq(String icq) {
      this.icq = icq;
      return this;
    }

    public AdditionalInfo build() {
      return new AdditionalInfo(isDisabled, gender, mapZoom, mapLongitude, mapLatitude, name,
          alias, address, biography, createdAt, profileLogo, profileLink, whatsapp, viberPhones,
          phones, website, skype, facebook, vkontakte, mailruAgent, icq);
    }
  }

  /**
   * The Android framework uses this to rebuild instances from a Parcel; newArray only allocates an
   * empty array of the requested size.
   */
  public static final Creator<AdditionalInfo> CREATOR =
      new Creator<AdditionalInfo>() {
        @Override
        public AdditionalInfo createFromParcel(Parcel in) {
          return new AdditionalInfo(in);
        }

        @Override
        public AdditionalInfo[] newArray(int size) {
          return new AdditionalInfo[size];
        }
      };

  /**
   * Reads the boolean as a byte, then the strings in exactly the order writeToParcel writes them;
   * reordering one side without the other would shift every later field into the wrong slot.
   */
  protected AdditionalInfo(Parcel in) {
    isDisabled = in.readByte() != 0;

    gender = in.readString();
    mapZoom = in.readString();
    mapLongitude = in.readString();
    mapLatitude = in.readString();

    name = in.readString();
    alias = in.readString();
    address = in.readString();
    biography = in.readString();
    createdAt = in.readString();
    profileLogo = in.readString();
    profileLink = in.readString();
    whatsappPhones = in.readString();
    viberPhones = in.readString();

    phones = in.readString();
    website = in.readString();
    skype = in.readString();
    facebook = in.readString();
    vkontakte = in.readString();
    mailruAgent = in.readString();
    icq = in.readString();
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The boolean travels as a single byte, 1 or 0, which the Parcel constructor reads back with
    // != 0.
    dest.writeByte((byte) (isDisabled ? 1 : 0));

    // Strings follow in the fixed order shared with the Parcel constructor.
    dest.writeString(gender);
    dest.writeString(mapZoom);
    dest.writeString(mapLongitude);
    dest.writeString(mapLatitude);

    dest.writeString(name);
    dest.writeString(alias);
    dest.writeString(address);
    dest.writeString(biography);
    dest.writeString(createdAt);
    dest.writeString(profileLogo);
    dest.writeString(profileLink);
    dest.writeString(whatsappPhones);
    dest.writeString(viberPhones);

    dest.writeString(phones);
    dest.writeString(website);
    dest.writeString(skype);
    dest.writeString(facebook);
    dest.writeString(vkontakte);
    dest.writeString(mailruAgent);
    dest.writeString(icq);
  }
}
