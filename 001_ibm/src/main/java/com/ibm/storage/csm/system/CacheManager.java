package com.ibm.storage.csm.system;

import com.ibm.csm.util.thread.ThreadService;
import com.ibm.storage.csm.gui.event.CacheBulkEvent;
import com.ibm.storage.csm.gui.event.CacheElementAddedEvent;
import com.ibm.storage.csm.gui.event.CacheElementChangedEvent;
import com.ibm.storage.csm.gui.event.CacheElementRemovedEvent;
import com.ibm.storage.csm.gui.event.CacheEvent;
import com.ibm.storage.csm.gui.event.Event;
import com.ibm.storage.csm.gui.event.EventListener;
import com.ibm.storage.csm.gui.event.EventService;
import com.ibm.storage.csm.gui.hw.ESSPath;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.results.GUIXMLResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Process-wide cache of Serializable values keyed by String, reached only through static methods
 * on one eagerly created instance. Entries expire by per-class age and are removed by a background
 * timer. Listeners registered per class receive add, change and remove events.
 */
public final class CacheManager {
	
	//Instance of this class which is created immediately on loading
	private static CacheManager instance = new CacheManager();
	
	//A private log used for instantiating a logger
	private Logger log = LoggerFactory.getLogger("CacheLogger", CacheManager.class);
	
	private static final String CACHE_THRESHOLD_KEY = "cache.memory.threshold";

	/**
	 * The synchronized wrapper locks on itself for each single call. Iteration and multi-step
	 * operations must also hold synchronized(cache), which is the same monitor. Access order means
	 * get() reorders entries too, so even reads conflict with an unlocked iteration.
	 */
	private Map<CacheEntry,Serializable> cache = Collections.synchronizedMap(new OurCache());
	
	//Access-ordered map that drops its eldest entry once the memory threshold is reached
	private class OurCache extends LinkedHashMap<CacheEntry,Serializable> {
		private static final long serialVersionUID = 1L;
		
		public OurCache() {
			// Access order is true: each get or put moves the entry to the tail, so the eldest
			// entry is the least recently used.
			super(16, 0.75F, true);
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<CacheEntry,Serializable> eldest) {
			// LinkedHashMap calls this after each put that inserts a new key. Returning true drops
			// only the single eldest entry, so one put evicts at most one entry.
			if(hasMemoryUsageReachedThreshold()) {
				free(eldest.getKey().getSize());
				fireEvent(new CacheElementRemovedEvent(eldest.getValue()));
				return true;
			}
			return false;
		}
	}
	
	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	/**
	 * Fraction of Runtime.totalMemory(). It can be overridden as a whole percent via
	 * cache.memory.threshold.
	 */
	private static final float DEFAULT_THRESHOLD = .2F;
	private float threshold = DEFAULT_THRESHOLD;
	private boolean reachedMemoryThreshold = false;
	private Object cacheMemoryLock = new Object();
	private long cacheMemoryUsed = 0;
	private static Hashtable<String,Integer> objectSizes = new Hashtable<String,Integer>();
	
	private static final long DEFAULT_CACHE_CLEANER_PERIOD = MINUTE;
	private static final long DEFAULT_MAX_CACHE_ENTRY_AGE = 5 * MINUTE;
	private long cacheCleanerPeriod = DEFAULT_CACHE_CLEANER_PERIOD;
	private long maximumCacheEntryAge = DEFAULT_MAX_CACHE_ENTRY_AGE;
	
	private Timer cacheCleanerTimer = null;
	
	private Properties cacheProperties = new Properties();
	private static final String CACHE_CONFIG_FILE = "properties/csmGuiCache.properties";
	
	private static final int SIZE_OF_CACHE_BUFFER_LEN = 1000;
	
	private static final Hashtable<Class,List<EventListener>> registeredListeners = new Hashtable<Class,List<EventListener>>();
	
	//Constructs a CacheManager instance
	private CacheManager() {
		// Seeded before load() so the file can override them. A max age of Long.MAX_VALUE means
		// objects of these two classes never count as stale for any non-negative store timestamp.
		cacheProperties.put(ESSPath.class.getName(),String.valueOf(Long.MAX_VALUE));
		cacheProperties.put(GUIXMLResult.class.getName(),String.valueOf(Long.MAX_VALUE));
		
		FileInputStream fis = null;
		try {
			// The path is relative, so it resolves against the process working directory. A
			// missing or unreadable file is ignored and every default stays in effect.
			fis = new FileInputStream(CACHE_CONFIG_FILE);
			cacheProperties.load(fis);
		} catch(IOException ioexcept) {
		} finally {
			if(null != fis) {
				try {
					fis.close();
				} catch(IOException ignore) {}
			}
		}
		
		// Both values are in milliseconds. Unset or unparsable keys keep the defaults of 60000 and
		// 300000.
		cacheCleanerPeriod = getLongValueFromConfig("cache.cleaner.period",DEFAULT_CACHE_CLEANER_PERIOD);
		maximumCacheEntryAge = getLongValueFromConfig("cache.entry.maxage",DEFAULT_MAX_CACHE_ENTRY_AGE);
		
		try {
			String thresholdString = cacheProperties.getProperty(CACHE_THRESHOLD_KEY);
			if(thresholdString != null) {
				// Must be a whole percent in 5..80; for example 25 becomes 0.25. Out-of-range
				// numbers are ignored silently, while non-numbers are logged and ignored.
				int thresholdPercentAsInt = Integer.parseInt(thresholdString);
				if( (thresholdPercentAsInt >= 5) && (thresholdPercentAsInt <= 80) ) { //Sanity check the value
					threshold = ((float)thresholdPercentAsInt) / 100;
					log.debug("CacheManager()", "Loaded threshold as: "+threshold);
				}
			}
		} catch(Exception exc) {
			log.error("CacheManager()", "Unable to load custom cache threshold - using default of "+DEFAULT_THRESHOLD, exc);
		}
		
		log.debug("CacheManager()","CacheCleanerPeriod = "+cacheCleanerPeriod+", MaximumCacheEntryAge = "+maximumCacheEntryAge);
		
		//Spins up the CacheCleaner thread and schedules it for a recurring run
		cacheCleanerTimer = new Timer(true);
		cacheCleanerTimer.schedule(new CacheCleaner(), cacheCleanerPeriod, cacheCleanerPeriod);
	}
	
	/**
	 * A missing key hands null to parseLong, which throws, so an absent key and bad syntax both
	 * yield the default.
	 */
	private long getLongValueFromConfig(String propertyKey, long defaultValue) {
		try{
			return Long.parseLong(cacheProperties.getProperty(propertyKey));
		} catch(Exception exc) {
			return defaultValue;
		}
	}
	
	/**
	 * Looked up by the runtime class's fully qualified name only. A setting for a superclass or
	 * interface does not apply to its subclasses.
	 */
	private long getMaximumEntryAge(Class c) {
		return getLongValueFromConfig(c.getName(),DEFAULT_MAX_CACHE_ENTRY_AGE);
	}
	
	/**
	 * Stops the cache cleaner
	 */
	public static void stopCacheCleaner() {
		// Cancelling a Timer is permanent. Nothing here creates a new one, so stale entries stop
		// being swept for the rest of the process.
		instance.cacheCleanerTimer.cancel();
	}
	
	/**
	 * Gives callers an object that they can use for synchronizing on - this allows outside components
	 * to write composite statements that involve multiple CacheManager operations in a thread safe
	 * way.
	 */
	public static Object requestLockObject() {
		// Holding this lock excludes every other cache call, including the cleaner's sweep,
		// because the wrapper uses itself as its mutex.
		return instance.cache;
	}
	
	/**
	 * Inserts an object into the cache. In the event that the key is not unique, then the object
	 * with that key will be replaced with that which is currently being added
	 * EVENT
	 * @param key the key that will be used to refer to this object - must be unique
	 * @param o the object to be stored in the cache
	 */
	public static void store(String key, Serializable o) {
		store(key,o,System.currentTimeMillis());
	}
	
	/**
	 * Inserts an object into the cache. In the event that the key is not unique, then the object
	 * with that key will be replaced with that which is currently being added
	 * EVENT
	 * @param key the key that will be used to refer to this object - must be unique
	 * @param o the object to be stored in the cache
	 * @param timestamp the timestamp of the object itself
	 */
	public static void store(String key, Serializable o, long timestamp) {
		// o must not be null, or getClass() throws before anything is stored.
		long maxAge = instance.getMaximumEntryAge(o.getClass());
		int size = sizeOf(o);
		// The cleaner ages the entry from this timestamp, so passing an older one makes the entry
		// stale sooner.
		CacheEntry entry = instance.new CacheEntry(key,timestamp,maxAge,size);
		Serializable previousObject = null;
		synchronized(requestLockObject()) {
			previousObject = instance.cache.remove(entry);
			instance.cache.put(entry,o);
			// Counted even when a key is replaced. The free below balances it, leaving usage
			// unchanged on replacement.
			instance.malloc(size);
		}
		// The event service is called only after the cache lock has been released.
		if(previousObject != null) {
			instance.free(sizeOf(previousObject));
			fireEvent(new CacheElementChangedEvent(previousObject,o));
		} else {
			fireEvent(new CacheElementAddedEvent(o));
		}
		
	}
	
	/**
	 * Returns an object from the cache which is keyed by the specified key
	 * 
	 * @param key the key for the object desired
	 * @return the object that corresponds to the key if it exists, or null otherwise
	 */
	public static Object getObject(String key) {
		// Only cacheKey takes part in equals and hashCode, so the dummy time, age and size do not
		// affect the lookup. A hit becomes the most recently used entry.
		CacheEntry entryKey = instance.new CacheEntry(key,0,0,-1);
		return instance.cache.get(entryKey);
	}
	
	/**
	 * Returns a list of all objects in the cache whose keys match a regular expression.
	 * 
	 * @param regex the regular expression to use for the matching
	 * @return a list of all items in the cache that match the regular expression
	 */
	public static <T> List<T> queryForAll(String regex) {
		return regularExpressionSearch(Pattern.compile(regex),null,false);
	}
	
	/**
	 * Returns a list of all objects in the cache whose keys match a pattern.
	 * 
	 * @param pattern the Pattern to use for the matching
	 * @return a list of all items in the cache that match the regular expression
	 */
	public static <T> List<T> queryForAll(Pattern pattern) {
		return regularExpressionSearch(pattern,null,false);
	}
	
	/**
	 * Returns a list of all items in the cache that match a regular expression - the items being
	 * returned will match the regular expression and will be instances of the provided type.
	 * 
	 * @param regex the regular expression to use for the matching
	 * @param type the class the returned objects must be instances of
	 * @return a list of all items in the cache that match the regular expression
	 */
	public static <T> List<T> queryForAll(String regex, Class<T> type) {
		return regularExpressionSearch(Pattern.compile(regex),type,false);
	}
	
	
	public static <T> List<T> queryForAll(Pattern pattern, Class<T> type) {
		return regularExpressionSearch(pattern,type,false);
	}
	
	/**
	 * Removes all items in the cache that match the given regular expression - this method returns
	 * the Objects that have been removed.
	 * EVENT
	 * @param regex the regular expression to use for the matching
	 * @return the list of Objects matching the regex that were removed from the cache
	 */
	public static <T> List<T> removeAll(String regex) {
		instance.log.entry("removeAll(String) - regex = "+regex);
		List<T> results = regularExpressionSearch(Pattern.compile(regex),null,true);
		instance.log.exit("removeAll(String) - regex = "+regex);
		return results;
	}
	
	/**
	 * Removes all items in the cache that match the given regular expression and are instances
	 * of the given type - this method returns the Objects that have been removed.
	 * EVENT
	 * @param regex the regular expression to use for the matching
	 * @param type the class the removed objects must be instances of
	 * @return the list of Objects matching the regex that were removed from the cache
	 */
	public static <T> List<T> removeAll(String regex, Class<T> type) {
		instance.log.entry("removeAll(String, Class) - regex = "+regex);
		List<T> results = regularExpressionSearch(Pattern.compile(regex),type,true);
		instance.log.exit("removeAll(String, Class) - regex = "+regex);
		return results;
	}
	
	/**
	 * Removes all items in the cache that match the given pattern and are instances of the
	 * given type - this method returns the Objects that have been removed.
	 * EVENT
	 * @param pattern the Pattern to use for the matching
	 * @param type the class the removed objects must be instances of
	 * @return the list of Objects matching the pattern that were removed from the cache
	 */
	public static <T> List<T> removeAll(Pattern pattern, Class<T> type) {
		instance.log.entry("removeAll(Pattern, Class) - pattern = "+pattern.toString());
		List<T> results = regularExpressionSearch(pattern,type,true);
		instance.log.exit("removeAll(Pattern, Class) - pattern = "+pattern.toString());
		return results;
	}
	
	public static Object get(String key) {
		return instance.cache.get(instance.new CacheEntry(key,0,0,-1));
	}
	
	/**
	 * Removes the entry in the cache that corresponds to the key that is provided
	 * EVENT
	 * @param key the key associated with the object to be removed from the cache
	 * @return the removed object if it existed, or null otherwise
	 */
	public static Object remove(String key) {
		Object returnMe = remove_NoEvents(key);
		if(returnMe != null) {
			fireEvent(new CacheElementRemovedEvent(returnMe));
		}
		return returnMe;
	}
	
	/**
	 * The lookup key carries size -1, so the amount freed comes from sizeOf of the removed value
	 * instead.
	 */
	private static Object remove_NoEvents(String key) {
		Serializable obj = null;
		synchronized(instance.cache) {
			CacheEntry entry = instance.new CacheEntry(key,0,0,-1);
			obj = instance.cache.remove(entry);
			if(obj != null) {
				instance.free(sizeOf(obj));
			}
		}
		return obj;
	}
	
	/**
	 * Here entry is the stored key itself, so its recorded size is what gets freed.
	 */
	private static Object remove_NoEvents(CacheEntry entry) {
		Serializable obj = null;
		synchronized(instance.cache) {
			obj = instance.cache.remove(entry);
			if(obj != null) {
				instance.free(entry.getSize());
			}
		}
		return obj;
	}
	
	/**
	 * Returns a list of objects in the cache that have CacheEntry keys that match the expression
	 * provided
	 *
	 */
	private static <T> List<T> regularExpressionSearch(Pattern pattern, Class<T> type, boolean removeMatches) {
		instance.log.entry("regularExpressionSearch - querying cache using query: "+pattern.pattern());
		List<T> objects;
		synchronized(instance.cache) {
			objects = new ArrayList<T>();
			
			//Stores all of the keys that should be removed after the matched items are copied
			List<CacheEntry> matchingKeys = new ArrayList<CacheEntry>();
			
			Set<Map.Entry<CacheEntry,Serializable>> entrySet = instance.cache.entrySet();
			for(Iterator<Map.Entry<CacheEntry,Serializable>> it = entrySet.iterator(); it.hasNext();) {
				Map.Entry<CacheEntry,Serializable> entry = it.next();
				CacheEntry currEntry = entry.getKey();
				if(pattern.matcher(currEntry.cacheKey).matches()) {
					Object data = entry.getValue();
					if(type != null) {
						if(type.isInstance(data)) {
							CacheManager.<T>addWithDynamicCast(objects,data);
							matchingKeys.add(currEntry);
						}
					} else {
						CacheManager.<T>addWithDynamicCast(objects,data);
						matchingKeys.add(currEntry);
					}
				}
			}
			
			// Removal happens in this second pass because removing through the map while iterating
			// its entry set would throw ConcurrentModificationException.
			ArrayList<CacheElementRemovedEvent> eventsToFire = new ArrayList<CacheElementRemovedEvent>(matchingKeys.size());
			
			// removeMatches is part of the loop condition, so plain queries skip removal and fire
			// no events.
			for(Iterator<CacheEntry> it = matchingKeys.iterator(); removeMatches && it.hasNext();) {
				CacheEntry entry = it.next();
				// Read before removal so that the event carries the removed value.
				Object objectToRemove = instance.cache.get(entry);
				remove_NoEvents(entry);
				eventsToFire.add(new CacheElementRemovedEvent(objectToRemove));
			}
			
			if(eventsToFire.isEmpty() == false) {
				// Unlike the stale sweep, this bulk event is posted while the cache lock is still
				// held.
				fireEvent(new CacheBulkEvent(eventsToFire));
			}
			
			instance.log.exit("regularExpressionSearch - found "+objects.size()+" objects in the cache.");
		}
		
		return objects;
	}
	
	/**
	 * The cast is erased, so a wrong T is not caught here. A ClassCastException appears later,
	 * where the caller reads the element as T.
	 */
	@SuppressWarnings("unchecked")
	private static <T> void addWithDynamicCast(List<T> objects, Object data) {
		objects.add((T)data);
	}
	
	@SuppressWarnings("unchecked") 
	private static List<Serializable> queryForStaleData(Pattern pattern) {
		List<Serializable> objects = new ArrayList<Serializable>();
		ArrayList<Event> eventsToFire = new ArrayList<Event>();
		
		synchronized(instance.cache) {
			List<CacheEntry> matchingKeys = new ArrayList<CacheEntry>();
			
			Set<Map.Entry<CacheEntry,Serializable>> entrySet = instance.cache.entrySet();
			long currentTime = System.currentTimeMillis();
			for(Iterator<Map.Entry<CacheEntry,Serializable>> it = entrySet.iterator(); it.hasNext();) {
				Map.Entry<CacheEntry,Serializable> entry = it.next();
				CacheEntry currEntry = entry.getKey();
				if(((currentTime - currEntry.accessTime) >= currEntry.maxAge) && (pattern.matcher(currEntry.cacheKey).matches()) ) {
					Serializable data = entry.getValue();
					objects.add(data);
					matchingKeys.add(currEntry);
					// Iterator removal is the only way to delete during this loop without
					// ConcurrentModificationException. The held cache lock keeps other threads out
					// meanwhile.
					it.remove();
					if(data != null) {
						instance.free(currEntry.getSize());
					}
					eventsToFire.add(new CacheElementRemovedEvent(data,true));
				}
			}
		}
		
		// Posted after leaving the synchronized block, so the cache lock is not held.
		if(eventsToFire.isEmpty() == false) {
			fireEvent(new CacheBulkEvent(eventsToFire));
		}
		
		return objects;
	}
	
	/**
	 * Fires a new cache event to all of the listeners registered for the class of the event's
	 * element, by posting it through the EventService
	 */
	private static void fireEvent(CacheEvent event) {		
		long timestamp = System.currentTimeMillis();
		
		ArrayList<EventListener> listenersToFireEventsTo = new ArrayList<EventListener>(10);
		
		// A listener receives the event once for every registered class its element is an instance
		// of. Registering under both a class and its superclass therefore delivers the event
		// twice.
		Enumeration<Class> keyEnum = registeredListeners.keys();
		while(keyEnum.hasMoreElements()) {
			Class listeningOnClass = keyEnum.nextElement();
			if(listeningOnClass.isInstance(event.getElement())) {
				List<EventListener> listenersOnClass = registeredListeners.get(listeningOnClass);
				listenersToFireEventsTo.addAll(listenersOnClass);
			}
		}
		
		// A snapshot array, so later changes to the listener lists do not affect this post.
		EventListener[] listenerArray = listenersToFireEventsTo.toArray(new EventListener[0]);
		EventService.postEvent(listenerArray, event);
		instance.log.debug("fireEvent", "Time to fire event: "+(System.currentTimeMillis()-timestamp)+" ms");
	}
	
	/**
	 * Registers a listener to monitor for cache events
	 * @param listener a non-null listener to register
	 */
	public static void addCacheListener(EventListener listener, Class<?> type) {
		// Adding the same listener twice for one type stores it twice, and it then receives each
		// event twice.
		List<EventListener> listeners;
		synchronized(registeredListeners) {
			listeners = registeredListeners.get(type);
			if(listeners == null) {
				listeners = Collections.synchronizedList(new ArrayList<EventListener>());
				registeredListeners.put(type,listeners);
			}
		}
		listeners.add(listener);
	}
	
	/**
	 * Removes the provided listener from those which are listening for cache events
	 * @param listener a non-null listener to remove
	 */
	public static void removeCacheListener(EventListener listener) {
		removeCacheListener(listener, null);
	}
	
	public static void removeCacheListener(EventListener listener, Class<?> type) {
		//A null type removes the listener from every registered type
		if(type == null) {
			for(List<EventListener> typeListeners : registeredListeners.values()) {
				typeListeners.remove(listener);
			}
			return;
		}
		List<EventListener> listeners = registeredListeners.get(type);
		if(listeners == null) {
			return;
		}
		// List.remove drops only the first occurrence of a listener that was registered more than
		// once.
		listeners.remove(listener);
	}
	
	private static int sizeOf(Serializable s) {
		//Every object is counted as a size of 1
		return 1;
	}
	
	private void malloc(int byteCount) {
		// A lock separate from the cache's, so counters can be updated by code that does not hold
		// the cache lock.
		synchronized(cacheMemoryLock) {
			cacheMemoryUsed += byteCount;
		}
	}
	
	private void free(int byteCount) {
		synchronized(cacheMemoryLock) {
			cacheMemoryUsed -= byteCount;
		}
	}
	
	private long getCurrentMemoryUsage() {
		synchronized(cacheMemoryLock) {
			return cacheMemoryUsed;
		}
	}
	
	private boolean hasMemoryUsageReachedThreshold() {
		long totalMem = Runtime.getRuntime().totalMemory();
		long currentUsage = getCurrentMemoryUsage();
		// Ratio of tracked usage to the current heap size. totalMemory changes as the heap grows
		// or shrinks, so the same usage can cross the threshold and later fall back below it.
		float percentUsed = (float)(currentUsage / (totalMem*1.0));
		return (percentUsed >= threshold);
	}
	
	/**
	 * This inner class is used as a key into the cache map that is used internally -
	 * it will contain not only the String key that was used to store the data, but also the
	 * time at which the data was stored, its maximum age and its size.
	 * 
	 */
	public class CacheEntry implements Comparable<CacheEntry> {
		/**
		 * equals and hashCode use only this field. A null key throws in hashCode, so null keys can
		 * be neither stored nor looked up.
		 */
		String cacheKey = "";
		long accessTime = 0;
		long maxAge = -1;
		int size = -1;
		
		//Simple constructor that takes in the cache key, the access time, the maximum age and the size
		public CacheEntry(String cacheKey, long accessTime, long maxAge, int size) {
			this.cacheKey = cacheKey;
			this.accessTime = accessTime;
			this.maxAge = maxAge;
			this.size = size;
		}
		
		//Consistent with equals(): hashes on the cache key only
		public int hashCode() {
			return cacheKey.hashCode();
		}
		
		/**
		 * Provides a sorting order for collection classes...sorts on the cacheKey for simplicity
		 */
		public int compareTo(CacheEntry o) {
			// Returning -1 places a null argument after this entry.
			if(o == null) {
				return -1;
			}
			if (o instanceof CacheEntry) {
				return cacheKey.compareTo(o.cacheKey);
			}
			return o.toString().compareTo(this.toString());
		}
		
		public int getSize() {
			return size;
		}
		
		/**
		 * Two entries are equal when their cache keys are equal
		 */
		public boolean equals(Object o) {
			if(o instanceof CacheEntry) {
				CacheEntry entry = (CacheEntry)o;
				return this.cacheKey.equals(entry.cacheKey);
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Used to periodically clean stale entries out of the cache
	 */
	public class CacheCleaner extends TimerTask {
		public void run() {
			reachedMemoryThreshold = hasMemoryUsageReachedThreshold();
			log.debug("run","reachedMemoryThreshold = "+reachedMemoryThreshold);
			long prevMemUsage = getCurrentMemoryUsage();
			log.debug("run","**************** RUNNING CACHE CLEANER ****************");
			List<?> removedItems = null;
			// ".*+" matches any key without a line terminator, since '.' excludes line terminators
			// by default. Keys that contain one are never swept.
			removedItems = queryForStaleData(Pattern.compile(".*+"));
			long curMemUsage = getCurrentMemoryUsage();
			// This is the net change across the sweep. Stores from other threads in the meantime
			// are included, so the value can be negative.
			long freedMemUsage = prevMemUsage - curMemUsage;
			log.debug("run","Removed "+removedItems.size());
			log.debug("run","Thread Service Statistics:\n"+ThreadService.getThreadServiceStatistics());
			log.debug("run","************ FINISHED RUNNING CACHE CLEANER *********** - CacheSize = "+curMemUsage+", freed memory this pass = "+freedMemUsage);
			log.debug("run","reachedMemoryThreshold = "+reachedMemoryThreshold);
			//Clear the memory threshold flag
			reachedMemoryThreshold = false;
		}
	}
	
	/**
	 * For debugging
	 */
	public static void printCache() {
		String METHOD = "printCache";
		instance.log.entry(METHOD);
		synchronized(instance.cache) {
			Set<Map.Entry<CacheEntry,Serializable>> entrySet = instance.cache.entrySet();
			for(Iterator<Map.Entry<CacheEntry,Serializable>> it = entrySet.iterator(); it.hasNext();) {
				Map.Entry<CacheEntry,Serializable> entry = it.next();
				instance.log.debug(METHOD,entry.getKey().cacheKey+" | "+entry.getValue().toString());
			}
		}
		instance.log.exit(METHOD);
	}
	
}
