/*
 * Tracks per key the earliest time a rescan is due. Keys never completed are always due because
 * they default to Long.MIN_VALUE, and completing at time 2000 makes a key due again from 2100.
 */
package fr.pelrinia.invillagers.patch;

import java.util.HashMap;
import java.util.Map;

public final class HousingRefreshSchedule {
	private final Map<String, Long> next = new HashMap<>();

	public boolean due(String key, long time) {
		return time >= this.next.getOrDefault(key, Long.MIN_VALUE);
	}

	public void completed(String key, long time) {
		this.next.put(key, time + 100L);
	}
}
