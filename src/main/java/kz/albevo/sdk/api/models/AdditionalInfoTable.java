/*
 * Reads and builds a FlatBuffers table with one boolean slot and twenty string slots that carry
 * the same attributes as AdditionalInfo. Reading starts at getRootAsAdditionalInfoTable, which
 * locates the table in a finished buffer. __init then records the table's position and its vtable.
 * Each accessor looks up its field's vtable entry and returns null, or false for the boolean, when
 * the field was not written. Writing runs the other way: strings are created in the builder first,
 * their offsets go to createAdditionalInfoTable or to the start/add/end methods, and endObject
 * yields the table's offset.
 */
package kz.albevo.sdk.api.models;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Slot i is read at vtable offset 4 + 2*i: gender is slot 1, read at 6, and facebook is slot 20,
 * read at 44. The add methods use the slot index and the accessors use the offset, so both must
 * change together.
 */
@SuppressWarnings("unused")
final class AdditionalInfoTable extends Table {
  /**
   * Allocates a new accessor on each call; the two-argument form lets a caller reuse one object
   * across buffers.
   */
  public static AdditionalInfoTable getRootAsAdditionalInfoTable(ByteBuffer _bb) {
    return getRootAsAdditionalInfoTable(_bb, new AdditionalInfoTable());
  }

  public static AdditionalInfoTable getRootAsAdditionalInfoTable(ByteBuffer _bb,
      AdditionalInfoTable obj) {
    // FlatBuffers data is little-endian, so the order is forced on the caller's own ByteBuffer,
    // which keeps that order afterwards.
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    // The first int at the buffer's position is the root table's offset relative to that position,
    // so adding the position gives the absolute table start. Example: position 0 and a stored
    // offset of 12 put the table at byte 12.
    return (obj.__init(_bb.getInt(_bb.position()) + _bb.position(), _bb));
  }

  public AdditionalInfoTable __init(int _i, ByteBuffer _bb) {
    bb_pos = _i;
    bb = _bb;
    // The table begins with a signed offset back to its vtable, so subtracting it from the table
    // position gives the vtable start. The vtable's first short is its size in bytes, which
    // __offset uses to treat slots beyond its end as absent.
    vtable_start = bb_pos - bb.getInt(bb_pos);
    vtable_size = bb.getShort(vtable_start);
    return this;
  }

  public boolean isDisabled() {
    // An absent slot returns false, matching the false default the writer uses.
    int o = __offset(4);
    return o != 0 && bb.get(bb_pos + o) != 0;
  }

  public String gender() {
    int o = __offset(6);
    // __offset gives 0 when the field was not written, which yields null; otherwise __string
    // follows the stored offset and decodes the UTF-8 string.
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer genderAsByteBuffer() {
    // Exposes the raw string bytes without decoding, with element size 1; returns null when the
    // field is absent.
    return __vector_as_bytebuffer(6, 1);
  }

  public String mapZoom() {
    int o = __offset(8);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer mapZoomAsByteBuffer() {
    return __vector_as_bytebuffer(8, 1);
  }

  public String mapLongitude() {
    int o = __offset(10);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer mapLongitudeAsByteBuffer() {
    return __vector_as_bytebuffer(10, 1);
  }

  public String mapLatitude() {
    int o = __offset(12);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer mapLatitudeAsByteBuffer() {
    return __vector_as_bytebuffer(12, 1);
  }

  public String name() {
    int o = __offset(14);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer nameAsByteBuffer() {
    return __vector_as_bytebuffer(14, 1);
  }

  public String alias() {
    int o = __offset(16);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer aliasAsByteBuffer() {
    return __vector_as_bytebuffer(16, 1);
  }

  public String address() {
    int o = __offset(18);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer addressAsByteBuffer() {
    return __vector_as_bytebuffer(18, 1);
  }

  public String biography() {
    int o = __offset(20);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer biographyAsByteBuffer() {
    return __vector_as_bytebuffer(20, 1);
  }

  public String createdAt() {
    int o = __offset(22);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer createdAtAsByteBuffer() {
    return __vector_as_bytebuffer(22, 1);
  }

  public String profileLogo() {
    int o = __offset(24);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer profileLogoAsByteBuffer() {
    return __vector_as_bytebuffer(24, 1);
  }

  public String profileLink() {
    int o = __offset(26);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer profileLinkAsByteBuffer() {
    return __vector_as_bytebuffer(26, 1);
  }

  public String whatsappPhones() {
    int o = __offset(28);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer whatsappPhonesAsByteBuffer() {
    return __vector_as_bytebuffer(28, 1);
  }

  public String viberPhones() {
    int o = __offset(30);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer viberPhonesAsByteBuffer() {
    return __vector_as_bytebuffer(30, 1);
  }

  public String phones() {
    int o = __offset(32);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer phonesAsByteBuffer() {
    return __vector_as_bytebuffer(32, 1);
  }

  /**
   * From here the slot order is icq, skype, mailruAgent, website, vk, facebook, which differs from
   * the order of these fields in AdditionalInfo.
   */
  public String icq() {
    int o = __offset(34);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer icqAsByteBuffer() {
    return __vector_as_bytebuffer(34, 1);
  }

  public String skype() {
    int o = __offset(36);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer skypeAsByteBuffer() {
    return __vector_as_bytebuffer(36, 1);
  }

  public String mailruAgent() {
    int o = __offset(38);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer mailruAgentAsByteBuffer() {
    return __vector_as_bytebuffer(38, 1);
  }

  public String website() {
    int o = __offset(40);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer websiteAsByteBuffer() {
    return __vector_as_bytebuffer(40, 1);
  }

  public String vk() {
    int o = __offset(42);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer vkAsByteBuffer() {
    return __vector_as_bytebuffer(42, 1);
  }

  public String facebook() {
    int o = __offset(44);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer facebookAsByteBuffer() {
    return __vector_as_bytebuffer(44, 1);
  }

  /**
   * Every int parameter must be the offset of a string already created on the same builder,
   * because nothing else can be built while this table is open; passing 0 leaves that field
   * absent. Fields are added from slot 20 down to slot 0, so the four-byte offsets go in before
   * the one-byte boolean, the size-descending order that keeps alignment padding small.
   */
  public static int createAdditionalInfoTable(FlatBufferBuilder builder, boolean isDisabled,
      int gender, int mapZoom, int mapLongitude, int mapLatitude, int name, int alias, int address,
      int biography, int createdAt, int profileLogo, int profileLink, int whatsappPhones,
      int viberPhones, int phones, int icq, int skype, int mailruAgent, int website, int vk,
      int facebook) {
    builder.startObject(21);
    AdditionalInfoTable.addFacebook(builder, facebook);
    AdditionalInfoTable.addVk(builder, vk);
    AdditionalInfoTable.addWebsite(builder, website);
    AdditionalInfoTable.addMailruAgent(builder, mailruAgent);
    AdditionalInfoTable.addSkype(builder, skype);
    AdditionalInfoTable.addIcq(builder, icq);
    AdditionalInfoTable.addPhones(builder, phones);
    AdditionalInfoTable.addViberPhones(builder, viberPhones);
    AdditionalInfoTable.addWhatsappPhones(builder, whatsappPhones);
    AdditionalInfoTable.addProfileLink(builder, profileLink);
    AdditionalInfoTable.addProfileLogo(builder, profileLogo);
    AdditionalInfoTable.addCreatedAt(builder, createdAt);
    AdditionalInfoTable.addBiography(builder, biography);
    AdditionalInfoTable.addAddress(builder, address);
    AdditionalInfoTable.addAlias(builder, alias);
    AdditionalInfoTable.addName(builder, name);
    AdditionalInfoTable.addMapLatitude(builder, mapLatitude);
    AdditionalInfoTable.addMapLongitude(builder, mapLongitude);
    AdditionalInfoTable.addMapZoom(builder, mapZoom);
    AdditionalInfoTable.addGender(builder, gender);
    AdditionalInfoTable.addIsDisabled(builder, isDisabled);
    return AdditionalInfoTable.endAdditionalInfoTable(builder);
  }

  public static void startAdditionalInfoTable(FlatBufferBuilder builder) {
    // 21 is the slot count and must cover the highest slot index used, 20.
    builder.startObject(21);
  }

  public static void addIsDisabled(FlatBufferBuilder builder, boolean isDisabled) {
    // A false value equals the default, so the builder omits it unless defaults are forced;
    // readers then see an absent slot and still get false.
    builder.addBoolean(0, isDisabled, false);
  }

  public static void addGender(FlatBufferBuilder builder, int genderOffset) {
    // An offset of 0 equals the default and is not stored, which is how an unset string stays
    // absent.
    builder.addOffset(1, genderOffset, 0);
  }

  public static void addMapZoom(FlatBufferBuilder builder, int mapZoomOffset) {
    builder.addOffset(2, mapZoomOffset, 0);
  }

  public static void addMapLongitude(FlatBufferBuilder builder, int mapLongitudeOffset) {
    builder.addOffset(3, mapLongitudeOffset, 0);
  }

  public static void addMapLatitude(FlatBufferBuilder builder, int mapLatitudeOffset) {
    builder.addOffset(4, mapLatitudeOffset, 0);
  }

  public static void addName(FlatBufferBuilder builder, int nameOffset) {
    builder.addOffset(5, nameOffset, 0);
  }

  public static void addAlias(FlatBufferBuilder builder, int aliasOffset) {
    builder.addOffset(6, aliasOffset, 0);
  }

  public static void addAddress(FlatBufferBuilder builder, int addressOffset) {
    builder.addOffset(7, addressOffset, 0);
  }

  public static void addBiography(FlatBufferBuilder builder, int biographyOffset) {
    builder.addOffset(8, biographyOffset, 0);
  }

  public static void addCreatedAt(FlatBufferBuilder builder, int createdAtOffset) {
    builder.addOffset(9, createdAtOffset, 0);
  }

  public static void addProfileLogo(FlatBufferBuilder builder, int profileLogoOffset) {
    builder.addOffset(10, profileLogoOffset, 0);
  }

  public static void addProfileLink(FlatBufferBuilder builder, int profileLinkOffset) {
    builder.addOffset(11, profileLinkOffset, 0);
  }

  public static void addWhatsappPhones(FlatBufferBuilder builder, int whatsappPhonesOffset) {
    builder.addOffset(12, whatsappPhonesOffset, 0);
  }

  public static void addViberPhones(FlatBufferBuilder builder, int viberPhonesOffset) {
    builder.addOffset(13, viberPhonesOffset, 0);
  }

  public static void addPhones(FlatBufferBuilder builder, int phonesOffset) {
    builder.addOffset(14, phonesOffset, 0);
  }

  public static void addIcq(FlatBufferBuilder builder, int icqOffset) {
    builder.addOffset(15, icqOffset, 0);
  }

  public static void addSkype(FlatBufferBuilder builder, int skypeOffset) {
    builder.addOffset(16, skypeOffset, 0);
  }

  public static void addMailruAgent(FlatBufferBuilder builder, int mailruAgentOffset) {
    builder.addOffset(17, mailruAgentOffset, 0);
  }

  public static void addWebsite(FlatBufferBuilder builder, int websiteOffset) {
    builder.addOffset(18, websiteOffset, 0);
  }

  public static void addVk(FlatBufferBuilder builder, int vkOffset) {
    builder.addOffset(19, vkOffset, 0);
  }

  public static void addFacebook(FlatBufferBuilder builder, int facebookOffset) {
    builder.addOffset(20, facebookOffset, 0);
  }

  /**
   * Writes the vtable and returns the table's offset; the builder must still be finished with this
   * offset as the root before getRootAsAdditionalInfoTable can read the result.
   */
  public static int endAdditionalInfoTable(FlatBufferBuilder builder) {
    return builder.endObject();
  }
}
