/*
 * Caches arbitrary objects under string keys in one static store shared by all callers, holding at
 * most eight entries that each live thirty minutes. add wraps the item in an entry stamped with
 * its creation and last-access times, and get reads through the store and refreshes the access
 * time. Eviction happens only inside add: least recently accessed entries are dropped until there
 * is room, expired entries are then purged, and the new entry replaces any entry with the same
 * key. Every store operation synchronizes on the store object, and flushMemory drops all entries;
 * the store rebuilds itself lazily on the next add.
 */
package com.ibm.evo.grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class keeps snapshot objects stored under a key.
 * The store holds a limited number of entries; when it is full, the least recently accessed ones are removed.
 * Snapshots have fixed life time and are removed after expiration time is reached.
 */
public class GridSnapshotManager {
	public enum SnapshotKeyPrefix {
		VolumeSnapshot,
		VolumeWithMapStatusSnapshot,
		FlashCopyMapVDiskSnapshot,
		FlashCopyMapHashTableSnapshot,
		HostSnapshot,
		EventLogSnapshot,
		HostVDiskMappingsSnapShot,
		AuditLogSnapshot
	};
	
	/**
	 * One instance serves the whole process, so keys from different callers share the same eight
	 * slots.
	 */
	private static final SnapshotStore m_store = new SnapshotStore();

	/**
	 * A new entry is built on each call, so adding an existing key restarts its thirty-minute
	 * lifetime and its access time.
	 */
	public static void add(String key, Object item) {
		StoreEntry entry = new StoreEntry(key, item);
		m_store.addItem(entry);
	}
	
	/**
	 * Locks the store here because getValue writes the access time that addItem's sort reads.
	 */
	public static Object get(String key) {
		synchronized (m_store) {
			StoreEntry entry = m_store.getItem(key);
			return entry != null ? entry.getValue() : null ;
		}
	}
	
	public static void remove(String key) {
		m_store.removeItem(key);
	}
	
	public static void flushMemory() {
		m_store.flush();
	}
	
	
	/**
	 * The list and map always hold the same entries: the list is used for ordering and eviction,
	 * and the map for lookup by key.
	 */
	private static class SnapshotStore {
		private static final int DEFAULT_MAX_SLOTS = 8;
		/**
		 * Both collections are null until the first addItem and again after flush; getItem and
		 * removeItem treat null as an empty store.
		 */
		private List<StoreEntry> m_entryList = null;
		private Map<String, StoreEntry> m_entryMap = null;
		
		public void addItem(StoreEntry item) {
			synchronized (this) {
				if (m_entryList == null) {
					m_entryList = new ArrayList<StoreEntry>();
					m_entryMap = new HashMap<String, StoreEntry>();
				}
				
				boolean sorted = false;
				
				// Clean up old items
				// Sort by time and remove the oldest
				while (m_entryList.size() >= calculateMaxSlots()) {
					try {
						// Sort only when needed
						if (!sorted) {
							// Sorts ascending by last-access time, so index 0 is the least
							// recently read entry; for access times 5, 1 and 3 the entry at 1 is
							// removed first.
							Collections.sort(m_entryList, new Comparator() {

								@Override
								public int compare(Object o1, Object o2) {
									StoreEntry e1 = (StoreEntry)o1;
									StoreEntry e2 = (StoreEntry)o2;
									return e1.getLastAccessed() > e2.getLastAccessed() ? 1 : ((e1.getLastAccessed() < e2.getLastAccessed()) ? -1 : 0);
								}
								
							});
							sorted = true;
						}
						
						// Remove the entry
						StoreEntry entry = m_entryList.remove(0);
						m_entryMap.remove(entry.getKey());
						
						
					} catch (IndexOutOfBoundsException e) {
						// Could not remove any entry - completely ignore
					}
				}
				
				// Expired entries are purged only here, after the size-based eviction, so the
				// store can end up with fewer than eight entries.
				Iterator<StoreEntry> it = m_entryList.iterator();
				while (it.hasNext()) {
					StoreEntry e = it.next();
					
					if (e.isExpired()) {
						it.remove();
						m_entryMap.remove(e.getKey());
					}
						
				}
				
				// Entries compare equal by key, so this removes any older entry for the same key
				// before the new one is appended at the end; put then replaces it in the map.
				m_entryList.remove(item);
				m_entryList.add(item);
				m_entryMap.put(item.getKey(), item);
				
				
			}
		}
		
		/**
		 * Drops both collections at once; the next addItem allocates fresh ones.
		 */
		public void flush() {
			synchronized(this) {
				m_entryList = null;
				m_entryMap = null;
			}
		}
		
		/**
		 * No expiry check is made here, so an entry past its lifetime is still returned until an
		 * addItem purges it.
		 */
		public StoreEntry getItem(String key) {
			synchronized(this) {
				return m_entryMap != null ? m_entryMap.get(key) : null;
			}
		}
		
		public void removeItem(String key) {
			synchronized(this) {
				if (m_entryList != null && m_entryMap != null) {
					StoreEntry entry = m_entryMap.remove(key);
					if (entry != null) {
						m_entryList.remove(entry);
					}
				}
			}
		}
		
		/**
		 * Always eight slots; the count is not configurable from outside this class.
		 */
		private int calculateMaxSlots()
		{
			int maxSlots = DEFAULT_MAX_SLOTS;
			
			return maxSlots;
		}
		
	}
	
	/**
	 * Holds one cached value together with its own expiry timer and its last-read time.
	 */
	private static class StoreEntry {
		private String m_key;
		private Object m_value;
		private ExpirationTimer m_timer;
		private long m_lastAccessed;
		
		public StoreEntry(String key, Object value) {
			m_key = key;
			m_value = value;
			m_timer = new ExpirationTimer(GridSnapshotManager.SNAPSHOT_LIFETIME_DURATION_MS);
			m_lastAccessed = System.currentTimeMillis();
			
		}
		
		public String getKey() { return m_key; }
		/**
		 * Each read refreshes the access time that the eviction sort uses, so entries that are
		 * read often survive longer.
		 */
		public Object getValue() { 
			m_lastAccessed = System.currentTimeMillis();
			return m_value;
		}
		
		public long getLastAccessed() {
			return m_lastAccessed;
		}
		
		public boolean isExpired() {
			return m_timer.isExpired();
		}
		
		/**
		 * Equality and hash use only the key, so two entries with the same key are treated as the
		 * same slot in the list and the map.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((m_key == null) ? 0 : m_key.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StoreEntry other = (StoreEntry) obj;
			if (m_key == null) {
				if (other.m_key != null)
					return false;
			} else if (!m_key.equals(other.m_key))
				return false;
			return true;
		}



		/**
		 * Inner, non-static class that captures its start time when constructed.
		 */
		private class ExpirationTimer {
			private long m_startTime;
			private long m_duration;
			
			public ExpirationTimer(long duration) {
				m_startTime = System.currentTimeMillis();
				m_duration = duration;
			}
			
			public boolean isExpired() {
				// The comparison is strict, so an entry is not yet expired at exactly start plus
				// duration.
				return m_startTime + m_duration < System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, which is thirty minutes; this fits in int arithmetic before
	 * widening to long.
	 */
	public static final long SNAPSHOT_LIFETIME_DURATION_MS = 1000 * 60 * 30;
}
