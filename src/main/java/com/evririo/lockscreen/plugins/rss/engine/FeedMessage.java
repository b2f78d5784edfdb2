package com.evririo.lockscreen.plugins.rss.engine;

import android.net.Uri;
import android.text.TextUtils;

import com.evririo.lockscreen.plugins.rss.feedAbstract.RSSArrayAdapter;
import com.evririo.lockscreen.plugins.rss.feedAbstract.attachment.FeedAttachment;
import com.evririo.lockscreen.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents one RSS message.
 */
public class FeedMessage implements Comparable {

  /** Message title */
  private String title;
  /** Message link {@link Uri} */
  private Uri link;
  /** Image link */
  private String imageUrl;
  /** Message description */
  private String description;

    private       String                impressionUrl = null;
    private       Float                 rating;
    private       RSSArrayAdapter.ViewType viewType =
            RSSArrayAdapter.ViewType.NORMAL;  //default

  /** Message date */
  private Date date = new Date();
    private String dateText;

  /** Attachment content */
  private FeedAttachment payload;

  /**
   * Formats are tried in array order and the first one that parses wins. parse(String) need not
   * consume the whole input, so the date-only format comes last and a time after a yyyy-MM-dd
   * date is read by the earlier formats. Day and month names are matched in English.
   */
  private static final SimpleDateFormat[] DATE_FORMATS = new SimpleDateFormat[]{
      // RFC 822
    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US),
    // RFC 3339
    new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ", Locale.getDefault()),
    // date and time without seconds
    new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault()),
    // RFC 822 without the time zone
    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US),
      // YYYY-MM-DD
      new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) };

  /**
   * Ordering is by date only, newest first, while equals also looks at title, link and
   * description.
   */
  @Override
  public int compareTo(Object another) {
    return compareDate((FeedMessage) another);
  }

  /**
   * @return the title
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * External url to image to display
   * 
   * @return the imageUrl
   */
  public String getImageUrl() {
    return imageUrl;
  }

  /**
   * @param imageUrl
   *        the imageUrl to set
   */
  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  /**
   * @param title
   *        the title to set
   */
  public void setTitle(String title) {
    // The title is trimmed, passed through Strings.nullToEmpty and then fromHtml, and stored as plain text. A
    // null title throws NullPointerException.
    this.title = AppUtils.fromHtml(com.google.common.base.Strings.nullToEmpty(title.trim())).toString();
  }

  /**
   * @return the link to the content
   */
  public Uri getLink() {
    return this.link;
  }

  /**
   * @param link
   *        the link to set. Can be <code>null</code>
   */
  public void setLink(String link) {
    // A null or empty link leaves the current link unchanged, which is null by default, and
    // isValid then fails.
    if (!TextUtils.isEmpty(link)) {
      this.link = Uri.parse(link);
    }
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * @param description
   *        the description to set
   */
  public void setDescription(String description) {
    // Same processing as the title; a null description throws NullPointerException.
    this.description = AppUtils.fromHtml(com.google.common.base.Strings.nullToEmpty(description.trim())).toString();
  }

  /**
   * @return the date
   */
  public Date getDate() {
    return this.date;
  }

    /**
     * @return the date string
     */
    public String getDateText() {
        return dateText;
    }

  /**
   * @param dateString
   *        the date to set
   */

  public void setDateText(String dateString) {
      // The raw text is kept even when no format matches; date then keeps its previous value,
      // which starts as the creation time. A null string is stored first and then throws
      // NullPointerException at trim().
      this.dateText = dateString;
      for (SimpleDateFormat formater : DATE_FORMATS) {
        // SimpleDateFormat is not thread safe, must be synchronized
        synchronized (formater) {
          try {
                this.date = formater.parse(dateString.trim());
            // Parsed successfully
            return;
          }
          catch (java.text.ParseException consumed) {
            // try the next format
          }
        }
    }
  }

  @Override
  public String toString() {
        return "Title: " + title + "\nDate: " + getDateText() + "\nLink: " + link
        + "\nDescription: " + description + "\nImg:\n" + imageUrl;
  }

  /**
   * Uses the same four fields as equals; keep the two in step.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((date == null) ? 0 : date.hashCode());
    result = prime * result + ((description == null) ? 0 : description.hashCode());
    result = prime * result + ((link == null) ? 0 : link.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    return result;
  }

  /**
   * Rating, image, impression URL, payload and raw date text take no part in equality.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FeedMessage other = (FeedMessage) obj;
    if (date == null) {
      if (other.date != null)
        return false;
    } else if (!date.equals(other.date))
      return false;
    if (description == null) {
      if (other.description != null)
        return false;
    } else if (!description.equals(other.description))
      return false;
    if (link == null) {
      if (other.link != null)
        return false;
    } else if (!link.equals(other.link))
      return false;
    if (title == null) {
      if (other.title != null)
        return false;
    } else if (!title.equals(other.title))
      return false;
    return true;
  }

  /**
   * Compares dates in the way defined by {@link Comparable} interface
   * 
   * @param o
   *        the message to compare with
   * @return 1 if <code>o</code> is <code>null</code>, otherwise the comparison of its date with this date
   */
  public int compareDate(FeedMessage o) {
    // The argument's date is compared with this one, which reverses the natural order, so sorting
    // puts newest first. Example: this dated Jan 1 and o dated Jan 2 gives 1, so this sorts after
    // o.
    return o != null ? o.date.compareTo(this.date) : 1;
  }

  /**
   * Checks if the message contains all necessary data to be valid, and can be displayed. Currently
   * checks accordance to following:
   * <ul>
   * <li> {@link #title} is not empty</li><br/>
   * <li> {@link #link} != null</li><br/>
   * <li> {@link #date} != null</li>
   * </ul>
   * 
   * @return whether the message is valid
   */
  public boolean isValid() {
    // The date starts as the creation time and is only replaced by successful parses, so the date
    // check passes even when the date text did not parse.
    return !TextUtils.isEmpty(title) && link != null && date != null;
  }

    public void setImpressionUrl(final String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setRating(final Float rating) {
        this.rating = rating;
    }

    public Float getRating() {
        return rating;
    }

    public FeedAttachment getPayload() {
        return payload;
    }

    public RSSArrayAdapter.ViewType getViewType() {
        return this.viewType;
    }
}
