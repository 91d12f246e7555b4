package kz.albevo.sdk.api.models.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import kz.albevo.sdk.util.Utils;

/**
 * Этот класс помогает указать структуру для сортировки.
 */
public class OrderBy implements Parcelable
{
  /**
   * DESCENDING is simply false, so either constant fits the isAscending argument.
   */
  public static final boolean ASCENDING = true;
  public static final boolean DESCENDING = !ASCENDING;
  public static final Parcelable.Creator<OrderBy> CREATOR = new Parcelable.Creator<OrderBy>()
  {
    @Override
    public OrderBy createFromParcel(Parcel pc)
    {
      return new OrderBy(pc);
    }

    @Override
    public OrderBy[] newArray(int size)
    {
      return new OrderBy[size];
    }
  };
  private String mName;
  private boolean mIsAscending;
  private boolean mIsSystem;
  private boolean mIsNonData;

  /**
   * Конструктор по умолчанию для сортировки.
   *
   * @param name        Имя параметра, который требуется сортировать ("rating", "date", etc).
   * @param isAscending Когда TRUE, сортировать по возрастанию. Иначе сортировать по убыванию.
   * @param isSystem    Если сортируемый параметр является пользовательским параметром, он
   *                    должен быть помечен как FALSE.
   */
  public OrderBy(String name, boolean isAscending, boolean isSystem)
  {
    // This constructor leaves mIsNonData false, so isRelevance() returns false.
    mName = name;
    mIsAscending = isAscending;
    mIsSystem = isSystem;
  }

  /**
   * Конструктор по умолчанию для сортировки.
   *
   * @param name        Имя параметра, который требуется сортировать ("rating", "date", etc).
   * @param isAscending Когда TRUE, сортировать по возрастанию. Иначе сортировать по убыванию.
   * @param isSystem    Если сортируемый параметр является пользовательским параметром, он
   *                    должен быть помечен как FALSE.
   * @param isNonData   Когда обьект описывает релевантную сортировку.
   */
  public OrderBy(String name, boolean isAscending, boolean isSystem, boolean isNonData)
  {
    this(name, isAscending, isSystem);
    mIsNonData = isNonData;
  }

  public OrderBy(Parcel pc)
  {
    // Fields are read in the order writeToParcel writes them: the name, then the ascending, system
    // and non-data flags as bytes 1 or 0. Changing one side requires changing the other.
    mName = pc.readString();
    mIsAscending = pc.readByte() == 1;
    mIsSystem = pc.readByte() == 1;
    mIsNonData = pc.readByte() == 1;
  }

  public String getName()
  {
    return mName;
  }

  public void setName(String name)
  {
    mName = name;
  }

  public boolean isAscending()
  {
    return mIsAscending;
  }

  public void setIsAscending(boolean ascending)
  {
    mIsAscending = ascending;
  }

  public boolean isSystem()
  {
    return mIsSystem;
  }

  public boolean isRelevance()
  {
    return mIsNonData;
  }

  public String getOrder()
  {
    return mIsAscending ? "asc" : "desc";
  }

  public Map<String, String> toMap()
  {
    // The map holds at most the keys "name" and "sort", with sort being "asc" or "desc".
    Map<String, String> order = new HashMap<>(2);
    //В случае если имя не задано то лучше отдать поиску ничего не сортируя :)
    if (!Utils.isEmpty(mName))
    {
      order.put("name", mName);
      order.put("sort", getOrder());
    }
    return order;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // A String argument matches by name alone, ignoring direction and flags.
    if (o instanceof String)
    {
      return mName != null && mName.equals(o);
    }
    if (!(o instanceof OrderBy))
    {
      return false;
    }

    OrderBy orderBy = (OrderBy) o;

    // Between two OrderBy objects only name and direction count. mIsSystem and mIsNonData don't
    // affect equality.
    return mIsAscending == orderBy.mIsAscending &&
           !(mName != null ? !mName.equals(orderBy.mName) : orderBy.mName != null);

  }

  @Override
  public int hashCode()
  {
    return mName != null ? mName.hashCode() : 0;
  }

  @Override
  public String toString()
  {
    return "OrderBy{" +
           "mName='" + mName + '\'' +
           ", mIsAscending=" + mIsAscending +
           '}';
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The write order must match the Parcel constructor: name, ascending, system, non-data.
    dest.writeString(mName);
    dest.writeByte((byte) (mIsAscending ? 1 : 0));
    dest.writeByte((byte) (mIsSystem ? 1 : 0));
    dest.writeByte((byte) (mIsNonData ? 1 : 0));
  }
}
