/*
 * Reads and writes one stored user in a FlatBuffers buffer. Reading starts at getRootAsUserTable,
 * which finds the table and its vtable through __init; each accessor then asks __offset for its
 * slot's vtable entry and returns the default (0, null or false) when that entry is 0. Writing
 * goes through a FlatBufferBuilder: strings and the nested table are created first, then
 * startUserTable or createUserTable opens the object, the add methods fill slots, and endUserTable
 * closes it and returns the table's offset. The slot numbers passed to the builder must match the
 * offsets the readers use.
 */
package kz.albevo.sdk.api.models;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers accessor over a stored user, in the form flatc 1.11 generates for the schema
 * <pre>
 * table UserTable { id:int; localProjectId:int; email:string; name:string; balance:int;
 *     createdAt:string; regionId:string; region:string; isActivated:bool;
 *     additionalInfo:AdditionalInfoTable; }
 * </pre>
 * Each field's vtable offset is 4 + 2 * slot, e.g. id (slot 0) is 4 and additionalInfo (slot 9)
 * is 22. Fields must keep their slots, or stored users are read wrongly.
 */
@SuppressWarnings("unused")
final class UserTable extends Table {
  public static UserTable getRootAsUserTable(ByteBuffer _bb) {
    return getRootAsUserTable(_bb, new UserTable());
  }

  public static UserTable getRootAsUserTable(ByteBuffer _bb, UserTable obj) {
    // The buffer's byte order must be set before any read, because FlatBuffers data is
    // little-endian; this changes the order of the caller's buffer as well.
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    // The root offset is stored relative to the buffer's current position, e.g. position 0 holding
    // 12 puts the table at byte 12.
    return (obj.__init(_bb.getInt(_bb.position()) + _bb.position(), _bb));
  }

  public UserTable __init(int _i, ByteBuffer _bb) {
    bb_pos = _i;
    bb = _bb;
    // The table begins with a signed offset back to its vtable, e.g. a table at 12 holding 8 has
    // its vtable at 4.
    vtable_start = bb_pos - bb.getInt(bb_pos);
    // The vtable's first short is its size in bytes; __offset treats any slot beyond it as absent,
    // so a buffer written with fewer fields still reads, with defaults for the missing ones.
    vtable_size = bb.getShort(vtable_start);
    return this;
  }

  public int id() {
    int o = __offset(4);
    // An absent int reads as 0, the same value addId leaves unwritten, so a stored 0 and a missing
    // id cannot be told apart.
    return o != 0 ? bb.getInt(o + bb_pos) : 0;
  }

  public int localProjectId() {
    int o = __offset(6);
    return o != 0 ? bb.getInt(o + bb_pos) : 0;
  }

  public String email() {
    int o = __offset(8);
    // __string follows the field's offset to a length-prefixed UTF-8 string and decodes it; an
    // absent string gives null.
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer emailAsByteBuffer() {
    // Gives the email's raw UTF-8 bytes without decoding them, with 1 as the element size; it is
    // null when the field is absent.
    return __vector_as_bytebuffer(8, 1);
  }

  public String name() {
    int o = __offset(10);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer nameAsByteBuffer() {
    return __vector_as_bytebuffer(10, 1);
  }

  public int balance() {
    int o = __offset(12);
    return o != 0 ? bb.getInt(o + bb_pos) : 0;
  }

  public String createdAt() {
    int o = __offset(14);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer createdAtAsByteBuffer() {
    return __vector_as_bytebuffer(14, 1);
  }

  public String regionId() {
    int o = __offset(16);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer regionIdAsByteBuffer() {
    return __vector_as_bytebuffer(16, 1);
  }

  public String region() {
    int o = __offset(18);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer regionAsByteBuffer() {
    return __vector_as_bytebuffer(18, 1);
  }

  public boolean isActivated() {
    int o = __offset(20);
    // The boolean is one byte, and any nonzero byte reads as true.
    return o != 0 && bb.get(o + bb_pos) != 0;
  }

  public AdditionalInfoTable additionalInfo() {
    // Allocates a new accessor on every call; the overload below reuses one to spare allocations
    // when reading many users.
    return additionalInfo(new AdditionalInfoTable());
  }

  public AdditionalInfoTable additionalInfo(AdditionalInfoTable obj) {
    int o = __offset(22);
    // The field holds an offset to the nested table, which __indirect resolves.
    return o != 0 ? obj.__init(__indirect(o + bb_pos), bb) : null;
  }

  /**
   * The string and table offsets must be created in the same builder first; 0 leaves a field
   * absent.
   */
  public static int createUserTable(FlatBufferBuilder builder, int id, int localProjectId,
      int emailOffset, int nameOffset, int balance, int createdAtOffset, int regionIdOffset,
      int regionOffset, boolean isActivated, int additionalInfoOffset) {
    // Four-byte fields go first, in reverse slot order, and the one-byte boolean last.
    builder.startObject(10);
    UserTable.addAdditionalInfo(builder, additionalInfoOffset);
    UserTable.addRegion(builder, regionOffset);
    UserTable.addRegionId(builder, regionIdOffset);
    UserTable.addCreatedAt(builder, createdAtOffset);
    UserTable.addBalance(builder, balance);
    UserTable.addName(builder, nameOffset);
    UserTable.addEmail(builder, emailOffset);
    UserTable.addLocalProjectId(builder, localProjectId);
    UserTable.addId(builder, id);
    UserTable.addIsActivated(builder, isActivated);
    return UserTable.endUserTable(builder);
  }

  public static void startUserTable(FlatBufferBuilder builder) {
    // The 10 is the field count, covering slots 0 to 9; add calls must come after it, and no other
    // object may be started before endUserTable.
    builder.startObject(10);
  }

  public static void addId(FlatBufferBuilder builder, int id) {
    // The builder writes the value only when it differs from the default 0, unless it forces
    // defaults.
    builder.addInt(0, id, 0);
  }

  public static void addLocalProjectId(FlatBufferBuilder builder, int localProjectId) {
    builder.addInt(1, localProjectId, 0);
  }

  public static void addEmail(FlatBufferBuilder builder, int emailOffset) {
    // An offset of 0 equals the default, so the email is left out and email() returns null.
    builder.addOffset(2, emailOffset, 0);
  }

  public static void addName(FlatBufferBuilder builder, int nameOffset) {
    builder.addOffset(3, nameOffset, 0);
  }

  public static void addBalance(FlatBufferBuilder builder, int balance) {
    builder.addInt(4, balance, 0);
  }

  public static void addCreatedAt(FlatBufferBuilder builder, int createdAtOffset) {
    builder.addOffset(5, createdAtOffset, 0);
  }

  public static void addRegionId(FlatBufferBuilder builder, int regionIdOffset) {
    builder.addOffset(6, regionIdOffset, 0);
  }

  public static void addRegion(FlatBufferBuilder builder, int regionOffset) {
    builder.addOffset(7, regionOffset, 0);
  }

  public static void addIsActivated(FlatBufferBuilder builder, boolean isActivated) {
    // false is the default and is left out, which isActivated() reads back as false.
    builder.addBoolean(8, isActivated, false);
  }

  public static void addAdditionalInfo(FlatBufferBuilder builder, int additionalInfoOffset) {
    builder.addOffset(9, additionalInfoOffset, 0);
  }

  public static int endUserTable(FlatBufferBuilder builder) {
    // Writes the vtable for the slots added since the start and returns the table's offset, which
    // the caller hands to builder.finish or to a parent table.
    return builder.endObject();
  }
}
