package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The elements of one box as the element catalog holds them, to tell which retrieved elements are
 * new, which changed and which are gone.
 */
public class ElementChangeTracker {

	/** Element ID to element, as last written. */
	private final Map<String, Element> known = new LinkedHashMap<String, Element>();

	/** The changes between the tracked elements and a newly retrieved set. */
	public static class ElementChangeSet {
		private final List<Element> added = new ArrayList<Element>();
		private final List<Element> changed = new ArrayList<Element>();
		private final List<Element> removed = new ArrayList<Element>();

		public List<Element> getAddedElements() { return added; }
		public List<Element> getChangedElements() { return changed; }
		public List<Element> getRemovedElements() { return removed; }

		public boolean isEmpty() {
			return added.isEmpty() && changed.isEmpty() && removed.isEmpty();
		}
	}

	public synchronized void clear() {
		known.clear();
	}

	/** Records elements as they stand in the catalog. */
	public synchronized void track(List<Element> elements) {
		for (Element e : elements) {
			known.put(e.getElementID(), e);
		}
	}

	/**
	 * Compares the retrieved elements with the tracked ones and then tracks the retrieved ones
	 * only.
	 */
	public synchronized ElementChangeSet update(List<Element> retrieved) {
		ElementChangeSet changes = new ElementChangeSet();
		Map<String, Element> current = new LinkedHashMap<String, Element>();
		for (Element e : retrieved) {
			current.put(e.getElementID(), e);
			Element old = known.get(e.getElementID());
			if (old == null) {
				changes.added.add(e);
			} else if (!old.equals(e)) {
				changes.changed.add(e);
			}
		}
		for (Element old : known.values()) {
			if (!current.containsKey(old.getElementID())) {
				changes.removed.add(old);
			}
		}
		known.clear();
		known.putAll(current);
		return changes;
	}
}
