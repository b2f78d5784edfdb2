package com.evririo.lockscreen.plugins.rss;

import com.evririo.lockscreen.IntCallback;
import com.evririo.lockscreen.plugins.INotification;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps an article count per page and exposes their sum as a glowing notification count.
 */
public class ArticleCountStore implements INotification{

    private int mCount = 0;
    private Map<Integer,Integer> pageCounts= new TreeMap<>();
    private Map<Integer,Long> timestamps= new TreeMap<>();
    private IntCallback listener;

    @Override
    public int getCount(){
        return mCount;
    }

    /**
     * Get timestamp when count was set
     */
    public synchronized long getTimestamp(int page){
        if(!timestamps.containsKey(page)){
            return 0L;
        }
        return timestamps.get(page);
    }

    /**
     * The first update for a page stores the count as given. Later updates add to the stored
     * count, capped at 12: for example, stored 10 plus 5 gives 12. The timestamp is overwritten
     * each time.
     */
    public synchronized void update(int page, int count,long timestamp){
        if(!timestamps.containsKey(page)){
            timestamps.put(page,timestamp);
            pageCounts.put(page,count);
            mCount = totalPages();
            notifyChanged();
        }
        else{
            // Falls back to 0 so a page with a timestamp but no count starts from zero.
            int oldValue = pageCounts.containsKey(page) ?  pageCounts.get(page) : 0;
            pageCounts.put(page, Math.min(oldValue + count, 12));
            timestamps.put(page,timestamp);
            mCount = totalPages();
            notifyChanged();
        }
    }

    /**
     * The page's timestamp is kept, so the next update adds to 0 rather than starting fresh.
     */
    public synchronized void clearPages(int page){
        pageCounts.put(page,0);
        mCount = totalPages();
        notifyChanged();
    }

    private synchronized int totalPages(){
        int total = 0;
        for(Integer page: pageCounts.keySet()){
            total+=pageCounts.get(page);
        }
        return total;
    }

    public synchronized void clearAll(){
        pageCounts.clear();
        timestamps.clear();
    }

    @Override
    public void setListener(IntCallback listener) {
        this.listener = listener;
    }

    private void notifyChanged(){
        if(listener != null){
            // Listeners get -1, not the total, and must read getCount themselves.
            listener.accept(-1);
        }
    }

    @Override
    public NotificationType getNotificationType(){
        return NotificationType.GLOWING;
    }
}
