package com.evririo.lockscreen.plugins.rss.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;
import android.util.Xml;

import com.evririo.lockscreen.customization.NetworkFactory;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

/**
 * Reads an RSS 2.0 or Atom feed from its URL. The description of an item is HTML; with splitting on, its first
 * image becomes the message image (unless the item names one) and the rest the message text.
 */
public class HtmlRssFeedSource implements FeedSource {

    private static final String TAG = HtmlRssFeedSource.class.getSimpleName();

    private static final Pattern IMG_PATTERN =
            Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);

    private final String url;
    private final boolean splitHtml;
    private final Context context;

    /**
     * @param url the address of the feed
     * @param splitHtml whether item descriptions go through {@link #splitDescription}
     * @param context a context, to check the network
     */
    public HtmlRssFeedSource(String url, boolean splitHtml, Context context) {
        this.url = url;
        this.splitHtml = splitHtml;
        this.context = context;
    }

    @Override
    public List<FeedMessage> fetch() throws IOException, ParseException {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            throw new IOException("no network");
        }
        final Request request = new Request.Builder().url(url).get().build();
        final okhttp3.Response response =
                FirebasePerfOkHttpClient.execute(NetworkFactory.getHttpClient().newCall(request));
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return parse(response.body().charStream());
        } finally {
            response.close();
        }
    }

    /**
     * Reads the items of an RSS or Atom document; items without a title or link are left out.
     */
    List<FeedMessage> parse(Reader reader) throws IOException, ParseException {
        final List<FeedMessage> messages = new ArrayList<>();
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            ItemBuilder item = null;
            String text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                final String name = event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG
                        ? parser.getName() : null;
                if (event == XmlPullParser.START_TAG) {
                    text = null;
                    if ("item".equals(name) || "entry".equals(name)) {
                        item = new ItemBuilder();
                    } else if (item != null) {
                        item.startTag(name, parser);
                    }
                } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                    text = text == null ? parser.getText() : text + parser.getText();
                } else if (event == XmlPullParser.END_TAG && item != null) {
                    if ("item".equals(name) || "entry".equals(name)) {
                        final FeedMessage message = item.build();
                        if (message.isValid()) {
                            messages.add(message);
                        }
                        item = null;
                    } else {
                        item.endTag(name, text);
                    }
                    text = null;
                }
            }
        } catch (XmlPullParserException e) {
            throw new ParseException(e);
        }
        Logger.d(TAG, "parsed " + messages.size() + " messages from " + url);
        return messages;
    }

    /**
     * Splits the HTML description of an item into its first image and the rest.
     *
     * @param descriptionSeed the HTML description
     * @param message the message being built
     * @return the address of the first image (null if none) and the description without its images
     */
    protected Pair<String, String> splitDescription(final String descriptionSeed, final FeedMessage message) {
        final Matcher matcher = IMG_PATTERN.matcher(descriptionSeed);
        final String image = matcher.find() ? matcher.group(1) : null;
        return Pair.create(image, IMG_PATTERN.matcher(descriptionSeed).replaceAll(""));
    }

    /**
     * The fields of one item as they are read.
     */
    private class ItemBuilder {
        String title;
        String link;
        String date;
        String description;
        String content;
        String image;

        void startTag(String name, XmlPullParser parser) {
            if ("link".equals(name) && parser.getAttributeValue(null, "href") != null) {
                // Atom: the alternate (or only) link of the entry
                final String rel = parser.getAttributeValue(null, "rel");
                if (rel == null || "alternate".equals(rel)) {
                    link = parser.getAttributeValue(null, "href");
                }
            } else if ("enclosure".equals(name) || "content".equals(name) || "thumbnail".equals(name)) {
                final String type = parser.getAttributeValue(null, "type");
                final String imageUrl = parser.getAttributeValue(null, "url");
                if (image == null && imageUrl != null && (type == null || type.startsWith("image"))) {
                    image = imageUrl;
                }
            }
        }

        void endTag(String name, String text) {
            if (text == null) {
                return;
            }
            if ("title".equals(name)) {
                title = text;
            } else if ("link".equals(name) && link == null) {
                link = text.trim();
            } else if ("pubDate".equals(name) || "published".equals(name) || "date".equals(name)
                    || ("updated".equals(name) && date == null)) {
                date = text;
            } else if ("description".equals(name) || "summary".equals(name)) {
                description = text;
            } else if ("encoded".equals(name) || "content".equals(name)) {
                content = text;
            }
        }

        FeedMessage build() {
            final FeedMessage message = new FeedMessage();
            message.setTitle(title != null ? title : "");
            message.setLink(link);
            if (date != null) {
                message.setDateText(date);
            }
            String seed = description != null ? description : content != null ? content : "";
            String imageUrl = image;
            if (splitHtml) {
                final Pair<String, String> split = splitDescription(seed, message);
                if (imageUrl == null) {
                    imageUrl = split.first;
                }
                seed = split.second;
            }
            message.setDescription(seed);
            message.setImageUrl(imageUrl);
            return message;
        }
    }
}
