/*
 * Suggests contacts by querying the contacts filter URI and then keeping only names in which every
 * query word begins some word of the name. The filter URI narrows the rows, and a regex built from
 * prefixPattern and wordPattern makes the final decision. Each kept row becomes a CONTACTS
 * suggestion whose data is the contact _ID as a String.
 */
package com.evririo.lockscreen.plugins.search.suggestions;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ContactSuggestionProvider extends SuggestionProvider {

    private static final String[] CONTACT_PROJECTION = {
        Contacts._ID,
        Contacts.LOOKUP_KEY,
        Contacts.DISPLAY_NAME,
        Contacts.PHOTO_THUMBNAIL_URI
    };
    private final Picasso picasso;
    
    /**
     * Wraps the joined lookaheads so that the whole name has to satisfy all of them.
     */
    private String prefixPattern = "^%s.*$";
    /**
     * One lookahead per query word: the word follows one or more non-word characters, or it starts
     * the name.
     */
    private String wordPattern = "(?=.*\\W+%s|^%s)";
    
    /**
     * Takes the Picasso instance directly; the public constructor supplies it from BitmapResolver.
     */
    ContactSuggestionProvider(Context context, Picasso picasso){
    	super(context);
    	this.picasso = picasso;
    }
    
    public ContactSuggestionProvider(Context context) {
        this(context, BitmapResolver.getInstance().getPicasso());
    }

    @Override
    public List<Suggestion> getSuggestions(String query) {
        List<Suggestion> result = null;
        
        // A null or empty query returns null, not an empty list.
        if (query!=null && !query.isEmpty()) {
            result = new ArrayList<Suggestion>();
            ContentResolver resolver = mContext.getContentResolver();
            
            // Uri.encode keeps spaces and slashes in the query inside one path segment.
            Uri lookup = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(query));
            Cursor c = resolver.query(lookup, CONTACT_PROJECTION, null, null, null);
            
            // Splitting on \W+ leaves only ASCII letters, digits and underscores in each word, so
            // the words can go into the regex without quoting. Example: "jo sm" gives
            // "^(?=.*\W+jo|^jo)(?=.*\W+sm|^sm).*$", which matches "John Smith".
            String[] words = query.split("\\W+");
            StringBuilder wordPatternBuilder = new StringBuilder();
            for (int i=0; i<words.length; i++) {
                wordPatternBuilder.append(String.format(wordPattern, words[i], words[i]));
            }
            // every word of the query has to start a word of the contact name
            Pattern p = Pattern.compile(String.format(prefixPattern, wordPatternBuilder), Pattern.CASE_INSENSITIVE);
            
            try{
                while (c != null && c.moveToNext()) {
                    int uid = c.getInt(c.getColumnIndexOrThrow(Contacts._ID));
                    String name = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
                    String uri = c.getString(c.getColumnIndexOrThrow(Contacts.PHOTO_THUMBNAIL_URI));
                    
                    if (p.matcher(name).matches()) {
                        Suggestion suggestion = new Suggestion();
                        suggestion.setQuery(name);
                        suggestion.setOriginalQuery(query);
                        suggestion.setType(SuggestionType.CONTACTS);
                        // openSuggestion casts this back to String and appends it to the contacts
                        // content URI.
                        suggestion.setData(String.valueOf(uid));                        
    
                        result.add(suggestion);
                    }
                }
            }finally{
                // Closed in finally so the cursor is released even if matching throws.
                if(c != null){
                    c.close();
                }
            }
            
        }
        
        return result;
    }

}
