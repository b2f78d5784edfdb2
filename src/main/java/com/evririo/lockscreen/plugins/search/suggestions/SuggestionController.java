/*
 * Queries the history, app and contact providers in parallel and merges their results into one
 * list for the adapter. search cancels any running SuggestionQueryTask and starts a new one. In
 * the background the task submits one callable per provider to a four-thread pool, waits on the
 * futures in provider order, and builds the list. Each group is capped by how many groups returned
 * anything, and an EMPTY item separates groups. Unless cancelled, onPostExecute passes the list to
 * the adapter and the host. destroy stops the task and shuts down the pool, after which search
 * does nothing.
 */
package com.evririo.lockscreen.plugins.search.suggestions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.BaseAdapter;

import com.evririo.lockscreen.plugins.search.SearchHost;
import com.evririo.lockscreen.plugins.search.persistent.SearchDatabase;
import com.evririo.lockscreen.statistics.GA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SuggestionController {
    
    private static final String TAG = SuggestionController.class.getName();
    
    private Context mContext;
    private SuggestionsAdapter adapter;
    
    /**
     * A LinkedHashMap, so providers are submitted and merged in insertion order: HISTORY, APP,
     * CONTACTS.
     */
    private HashMap<SuggestionType, SuggestionProvider> providers = new LinkedHashMap<SuggestionType, SuggestionProvider>(); 
    /**
     * Shared by all tasks. Four threads are enough for the three providers to run at the same
     * time.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    
    private SearchHost searchCallback;
    
    private String currentQuery;
    
    /**
     * Set in search and cleared in deliverResults. Both run on the main thread, since AsyncTask is
     * started from there and runs onPostExecute there.
     */
    private SuggestionQueryTask queryTask;

    /**
     * These two instances are reused in every result list; emptyItem is the group separator.
     */
    private Suggestion emptyItem;
    private Suggestion clearHistoryItem;

    public SuggestionController(Context context, SearchHost callback){
        // The application context is kept here, which is why openSuggestion adds
        // FLAG_ACTIVITY_NEW_TASK before starting activities. The adapter and the providers receive
        // the context as passed in.
        this.mContext = context.getApplicationContext();
        this.adapter = new SuggestionsAdapter(context, this);
        emptyItem = new Suggestion();
        emptyItem.setType(SuggestionType.EMPTY);
        clearHistoryItem = new Suggestion();
        clearHistoryItem.setType(SuggestionType.CLEAR_HISTORY);
        
        this.searchCallback = callback;
        providers.put(SuggestionType.HISTORY, new HistorySuggestionProvider(context));
        providers.put(SuggestionType.APP, new AppSuggestionProvider(context));
        providers.put(SuggestionType.CONTACTS, new ContactSuggestionProvider(context));

    }
    

    public void search(String searchText) {
        if (queryTask!=null && !queryTask.isCancelled()) {
            // cancel(true) interrupts the worker thread. The cancelled flag also makes
            // deliverResults drop the older task's results.
            queryTask.cancel(true);
        }
        
        // After destroy has shut down the executor, no task is started and the text is ignored.
        if (!executor.isShutdown()) {
            currentQuery = searchText;
            queryTask = new SuggestionQueryTask();
            queryTask.execute(searchText);
        }   
    }

    private void showSuggestions(List<Suggestion> suggestions) {
        adapter.setSuggestions(suggestions);
        // currentQuery holds the text of the latest search, which is the query of the task being
        // delivered because any older task was cancelled.
        searchCallback.setQueryHint(currentQuery);
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void destroy() {
        if (queryTask!=null && !queryTask.isCancelled()) {
            queryTask.cancel(true);
        }
        executor.shutdownNow();
    }
    
    boolean openSuggestion(final Suggestion suggestion) {
        boolean result = false;
        // Types not handled here, such as EMPTY, leave result false. TRENDING and WEB_AUTOCOMPLETE
        // do the same as HISTORY.
        switch (suggestion.getType()) {
            case TRENDING:
            case WEB_AUTOCOMPLETE:
                searchCallback.submitQuery(suggestion.getQuery());
                searchCallback.setQueryText("History");
                result = true;
                break;
            case HISTORY: {
                searchCallback.submitQuery(suggestion.getQuery());
                searchCallback.setQueryText("History");
                result = true;
                break;
            }
            case SEARCH_WEB: {
                searchCallback.submitQuery(suggestion.getQuery());
                searchCallback.setQueryText("Native");
                result = true;
                break;
            }
            case CONTACTS: {
                // The id string from ContactSuggestionProvider is appended to Contacts.CONTENT_URI
                // to open that contact.
                String id = (String) suggestion.getData();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                
                // Reporting reads the host's plugin and provider entity, so both must be set when
                // a contact is opened.
                GA.getInstance(mContext).reportPluginSearch(searchCallback.getPlugin().getPluginId(),
                        searchCallback.getProviderEntity().getName(),
                        "Contacts", "NA");
                result = true;
                break;
            }
            case APP: {
                String packageName = (String) suggestion.getData();
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage gives null for a package that has no launcher activity
                // or is no longer installed; the method then returns false without reporting.
                if (intent == null) {
                    break;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                
                GA.getInstance(mContext).reportPluginSearch(searchCallback.getPlugin().getPluginId(), 
                        searchCallback.getProviderEntity().getName(), "Apps", "NA");
                
                result = true;
                break;
            }
            case CLEAR_HISTORY:
                // Clears only the query text through the host. Stored history is removed by
                // clearHistory.
                searchCallback.clearQuery();
                result = true;
                break;
        }
        return result;
    }

    public void clearHistory() {
        SearchDatabase db = SearchDatabase.getInstance(mContext);
        // The boolean from SearchDatabase.clearHistory is discarded.
        db.clearHistory();
    }

    private class SuggestionQueryTask extends AsyncTask <String, Void, List<Suggestion>> {
        
        @Override
        protected List<Suggestion> doInBackground(String... params) {
            return searchSuggestions(params);
        }

        @Override
        protected void onPostExecute(List<Suggestion> suggestions) {
            deliverResults(suggestions);
        }
        
        protected List<Suggestion> searchSuggestions(String... params) {
            // The text passed to execute, which may be null or empty; providers handle that
            // themselves.
            String query = params[0];

            HashMap<SuggestionType, Future<List<Suggestion>>> futures = new LinkedHashMap<SuggestionType, Future<List<Suggestion>>>();
            for (final SuggestionType providerType: providers.keySet()) {
                // Checked before each submit, so a task that has been replaced stops queuing
                // provider work.
                if (isCancelled())
                    break;
                Callable<List<Suggestion>> callable = new Callable<List<Suggestion>>() {
                    @Override
                    public List<Suggestion> call() throws Exception {
                        return queryProvider();
                    }
                    
                    public List<Suggestion> queryProvider() throws Exception {
                        // Checked again when a pool thread picks it up, so the queued callables of
                        // a cancelled task return null without querying.
                        return isCancelled() ? 
                                null : providers.get(providerType).getSuggestions(query);
                    }
                };
                futures.put(providerType, executor.submit(callable));
            }
            
            HashMap<SuggestionType, List<Suggestion>> result = new LinkedHashMap<SuggestionType, List<Suggestion>>();
            int nonEmptyHistory = 0;
            int nonEmptyResults = 0;
            for (SuggestionType providerType: futures.keySet()) {
                if (isCancelled()) {
                    // Once cancelled, each remaining future is cancelled with interruption instead
                    // of being waited on.
                    futures.get(providerType).cancel(true);
                } else {
                    try {
                        // Blocks until that provider finishes. An interrupt from cancel(true)
                        // gives InterruptedException, and an exception thrown by the provider
                        // gives ExecutionException; both record a null list.
                        List<Suggestion> suggestions = futures.get(providerType).get();
                        if (suggestions!=null && suggestions.size()>0 ) {
                            // History and autocomplete are counted apart from the other groups so
                            // that, below, together they add only one to nonEmptyResults.
                            if (providerType == SuggestionType.WEB_AUTOCOMPLETE || 
                                    providerType == SuggestionType.HISTORY) {
                                nonEmptyHistory++;
                            } else {
                                nonEmptyResults++;
                            }
                        } 
                        
                        result.put(providerType, suggestions);
                    } catch (InterruptedException e) {
                        result.put(providerType, null);
                    } catch (ExecutionException e) {
                        result.put(providerType, null);
                    }
                }
            }
            
            List<Suggestion> finalResult = null;
            if (!isCancelled()) {
                // Example: history, apps and contacts all return items, so nonEmptyHistory is 1
                // and nonEmptyResults goes from 2 to 3.
                if (nonEmptyHistory>0) {
                    nonEmptyResults++;
                }
                
                finalResult = new ArrayList<Suggestion>();

                if (query!=null && !query.isEmpty()) {

                    int maxhistory;
                    // Caps by group count: 0 or 1 groups allow 6 history and 6 per group; 2 groups
                    // allow 3 and 3; 3 groups allow 3 and 2. Example with 3 groups: up to 3
                    // history items, 2 apps and 2 contacts, plus separators.
                    if (nonEmptyResults > 1) { 
                        maxhistory = 3;
                    } else {
                        maxhistory = 6;
                    }
                    
                    int maxresults;
                    if (nonEmptyResults>2) {
                        maxresults = 2;                        
                    } else if (nonEmptyResults>1) {
                        maxresults = 3;
                    } else {
                        maxresults = 6;
                    }
                    
                    
                    
                    List<Suggestion> historySuggestions;
                    historySuggestions = result.get(SuggestionType.HISTORY);
                    if (historySuggestions!=null) {
                        // Removed so the loop over the remaining providers does not add history a
                        // second time.
                        result.remove(SuggestionType.HISTORY);
                        appendSuggestions(historySuggestions, finalResult, maxhistory);
                    }
                    
                    List<Suggestion> autocompleteSuggestions;
                    autocompleteSuggestions = result.get(SuggestionType.WEB_AUTOCOMPLETE) ;
                    if (autocompleteSuggestions!=null) {
                        result.remove(SuggestionType.WEB_AUTOCOMPLETE);
                        // Autocomplete fills the history slots left over. The size includes the
                        // separator added after history. Example: maxhistory 6 with 2 history
                        // items gives size 3, so 3 autocomplete items fit.
                        if (finalResult.size()<maxhistory) {
                            appendSuggestions(autocompleteSuggestions, finalResult, maxhistory-finalResult.size());
                        }
                    }
                    
                    // The remaining providers in insertion order, APP then CONTACTS, each capped
                    // at maxresults.
                    for (SuggestionType providerType: result.keySet()) {
                        List<Suggestion> suggestions = result.get(providerType);
                        
                        if (suggestions!=null && suggestions.size()!=0) {
                            appendSuggestions(suggestions, finalResult, maxresults);
                        }
                    }
                    
                    if (finalResult.size()>0) {
                        int last = finalResult.size()-1;
                        // Removes the final separator, so the list does not end with an empty row.
                        if (finalResult.get(last).getType() == SuggestionType.EMPTY) {
                            finalResult.remove(last);
                        }
                    } else {
                        // When no provider returned anything, a single SEARCH_WEB item carries the
                        // query; openSuggestion submits it.
                        Suggestion finalItem = new Suggestion();
                        finalItem.setQuery(query);
                        finalItem.setType(SuggestionType.SEARCH_WEB);
                        finalResult.add(finalItem);
                    }
                } else {
                    // For a null or empty query, all recent history, up to the 100 the database
                    // returns, is shown uncapped, followed by the clear-history item and no
                    // separator.
                    List<Suggestion> historySuggestion = result.get(SuggestionType.HISTORY);
                    
                    if (historySuggestion != null && historySuggestion.size()>0) {
                        finalResult.addAll(historySuggestion);
                        finalResult.add(clearHistoryItem);
                    }
                }
            }
            
            // null when the task was cancelled; deliverResults ignores null.
            return finalResult;
        }

        private void appendSuggestions(
                List<Suggestion> source, List<Suggestion> target, int limit) {
            int count=0;
            for (Suggestion suggestion: source) {
                if (count>=limit)
                    break;
                target.add(suggestion);
                count++;
            }
            // a separator item follows each non-empty group
            if (source.size()>0) {
                target.add(emptyItem);
            }
        }

        protected void deliverResults(List<Suggestion> suggestions) {
            // Cleared first, so a later search does not try to cancel a task that has already
            // finished.
            queryTask = null;
            
            if (!isCancelled() && suggestions!=null) {
                showSuggestions(suggestions);
            }
        }
    }


}
