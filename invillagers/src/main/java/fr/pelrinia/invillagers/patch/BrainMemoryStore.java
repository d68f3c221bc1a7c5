/*
 * Keeps one BrainCore.Memory per entity UUID as world saved data, with each memory written as its
 * own JSON string in a "memories" list. of creates memories on demand and forgetDead drops them,
 * and both call method_80 only when the map changes. Loading goes through fromRecords, which
 * parses records one by one and fills in missing fields. Records with a version above 1 are kept
 * verbatim, so encoding writes them back unchanged. decode reads the single-array text that encode
 * produces.
 */
package fr.pelrinia.invillagers.patch;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.pelrinia.invillagers.ai.BrainCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrainMemoryStore extends class_18 {
	private static final Gson JSON=new Gson();
	private static final Logger LOGGER=LoggerFactory.getLogger("invillagers");
	/**
	 * A missing "memories" field reads as an empty list.
	 */
	private static final Codec<BrainMemoryStore> CODEC=RecordCodecBuilder.create(i->i.group(Codec.STRING.listOf().optionalFieldOf("memories",List.of()).forGetter(BrainMemoryStore::encodedRecords)).apply(i,BrainMemoryStore::fromRecords));
	private static final class_10741<BrainMemoryStore> TYPE=new class_10741<>("invillagers_individual_memory",BrainMemoryStore::new,CODEC,class_4284.field_19212);
	/**
	 * Keyed by canonical UUID string. Insertion order is kept, so encoding lists memories in the
	 * order they were first loaded or created.
	 */
	private final Map<String,BrainCore.Memory> memories=new LinkedHashMap<>();
	// Records written by a newer format version, kept untouched
	private final List<String> futureRecords=new ArrayList<>();

	public static BrainMemoryStore get(class_3218 world){
		return world.method_17983().method_17924(TYPE);
	}

	public BrainCore.Memory of(UUID uuid){
		return memories.computeIfAbsent(uuid.toString(),id->{BrainCore.Memory memory=new BrainCore.Memory();memory.uuid=id;method_80();return memory;});
	}

	public String encode(){
		return "["+String.join(",",encodedRecords())+"]";
	}

	private List<String> encodedRecords(){
		List<String> list=new ArrayList<>(memories.size()+futureRecords.size());
		for(BrainCore.Memory memory:memories.values()) list.add(JSON.toJson(memory));
		list.addAll(futureRecords);
		return list;
	}

	/**
	 * A task without a goal is dropped; other null fields get defaults, written into the task
	 * itself.
	 */
	private static BrainCore.Task validTask(BrainCore.Task task){
		if(task==null||task.goal==null) return null;
		if(task.status==null) task.status=BrainCore.Status.RUNNING;
		if(task.origin==null) task.origin="personal";
		if(task.reason==null) task.reason="";
		return task;
	}

	private static void normalize(BrainCore.Memory memory){
		memory.version=1;
		if(memory.locations==null) memory.locations=new ArrayList<>();
		if(memory.queued==null) memory.queued=new ArrayList<>();
		if(memory.interrupted==null) memory.interrupted=new ArrayList<>();
		if(memory.episodes==null) memory.episodes=new ArrayList<>();
		if(memory.scope==null) memory.scope="";
		if(memory.resource==null) memory.resource="";
		if(memory.raidRole==null) memory.raidRole="";
		if(memory.raidPhase==null) memory.raidPhase="";
		if(memory.supplyVillage==null) memory.supplyVillage="";
		if(memory.chiefOrder==null) memory.chiefOrder="BALANCE";
		if(memory.routinePhase==null) memory.routinePhase="";
		if(memory.replants==null) memory.replants=new ArrayList<>();
		// Drops replant sites that are null, lack a sapling or expire at or before lastSeen, then
		// keeps only the first 16.
		memory.replants.removeIf(site->site==null||site.sapling==null||site.expires<=memory.lastSeen);
		while(memory.replants.size()>16) memory.replants.remove(memory.replants.size()-1);
		memory.current=validTask(memory.current);
		memory.suspended=validTask(memory.suspended);
		// validTask fills in fields as it checks, so the surviving tasks are completed too.
		memory.queued.removeIf(task->validTask(task)==null);
		memory.interrupted.removeIf(task->validTask(task)==null);
		memory.episodes.removeIf(Objects::isNull);
		memory.trim(memory.lastSeen);
	}

	private static BrainMemoryStore fromRecords(List<String> records){
		BrainMemoryStore store=new BrainMemoryStore();
		for(String record:records){
			if(record==null||record.isBlank()) continue;
			try{
				BrainCore.Memory memory=JSON.fromJson(record,BrainCore.Memory.class);
				if(memory==null||memory.uuid==null) continue;
				// UUID.fromString throws on a malformed id, which is caught below. Valid ids are
				// re-rendered in canonical form, so differently written ids land on one key.
				memory.uuid=UUID.fromString(memory.uuid).toString();
				// Checked before normalize, which forces version to 1.
				if(memory.version>1){
					store.futureRecords.add(record);
					continue;
				}
				normalize(memory);
				// The first record for a UUID wins.
				if(store.memories.putIfAbsent(memory.uuid,memory)!=null) LOGGER.warn("Invillagers: duplicate memory record ignored for entity {}",memory.uuid);
			}catch(RuntimeException error){
				LOGGER.warn("Invillagers: corrupt villager memory record ignored; other records preserved",error);
			}
		}
		return store;
	}

	public static BrainMemoryStore decode(String text){
		if(text==null||text.isBlank()) return new BrainMemoryStore();
		try{
			var element=JsonParser.parseString(text);
			// Non-array text and non-object elements yield nothing rather than an error.
			if(!element.isJsonArray()) return new BrainMemoryStore();
			List<String> records=new ArrayList<>();
			for(var item:element.getAsJsonArray()) if(item.isJsonObject()) records.add(item.toString());
			return fromRecords(records);
		}catch(RuntimeException error){
			LOGGER.warn("Invillagers: corrupt legacy memory collection; no records decoded",error);
			return new BrainMemoryStore();
		}
	}

	/**
	 * Future records are never removed here, even for the same entity.
	 */
	public void forgetDead(UUID uuid){
		if(memories.remove(uuid.toString())!=null) method_80();
	}
}
