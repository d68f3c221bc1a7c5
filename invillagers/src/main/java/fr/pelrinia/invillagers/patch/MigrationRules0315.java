/*
 * Holds the pure rules for village migration: choosing a departing party from residents, checking
 * that a destination keeps clear of villages and other reservations, computing missing materials,
 * counting workstation blocks per job, and planning a straight bridge over water or air. No method
 * keeps state, and each works only on its arguments or the supplied Crossing, so the rules can be
 * checked without a world.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class MigrationRules0315 {
	public static final int MIN_DISTANCE = 1000;
	public static final int DEPARTURE_POPULATION = 50;
	public static final int PARTY_SIZE = 10;

	/**
	 * Distances stay squared, avoiding square roots. The long casts keep the coordinate
	 * differences from overflowing int.
	 */
	public record Point(int x, int y, int z) { public long distanceXZ(Point other) { long dx=(long)x-other.x, dz=(long)z-other.z; return dx*dx+dz*dz; } }
	public record Resident(UUID id, boolean dark, boolean adult, boolean available, String job) { public Resident { Objects.requireNonNull(id); Objects.requireNonNull(job); } }
	public record Reservation(UUID expedition, UUID origin, Point destination, int radius) { public Reservation { Objects.requireNonNull(expedition); Objects.requireNonNull(origin); Objects.requireNonNull(destination); if(radius<0) throw new IllegalArgumentException("Negative reservation radius"); } }

	/**
	 * Returns an empty list whenever any rule fails, and otherwise exactly PARTY_SIZE residents.
	 */
	public static List<Resident> party(Collection<Resident> residents, boolean wantedDark, Set<UUID> memberships, boolean departing, long readyGameTime, long nextAllowedGameTime) {
		if(departing || readyGameTime<nextAllowedGameTime) return List.of();
		// Only adults of the wanted darkness who belong to no expedition count. A repeated id
		// keeps its first entry.
		Map<UUID,Resident> inhabitants = new LinkedHashMap<>(); for(Resident resident:residents) if(resident.dark==wantedDark&&resident.adult&&!memberships.contains(resident.id)) inhabitants.putIfAbsent(resident.id, resident);
		if(inhabitants.size()<DEPARTURE_POPULATION) return List.of();
		// Sorting by id text makes the same residents give the same party.
		List<Resident> available=inhabitants.values().stream().filter(Resident::available).sorted(Comparator.comparing(resident->resident.id.toString())).toList();
		if(available.size()<PARTY_SIZE) return List.of();
		List<String> requiredQuarters=List.of("builder","lumberjack","miner","terrassier"); List<Resident> selected=new ArrayList<>();
		// Each required job needs at least two inhabitants, so one stays behind, and its first
		// available member in id order is taken.
		for(String quarter:requiredQuarters){ if(inhabitants.values().stream().filter(resident->resident.job.equals(quarter)).count()<2) return List.of(); Optional<Resident> candidate=available.stream().filter(resident->resident.job.equals(quarter)).findFirst(); if(candidate.isEmpty()) return List.of(); selected.add(candidate.get()); }
		// A candidate joins only if more than one unselected inhabitant shares its job. With two
		// unselected farmers, the first is added and the second is skipped, leaving one.
		for(Resident candidate:available) if(selected.size()<PARTY_SIZE&&!selected.contains(candidate)&&inhabitants.values().stream().filter(resident->resident.job.equals(candidate.job)&&!selected.contains(resident)).count()>1) selected.add(candidate);
		if(selected.size()!=PARTY_SIZE) return List.of(); return List.copyOf(selected);
	}

	/**
	 * Rejects a negative yRadius and any candidate closer than MIN_DISTANCE to the source or to an
	 * existing village.
	 */
	public static boolean destination(Point source, Point candidate, int yRadius, Collection<Point> villages, Collection<Reservation> reservations) {
		if(yRadius<0||source.distanceXZ(candidate)<(long)MIN_DISTANCE*MIN_DISTANCE) return false;
		for(Point village:villages) if(village.distanceXZ(candidate)<(long)MIN_DISTANCE*MIN_DISTANCE) return false;
		// Reservations must be apart by the larger of MIN_DISTANCE and the summed radii: radii 600
		// and 700 need 1300, compared as 1,690,000 squared.
		for(Reservation reservation:reservations){ long centerDistance=Math.max((long)MIN_DISTANCE,(long)yRadius+reservation.radius); if(reservation.destination.distanceXZ(candidate)<centerDistance*centerDistance) return false; }
		return true;
	}

	/**
	 * Keys only in available are ignored, and a negative stock counts as zero. With 64 stone
	 * required and 40 available the result holds 24, and with -5 available it holds 64.
	 */
	public static Map<String,Integer> missing(Map<String,Integer> required, Map<String,Integer> available) {
		Map<String,Integer> result=new TreeMap<>(); for(var requirement:required.entrySet()){ if(requirement.getValue()<0) throw new IllegalArgumentException("Negative material requirement"); int missingAmount=requirement.getValue()-Math.max(0,available.getOrDefault(requirement.getKey(),0)); if(missingAmount>0) result.put(requirement.getKey(),missingAmount); }
		return Collections.unmodifiableMap(result);
	}

	public static Map<String,Integer> workstations(Collection<Resident> residents) {
		// builder and builder_mason share one table, so their counts add together.
		Map<String,String> blocks=Map.ofEntries(Map.entry("builder","invillagers:builder_table"),Map.entry("builder_mason","invillagers:builder_table"),Map.entry("lumberjack","invillagers:lumberjack_workstation"),Map.entry("miner","invillagers:miner_workstation"),Map.entry("farmer","minecraft:composter"),Map.entry("fisherman","minecraft:barrel"),Map.entry("shepherd","minecraft:loom"),Map.entry("fletcher","minecraft:fletching_table"),Map.entry("librarian","minecraft:lectern"),Map.entry("cartographer","minecraft:cartography_table"),Map.entry("cleric","minecraft:brewing_stand"),Map.entry("armorer","minecraft:blast_furnace"),Map.entry("weaponsmith","minecraft:grindstone"),Map.entry("toolsmith","minecraft:smithing_table"),Map.entry("butcher","minecraft:smoker"),Map.entry("leatherworker","minecraft:cauldron"),Map.entry("mason","minecraft:stonecutter"),Map.entry("accountant","minecraft:bell"));
		Map<String,Integer> result=new TreeMap<>(); Set<UUID> counted=new HashSet<>();
		// A namespace prefix is stripped before lookup, and each id counts once. Jobs without a
		// workstation are skipped, and any other unknown job throws.
		for(Resident resident:residents){ String quarter=resident.job; int namespace=quarter.indexOf(':'); if(namespace>=0) quarter=quarter.substring(namespace+1); if(!counted.add(resident.id)) continue; String block=blocks.get(quarter); if(block==null){ if(Set.of("none","nitwit","terrassier","village_chief","chief").contains(quarter)) continue; throw new IllegalArgumentException("Unmapped workstation for "+resident.job); } result.merge(block,1,Integer::sum); }
		return Collections.unmodifiableMap(result);
	}

	public enum Terrain { SOLID_BANK, WATER, AIR, OBSTACLE, PROTECTED, UNLOADED }
	/**
	 * Reports the terrain at a point and whether the space above it is free to walk.
	 */
	public interface Crossing { Terrain at(Point point); boolean headroom(Point point); }

	/**
	 * Accepts only a single-axis unit step and a start on a bank with headroom.
	 */
	public static List<Point> bridge(Point start, int dx, int dz, int maxGap, Crossing world) {
		if(Math.abs(dx)+Math.abs(dz)!=1||maxGap<1||world.at(start)!=Terrain.SOLID_BANK||!world.headroom(start)) return List.of();
		// Returns the water or air points between two banks. An adjacent bank, a gap longer than
		// maxGap, a blocked head or any other terrain yields an empty list. With maxGap 3, points
		// water, air, bank give two blocks.
		List<Point> blocks=new ArrayList<>(); for(int distance=1; distance<=maxGap+1; distance++){ Point point=new Point(start.x+dx*distance,start.y,start.z+dz*distance); Terrain terrain=world.at(point); if(!world.headroom(point)) return List.of(); if(terrain==Terrain.SOLID_BANK) return blocks.isEmpty()?List.of():List.copyOf(blocks); if(distance>maxGap||(terrain!=Terrain.WATER&&terrain!=Terrain.AIR)) return List.of(); blocks.add(point); }
		return List.of();
	}
}
