package com.evririo.lockscreen.plugins.search.suggestions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggestion list: one row per suggestion (its icon and text), a thin separator between groups; a row opens
 * its suggestion through the controller.
 */
public class SuggestionsAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_SEPARATOR = 1;

    private final Context context;
    private final SuggestionController controller;
    private List<Suggestion> suggestions = new ArrayList<>();

    public SuggestionsAdapter(Context context, SuggestionController controller) {
        this.context = context;
        this.controller = controller;
    }

    public void setSuggestions(List<Suggestion> suggestions) {
        this.suggestions = new ArrayList<>(suggestions);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Suggestion getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType() == SuggestionType.EMPTY ? VIEW_TYPE_SEPARATOR : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Suggestion suggestion = getItem(position);
        if (getItemViewType(position) == VIEW_TYPE_SEPARATOR) {
            return convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.search_suggestion_separator, parent, false);
        }
        final View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.search_suggestion_item, parent, false);
        final TextView text = (TextView) row.findViewById(R.id.suggestion_text);
        final ImageView icon = (ImageView) row.findViewById(R.id.suggestion_icon);
        if (suggestion.getType() == SuggestionType.CLEAR_HISTORY) {
            text.setText(R.string.clear_search_history);
        } else {
            text.setText(suggestion.getQuery());
        }
        icon.setImageDrawable(suggestion.getIcon());
        icon.setVisibility(suggestion.getIcon() != null ? View.VISIBLE : View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.openSuggestion(suggestion);
            }
        });
        return row;
    }
}
