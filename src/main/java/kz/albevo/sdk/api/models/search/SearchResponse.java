/*
 * Holds one page of search results: the paging window (limit and offset), the total match count,
 * the matched identifiers and the advertisement objects. It moves this data across Android
 * Parcels. The Parcel constructor reads the fields in the same order that writeToParcel writes
 * them, so the two must be changed together. Equality and the hash both cover all five fields.
 */
package kz.albevo.sdk.api.models.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;

/**
 * Этот класс содержит ответ поиска.
 */
public class SearchResponse implements Parcelable
{

  public static final String SEARCH_RESPONSE_LIMIT = "limit";
  public static final String SEARCH_RESPONSE_OFFSET = "offset";
  public static final String SEARCH_RESPONSE_NB_TOTAL = "nbTotal";
  public static final String SEARCH_RESPONSE_IDENTIFIERS = "identifiers";
  public static final String SEARCH_RESPONSE_ADVERTISEMENTS = "adverts";
  /**
   * Rebuilds instances through the Parcel constructor; newArray only allocates an empty array of
   * the requested size.
   */
  public static final Parcelable.Creator<SearchResponse> CREATOR = new Parcelable.Creator<SearchResponse>()
  {
    @Override
    public SearchResponse createFromParcel(Parcel pc)
    {
      return new SearchResponse(pc);
    }

    @Override
    public SearchResponse[] newArray(int size)
    {
      return new SearchResponse[size];
    }
  };
  private long limit;
  private long offset;
  private long total;
  private List<Long> identifiers;
  private List<Advertisement> advertisements;

  /**
   * Both lists are stored as given, not copied, so later changes the caller makes to them show
   * through this object.
   */
  public SearchResponse(long limit,
                        long offset,
                        long total,
                        List<Long> identifiers,
                        List<Advertisement> advertisements)
  {
    this.limit = limit;
    this.offset = offset;
    this.total = total;
    this.identifiers = identifiers;
    this.advertisements = advertisements;
  }

  public SearchResponse(Parcel pc)
  {
    // The read order must match writeToParcel: the three longs first, then the identifier list,
    // then the advertisement list.
    limit = pc.readLong();
    offset = pc.readLong();
    total = pc.readLong();
    // readValue returns Object, so each list comes back through an unchecked cast; the class's own
    // loader is passed so that Advertisement elements can be recreated.
    identifiers = (List<Long>) pc.readValue(getClass().getClassLoader());
    advertisements = (List<Advertisement>) pc.readValue(getClass().getClassLoader());
  }

  public long getLimit()
  {
    return limit;
  }

  public void setLimit(long limit)
  {
    this.limit = limit;
  }

  public long getOffset()
  {
    return offset;
  }

  public void setOffset(long offset)
  {
    this.offset = offset;
  }

  public long getTotal()
  {
    return total;
  }

  public void setTotal(long total)
  {
    this.total = total;
  }

  public List<Long> getIdentifiers()
  {
    return identifiers;
  }

  public void setIdentifiers(List<Long> identifiers)
  {
    this.identifiers = identifiers;
  }

  public List<Advertisement> getAdvertisements()
  {
    return advertisements;
  }

  public void setAdvertisements(List<Advertisement> advertisements)
  {
    this.advertisements = advertisements;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof SearchResponse))
    {
      return false;
    }

    SearchResponse that = (SearchResponse) o;

    // The three counters are compared before the lists because they are cheap to check and reject
    // most mismatches early.
    if (limit != that.limit)
    {
      return false;
    }
    if (total != that.total)
    {
      return false;
    }
    if (offset != that.offset)
    {
      return false;
    }
    if (advertisements != null ? !advertisements.equals(that.advertisements) : that.advertisements != null)
    {
      return false;
    }
    return identifiers != null ? identifiers.equals(that.identifiers) : that.identifiers == null;

  }

  @Override
  public int hashCode()
  {
    // Each long is folded into an int by XOR of its high and low 32 bits, the same way
    // Long.hashCode does it. For example, total 5 contributes 5. A null list contributes 0, which
    // matches equals treating two null lists as equal.
    int result = (int) (limit ^ (limit >>> 32));
    result = 31 * result + (int) (offset ^ (offset >>> 32));
    result = 31 * result + (int) (total ^ (total >>> 32));
    result = 31 * result + (identifiers != null ? identifiers.hashCode() : 0);
    result = 31 * result + (advertisements != null ? advertisements.hashCode() : 0);
    return result;
  }

  @Override
  public String toString()
  {
    return "SearchResponse{" +
           "limit=" + limit +
           ", offset=" + offset +
           ", total=" + total +
           ", identifiers=" + identifiers +
           ", advertisements=" + advertisements +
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
    dest.writeLong(limit);
    dest.writeLong(offset);
    dest.writeLong(total);
    // writeValue tags each list with its type, null included, so readValue in the Parcel
    // constructor can restore it.
    dest.writeValue(identifiers);
    dest.writeValue(advertisements);
  }
}
