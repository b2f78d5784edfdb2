/*
 * Builds a composite Hubbl source from one installed-app parser plus constant-keyword parsers for
 * randomly chosen entries of the hubbl_mix_keywords resource. Each parser asks for 3 items.
 */
package com.evririo.lockscreen.plugins.rss.engine.hubbl;

import android.content.Context;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.rss.engine.CompositeFeedSource;
import com.evririo.lockscreen.plugins.rss.engine.FeedSource;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HubblFeedParserFactory {
    public static FeedSource createParser(final String url, Context context) {

        final List<String> keywords = Arrays.asList(context.getResources().getStringArray(R.array.hubbl_mix_keywords));
        Collections.shuffle(keywords);

        final List<FeedSource> parsers = new ArrayList<>();
        parsers.add(new HubblFeedParserByInstalledApp(url, context, 3));

        // 2 - parsers.size() is 1 here, so at most one shuffled keyword is used and the composite
        // holds two sources, or one if the array is empty. addAll copies the lazy transformed
        // view, so those parsers are built now.
        parsers.addAll(Lists.transform(
                keywords.subList(0, Math.min(keywords.size(), 2 - parsers.size())),
                new Function<String, FeedSource>() {
                    @Override
                    public FeedSource apply(String keyword) {
                        return new HubblFeedParserByConstantKeyword(url, 3, keyword);
                    }
                }
        ));

        return new CompositeFeedSource(parsers);
    }

}
