/*
 * Keeps up to SIZE quotes in an LruCache keyed by quote id, along with a set of recently updated
 * symbols and a date. The getTotalUpdateDate methods scan a snapshot of the cache for the newest
 * non-zero updateTime. normalize rebuilds the cache from the entries it currently holds.
 */
package com.calvinor.android.smartstock.model;

import android.support.v4.util.LruCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SimpleQuotes implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int SIZE = 300;
	/**
	 * The default LruCache sizeOf counts each entry as 1, so this holds at most 300 quotes before
	 * the least recently used ones are evicted.
	 */
	LruCache<String, SimpleQuote> items = new LruCache<String, SimpleQuote>(SIZE);
	
	public LruCache<String, SimpleQuote> getItems() {
		return items;
	}

	public void setItems(LruCache<String, SimpleQuote> items) {
		this.items = items;
	}


	HashSet<String> latestUpdateSymboles;
	long latestUpdateDate;

	public HashSet<String> getLatestUpdateSymboles() {
		return latestUpdateSymboles;
	}

	public void setLatestUpdateSymboles(HashSet<String> latestUpdateSymboles) {
		this.latestUpdateSymboles = latestUpdateSymboles;
	}

	public long getLatestUpdateDate() {
		return latestUpdateDate;
	}

	public void setLatestUpdateDate(long latestUpdateDate) {
		this.latestUpdateDate = latestUpdateDate;
	}

	/**
	 * Returns the largest non-zero updateTime among cached quotes whose id is in symbols, or 0 if
	 * none match. symbols must not be null. Working on snapshot() means the scan does not change
	 * the access order of the cache.
	 */
	public long getTotalUpdateDate(Collection<String> symbols) {
		   long result = 0;
	       Collection<SimpleQuote> values = getItems().snapshot().values();
	       if(values!=null){
	        for (SimpleQuote simpleQuote : values) {
	            if(simpleQuote==null || !symbols.contains(simpleQuote.getId()))continue;
	            long latest = simpleQuote.getUpdateTime();
	            if(latest ==0)continue;
	            if(result == 0 || result < latest)
	                result = latest;
	        }
	       }
	       return result; 
	}
	   /**
	    * Same as the overload above, but over every cached quote.
	    */
	   public long getTotalUpdateDate() {
	        long result = 0;
	        Collection<SimpleQuote> values = getItems().snapshot().values();
	        if(values!=null){
	         for (SimpleQuote simpleQuote : values) {
	             if(simpleQuote==null)continue;
	             long latest = simpleQuote.getUpdateTime();
	             if(latest ==0)continue;
	             if(result == 0 || result < latest)
	                 result = latest;
	         }
	        }
	        return result; 
	    }
	   
	   /**
	    * Copies each non-null entry into a fresh cache of SIZE and swaps it in. The snapshot lists
	    * keys from least to most recently used, so inserting in that order keeps the same recency
	    * order in the new cache.
	    */
	   public void normalize(){
	       Set<String> ids = items.snapshot().keySet();
	       LruCache<String, SimpleQuote> newItems = new LruCache<String, SimpleQuote>(SIZE);
	       for (String id : ids) {
	        if(id!=null){
	            SimpleQuote q = items.get(id);
	            if(q!=null){
	                newItems.put(id, q);
	            }
	        }
	       }
	       setItems(newItems);
	   }
}
