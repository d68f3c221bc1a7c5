/*
 * Converts blocks in village areas to their dark variants, a bounded number per tick, for villages
 * whose record is flagged invillagerStyle. Every 200 ticks per level, discover scans loaded chunks
 * around each such village for structure starts. Pieces of invillager villages are queued in
 * NATURAL for conversion, and pieces of minecraft village structures are stored in VANILLA so that
 * no block inside them is changed. tick then rewrites the step plan of each eligible construction
 * site once and converts its reserved bounds block by block, then works through the queued natural
 * pieces. Per-level progress in PROGRESS lets the work resume across ticks.
 */
package fr.pelrinia.invillagers.patch;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

public final class Migration037 {
	/**
	 * Every map is keyed weakly by level, so its state is dropped once the level object is
	 * collected. PROGRESS holds blocks done per site key or structure identity, and PLANS holds
	 * the site keys whose plan was already handled.
	 */
	private static final Map<Object,Map<String,Long>> PROGRESS = new WeakHashMap<>(); private static final Map<Object,Set<String>> PLANS = new WeakHashMap<>(); private static final Map<Object,Map<String,Object[]>> NATURAL = new WeakHashMap<>(); private static final Map<Object,Integer> CLOCK = new WeakHashMap<>(); private static final Map<Object,Map<String,Object>> VANILLA = new WeakHashMap<>(); private static final String BASE = "fr.pelrinia.invillagers.patch.";
	private static Object call(Object animal, String name, Object... arguments) {
		// A refused call yields Boolean.FALSE instead of invoking the member.
		if (Protection0313.blockMigration(animal, name, arguments)) return Boolean.FALSE;
		return Faction037.call(animal, name, arguments);
	}
	/**
	 * Picks between the readable member names and the method_/field_ identifiers used by every
	 * reflective call below.
	 */
	private static boolean named(Object level) { return level.getClass().getName().contains("ServerLevel"); }
	/**
	 * Index 0 to 2 reads min X, Y, Z and 3 to 5 reads max X, Y, Z; for example, index 3 reads
	 * "maxX" or "method_35418".
	 */
	private static int edge(Object box, int index, boolean named) { return (Integer)call(box, named?new String[]{"minX","minY","minZ","maxX","maxY","maxZ"}[index]:"method_"+(35415+index)); }
	/**
	 * Uses the first declared constructor, so the arguments must match its parameters in order;
	 * reflective failures surface as IllegalStateException.
	 */
	private static Object make(Class<?> type, Object... arguments) { try { Constructor<?> constructor=type.getDeclaredConstructors()[0]; constructor.setAccessible(true); return constructor.newInstance(arguments); } catch (ReflectiveOperationException exception) { throw new IllegalStateException("Migration record", exception); } }

	public static void discover(Object level) {
		boolean named=named(level);
		List<?> villages=(List<?>)call(call(Faction037.type(BASE+"VillagePersistentState"),"get",level),"villages");
		if(villages.isEmpty()) return;
		try {
			Object registry=call(level,named?"registryAccess":"method_30349"); Object registryKey=Faction037.type(named?"net.minecraft.core.registries.Registries":"net.minecraft.class_7924").getField(named?"STRUCTURE":"field_41246").get(null); Object reference=call(registry,named?"lookupOrThrow":"method_30530",registryKey); Map<String,Object[]> target=NATURAL.computeIfAbsent(level,ignored->new LinkedHashMap<>()); Map<String,Object> fixed=VANILLA.computeIfAbsent(level,ignored->new LinkedHashMap<>()); Set<Object> seen=Collections.newSetFromMap(new IdentityHashMap<>());
			for(Object record:villages) {
				// The shift floors toward negative infinity, so x = -17 gives chunk -2 and x = 17
				// gives chunk 1.
				if(!(Boolean)call(record,"invillagerStyle")) continue; Object centerObject=call(record,"center"); if(!(Boolean)call(level,named?"hasChunkAt":"method_22340",centerObject)) continue; Constructor<?> position=centerObject.getClass().getConstructor(int.class,int.class,int.class); int chunkX=((Integer)call(record,"x"))>>4; int chunkZ=((Integer)call(record,"z"))>>4;
				// Probes a 21 by 21 square of chunks (441 positions) at each chunk's corner and
				// the record's height, skipping unloaded ones.
				for(int x=chunkX-10;x<=chunkX+10;x++) for(int z=chunkZ-10;z<=chunkZ+10;z++) {
					Object probe=position.newInstance(x*16,(Integer)call(record,"y"),z*16); if(!(Boolean)call(level,named?"hasChunkAt":"method_22340",probe)) continue;
					for(Map.Entry<?,?> entry:((Map<?,?>)call(call(level,named?"getChunkAt":"method_8500",probe),named?"getAllStarts":"method_12016")).entrySet()) {
						// The identity set lives only for this pass and stops a start listed by
						// several chunks from being processed twice.
						if(!seen.add(entry.getValue())) continue; String id=String.valueOf(call(reference,named?"getKey":"method_10221",entry.getKey())); boolean built=id.startsWith("invillagers:invillager_village");
						// The identity string embeds the box's text form, and putIfAbsent keeps
						// the center of the first village that found the piece.
						if(!built && !id.startsWith("minecraft:village_")) continue; for(Object piece:(List<?>)call(entry.getValue(),named?"getPieces":"method_14963")) { Object box=call(piece,named?"getBoundingBox":"method_14935"); String identity="structure:"+id+":"+box; if(built) target.putIfAbsent(identity,new Object[]{centerObject,box}); else fixed.putIfAbsent(identity,box); }
					}
				}
			}
		} catch(ReflectiveOperationException exception) { throw new IllegalStateException("Existing structure ownership", exception); }
	}
	/**
	 * Bounds are inclusive on all six faces; with no discovered vanilla boxes this is always
	 * false.
	 */
	private static boolean vanillaAt(Object level, int x, int y, int z, boolean named) { for(Object box:VANILLA.getOrDefault(level,Map.of()).values()) if(x>=edge(box,0,named)&&x<=edge(box,3,named)&&y>=edge(box,1,named)&&y<=edge(box,4,named)&&z>=edge(box,2,named)&&z<=edge(box,5,named)) return true; return false; }
	public static void tick(Object level) {
		// The counter starts at 0, so the first tick on a level runs discovery, then every 200th
		// tick after it. The private sites list is read by reflection and later updated in place.
		boolean named=named(level);int clock=CLOCK.getOrDefault(level,0);CLOCK.put(level,clock+1);if(clock%200==0)discover(level);Object state=call(Faction037.type(BASE+"VillageConstructionSystem$State"),"get",level);final List<Object> sites;try{Field sitesField=state.getClass().getDeclaredField("sites");sitesField.setAccessible(true); @SuppressWarnings("unchecked") List<Object> loaded=(List<Object>)sitesField.get(state);sites=loaded;}catch(ReflectiveOperationException exception){throw new IllegalStateException("Migration sites",exception);}
		// budget caps block visits at 1024 per tick, shared by all sites and then by natural
		// pieces. Sites are skipped unless their owner is invillagerStyle and separateSite accepts
		// them.
		Map<String,Long> progress=PROGRESS.computeIfAbsent(level,ignored->new HashMap<>());Set<String> plans=PLANS.computeIfAbsent(level,ignored->new HashSet<>());int budget=1024;for(int index=0;index<sites.size();index++){Object site=sites.get(index);String key=(String)call(site,"key");Optional<?> owner=Faction037.owner(level,key);if(owner.isEmpty()||!(Boolean)call(owner.get(),"invillagerStyle"))continue;Object center=call(site,"center"),origin=call(site,"origin"),bounds=call(site,"bounds");if(!Faction037.separateSite(level,key,bounds))continue;
			// The plan is handled at most once per key while the level lives. If darkPlan changed
			// any step, an identical site with the new steps replaces the old one in the list and
			// the state is marked dirty.
			if(plans.add(key)){List<?> steps=(List<?>)call(site,"steps");Map<Object,Object> map=new LinkedHashMap<>();for(int i=0;i<steps.size();i++)map.put(i,steps.get(i));Faction037.darkPlan(level,key,center,map);if(!steps.equals(new ArrayList<>(map.values()))){site=make(site.getClass(),key,center,origin,bounds,new ArrayList<>(map.values()),call(site,"cursor"),call(site,"complete"),call(site,"reservePlot"));sites.set(index,site);call(state,named?"setDirty":"method_80");}}
			// Visits run x fastest, then z, then y. With width 3 and depth 2, done = 7 gives x =
			// minX+1, z = minZ+0 and y = minY+1. An unloaded position stops the site without
			// counting it, so the visit resumes there later. Blocks already dark or inside a
			// vanilla box still use a visit.
			if(!(Boolean)call(site,"reservePlot"))continue; int minX=edge(bounds,0,named),minY=edge(bounds,1,named),minZ=edge(bounds,2,named),width=edge(bounds,3,named)-minX+1,height=edge(bounds,4,named)-minY+1,depth=edge(bounds,5,named)-minZ+1;long size=(long)width*height*depth;long done=progress.getOrDefault(key,0L);if(done>=size)continue;Constructor<?> position;try{position=center.getClass().getConstructor(int.class,int.class,int.class);}catch(ReflectiveOperationException exception){throw new IllegalStateException("Building migration",exception);}while(done<size&&budget>0){int x=minX+(int)(done%width),z=minZ+(int)((done/width)%depth),y=minY+(int)(done/((long)width*depth));Object pos;try{pos=position.newInstance(x,y,z);}catch(ReflectiveOperationException exception){throw new IllegalStateException("Building migration",exception);}if(!(Boolean)call(level,named?"hasChunkAt":"method_22340",pos))break;Object current=call(level,named?"getBlockState":"method_8320",pos),dark=Faction037.darkState(current);if(current!=dark&&!vanillaAt(level,x,y,z,named))call(level,named?"setBlock":"method_8652",pos,dark,18);done++;budget--;}progress.put(key,done);if(budget==0)break;}
		// Natural pieces get only the budget the sites left. Their progress sits in the same map
		// under their structure identity and follows the same x, z, y order.
		if(budget>0)for(Map.Entry<String,Object[]> entry:NATURAL.getOrDefault(level,Map.of()).entrySet()){Object center=entry.getValue()[0],box=entry.getValue()[1];int minX=edge(box,0,named),minY=edge(box,1,named),minZ=edge(box,2,named),width=edge(box,3,named)-minX+1,height=edge(box,4,named)-minY+1,depth=edge(box,5,named)-minZ+1;long size=(long)width*height*depth,done=progress.getOrDefault(entry.getKey(),0L);Constructor<?> position;try{position=center.getClass().getConstructor(int.class,int.class,int.class);}catch(ReflectiveOperationException exception){throw new IllegalStateException("Natural village migration",exception);}while(done<size&&budget>0){int x=minX+(int)(done%width),z=minZ+(int)((done/width)%depth),y=minY+(int)(done/((long)width*depth));
				// When the budget reaches zero, the current piece's position is saved and the
				// remaining pieces wait for later ticks.
				Object pos;try{pos=position.newInstance(x,y,z);}catch(ReflectiveOperationException exception){throw new IllegalStateException("Natural village migration",exception);}if(!(Boolean)call(level,named?"hasChunkAt":"method_22340",pos))break;Object current=call(level,named?"getBlockState":"method_8320",pos),dark=Faction037.darkState(current);if(current!=dark&&!vanillaAt(level,x,y,z,named))call(level,named?"setBlock":"method_8652",pos,dark,18);done++;budget--;}progress.put(entry.getKey(),done);if(budget==0)break;}
	}
}
