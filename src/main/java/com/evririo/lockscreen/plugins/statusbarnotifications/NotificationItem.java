/*
 * Represents one row of the notifications list: a prebuilt view, an optional key, a post time and
 * an integer type, ordered newest first and compared for equality by key. NotificationItemBuilder
 * collects a title, icon, type and click callback. Its build method then inflates the missed event
 * layout, fills in the icon, heading, time, description and action buttons, and sets a
 * pressed-state background chosen from the first text color. Subclasses fill the protected fields
 * themselves instead of going through the builder.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 *
 * Basic class representing single notification item.
 *
 */
public class NotificationItem implements Comparable
{

    protected View mView;
    protected String mKey;
    /**
     * Defaults to construction time; build replaces it with the builder's time when one is set.
     */
    protected long mPostTime = System.currentTimeMillis();
    /**
     * The adapter treats 4 as an ad row, and hides the contents of every type except 0 when
     * notifications are disabled.
     */
    protected int mType;

    private Runnable mCallback;

    @Override
    public int compareTo(Object o)
    {
        return compareByPostTime((NotificationItem) o);
    }

    /**
     * Compares this notification with given notification by postTime
     * @param b2 object to compare.
     * @return
     * <ul>
     *   <li>{@code -1} if postTime is grater,
     *   <li>{@code 0} if postTime is equal,
     *   <li>{@code 1} otherwise
     * </ul>
     */
    public int compareByPostTime(NotificationItem b2)
    {
        long first = getPostTime();
        long second = b2.getPostTime();

        // Newest first: post times 200 and 100 give -1, so in an ascending sort the 200 item comes
        // before the 100 item.
        return (first > second) ? -1 : ((first == second) ? 0 : 1);
    }

    /**
     * @return resulting view to display in adapter.
     */
    public View getView()
    {
        return mView;
    }

    public String getKey()
    {
        return mKey;
    }

    /**
     * @return notification post time
     */
    public long getPostTime()
    {
        return mPostTime;
    }

    public Runnable getCallback()
    {
        return mCallback;
    }

    public int getType()
    {
        return mType;
    }

    @Override
    public boolean equals(Object o)
    {
        // Without a key, equality falls back to Object identity, and hashCode below does the same,
        // so a keyless item equals only itself.
        if (mKey == null)
        {
            return super.equals(o);
        }
        if (!(o instanceof NotificationItem))
        {
            return false;
        }
        // Items with the same key are equal even if their views or times differ, which lets the
        // adapter's sets match a reposted notification to its earlier copy.
        return mKey.equals(((NotificationItem) o).getKey());
    }

    @Override
    public int hashCode()
    {
        return (mKey == null) ? super.hashCode() : mKey.hashCode();
    }

    private static final class NotificationAction
    {
        public int icon;
        public CharSequence title;
        public Runnable clickCallback;
    }

    /**
     *
     * Builder helps to construct {@link NotificationItem notifications}.
     *
     */
    public static final class NotificationItemBuilder
    {
        private int mId = 0;

        private Runnable mCallback = null;
        private Runnable mClickCallback = null;

        private Context mContext;
        private String mKey;
        private Calendar mTime;
        private CharSequence mTitle = "";
        private CharSequence mDescription = "";
        private Drawable mIcon;
        private int mGroupCount = 1;
        private int mType = 0;

        private ArrayList<NotificationAction> mActions = new ArrayList<>(3);

        public NotificationItemBuilder(final Context context)
        {
            // The application context is kept, so inflation and resource lookups in build use it
            // rather than the caller's context.
            mContext = context.getApplicationContext();
        }

        public NotificationItemBuilder setIcon(Drawable icon)
        {
            this.mIcon = icon;
            return this;
        }

        public NotificationItemBuilder setTitle(CharSequence title)
        {
            this.mTitle = title;
            return this;
        }

        public NotificationItemBuilder setType(int type)
        {
            mType = type;
            return this;
        }

        public NotificationItemBuilder setClickCallback(Runnable clickCallback)
        {
            mClickCallback = clickCallback;
            return this;
        }

        public NotificationItem build()
        {
            // The app locale is used both for the group count suffix and for the weekday name in
            // the time text.
            Locale appLocale = AppUtils.getLocale(mContext.getResources().getConfiguration());
            NotificationItem result = new NotificationItem();
            result.mKey = mKey;
            result.mType = mType;
            result.mCallback = mCallback;

            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            ViewGroup contents = (ViewGroup) layoutInflater.inflate(R.layout.missed_event_template, null, false);

            Drawable drawable = mIcon;
            if (drawable != null)
            {
                ImageView icon = (ImageView) contents.findViewById(android.support.v4.R.id.icon);
                icon.setImageDrawable(drawable);
                icon.setVisibility(View.VISIBLE);
            }
            TextView title = (TextView) contents.findViewById(android.support.v4.R.id.title);
            SpannableStringBuilder heading = new SpannableStringBuilder();
            heading.append(this.mTitle);
            // Example: title Mail with group count 3 gives the heading Mail (3), and the span from
            // 4 to 8 makes only the suffix bold.
            if (mGroupCount > 1 )
            {
                heading.append(String.format(appLocale," (%d)", mGroupCount));
                heading.setSpan(new StyleSpan(Typeface.BOLD), mTitle.length(), heading.length(), Spanned.SPAN_COMPOSING);
            }
            title.setText(heading, TextView.BufferType.SPANNABLE);


            if (this.mTime != null)
            {
                TextView timeMessage = (TextView) contents.findViewById(android.support.v4.R.id.time);
                timeMessage.setText(formatTime(this.mTime, appLocale));
                timeMessage.setVisibility(View.VISIBLE);

                // The post time used for sorting follows the supplied time rather than the moment
                // of the build.
                result.mPostTime = this.mTime.getTimeInMillis();
            }

            TextView description = (TextView) contents.findViewById(R.id.big_text);
            description.setText(this.mDescription);

            if (this.mActions.size() > 0)
            {
                // The divider and the actions container are changed only when actions exist;
                // otherwise they stay as inflated.
                addActionViews(contents);
            }

            if (this.mClickCallback != null)
            {
                contents.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        mClickCallback.run();

                    }
                });
            }

            // The background is derived from the color of the first text view in the filled
            // layout.
            com.handmark.pulltorefresh.library.internal.ViewCompat.setBackground(contents, NotificationViewUtils.createRippleBackground(mContext, contents));
            result.mView = contents;
            return result;
        }

        @SuppressLint("NewApi")
        private void addActionViews(View contents)
        {
            contents.findViewById(android.support.v4.R.id.action_divider).setVisibility(View.VISIBLE);
            LinearLayout actions = (LinearLayout) contents.findViewById(android.support.v4.R.id.actions);
            actions.setVisibility(View.VISIBLE);
            for (final NotificationAction action : mActions)
            {
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                TextView actionButton = (TextView) layoutInflater.inflate(R.layout.missed_event_action_template, actions, false);
                actionButton.setText(action.title);
                // Resources.getDrawable with a theme needs API 21, which is why this method
                // suppresses the NewApi lint check.
                actionButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(action.icon, mContext.getTheme()), null, null, null);

                if (action.clickCallback != null)
                {
                    actionButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            action.clickCallback.run();
                        }
                    });
                    // Buttons without a click callback are inflated but never added, so only
                    // buttons that do something appear.
                    actions.addView(actionButton);
                }
            }
        }

        private String formatTime(final Calendar time, final Locale appLocale)
        {
            // kk is the 1 to 24 hour field, so half past midnight prints as 24:30; on other days
            // the weekday name comes first, e.g. Monday 09:05.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE kk:mm", appLocale);
            // For today only the time is shown, with a leading space, e.g. " 09:05".
            if (DateUtils.isToday(time.getTimeInMillis()))
                dateFormat.applyPattern(" kk:mm");
            return "" + dateFormat.format(time.getTime());
        }

    }

    /**
     * Protected, so items come from the builder or from subclasses.
     */
    protected NotificationItem()
    {
    }
}
