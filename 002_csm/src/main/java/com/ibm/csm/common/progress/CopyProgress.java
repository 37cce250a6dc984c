package com.ibm.csm.common.progress;

import com.ibm.csm.common.hw.base.Capacity;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * How much of a pair's (or role pair's) data has been copied, in tracks or blocks, with the
 * capacity that stands for.
 */
public class CopyProgress extends Progress {
	private static final long serialVersionUID = 1L;

	private final long copied;
	private final long total;
	private final boolean copiedKnown;
	private final Capacity capacity;

	/**
	 * @param copied units copied
	 * @param total units in all
	 * @param capacity the capacity of all units
	 */
	public CopyProgress(long copied, long total, Capacity capacity) {
		this.copied = copied;
		this.total = total;
		this.copiedKnown = true;
		this.capacity = capacity;
	}

	/** Nothing is known of how much was copied yet. */
	public CopyProgress(long total, Capacity capacity) {
		this.copied = 0;
		this.total = total;
		this.copiedKnown = false;
		this.capacity = capacity;
	}

	@Override
	public int getPercentComplete() {
		return copiedKnown ? percent(copied, total) : UNKNOWN;
	}

	/** The capacity still to copy (all of it when nothing is known), or null without a capacity. */
	public Capacity getRemainingCapacity() {
		if (capacity == null) {
			return null;
		}
		return new Capacity(capacity.getType(), share(capacity.getValue(), total - copied));
	}

	public String getTotalCapacityString(Locale locale) {
		return capacity == null ? "" : capacity.localizedString(locale);
	}

	public String getCopiedCapacityString(Locale locale) {
		return capacity == null ? "" : new Capacity(capacity.getType(), share(capacity.getValue(), copied)).localizedString(locale);
	}

	public String getCopiedTracksCountAsString(Locale locale) {
		return NumberFormat.getIntegerInstance(locale).format(copied);
	}

	public String getTotalTracksCountAsString(Locale locale) {
		return NumberFormat.getIntegerInstance(locale).format(total);
	}

	public String getRemainingTracksAsString(Locale locale) {
		return NumberFormat.getIntegerInstance(locale).format(total - copied);
	}

	/** The part of value that units of the total stand for. */
	private long share(long value, long units) {
		if (total <= 0) {
			return 0;
		}
		return (long) ((double) value * units / total);
	}
}
