/*
 * Moves farm produce from a villager's own inventory into a storage container. farmItem fixes the
 * seven items handled, four of them seeds. hasFarmSurplus tells whether any of them exceeds its
 * keep threshold, and deposit pushes each matching slot through depositStack. For farmers,
 * depositStack holds back part of the seeds through RepairRules.transferable with a keep amount of
 * 16.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3708;
import net.minecraft.class_3852;

public final class BrainLogistics {
	private BrainLogistics(){}

	/**
	 * True unless both arguments have the expected types and the villager's profession is
	 * class_3852.field_17056; only in that case does ProfessionFieldWorkSystem.isAtWork decide.
	 */
	public static boolean nearDeposit(Object entity,Object location){
		return !(entity instanceof class_1646 villager)||!(location instanceof class_2338 pos)||!villager.method_7231().comp_3521().method_40225(class_3852.field_17056)||ProfessionFieldWorkSystem.isAtWork(villager,pos);
	}

	public static boolean farmItem(class_1799 stack){return stack.method_31574(class_1802.field_8861)||stack.method_31574(class_1802.field_8317)||stack.method_31574(class_1802.field_8186)||stack.method_31574(class_1802.field_8309)||stack.method_31574(class_1802.field_8179)||stack.method_31574(class_1802.field_8567)||stack.method_31574(class_1802.field_8635);}

	public static boolean hasFarmSurplus(class_1646 villager){
		if(!(villager instanceof VillagerInventoryCarrier carrier)) return false;
		Map<class_1792,Integer> counts=new HashMap<>();
		class_1277 inventory=carrier.invillagers$getInventory();
		for(int i=0;i<inventory.method_5439();i++){
			class_1799 stack=inventory.method_5438(i);
			if(!stack.method_7960()&&farmItem(stack)) counts.merge(stack.method_7909(),stack.method_7947(),Integer::sum);
		}
		// Counts are summed across slots. Seeds count as surplus only above 16, other farm items
		// from one; for example, 16 of a seed gives false and 17 gives true.
		return counts.entrySet().stream().anyMatch(entry->entry.getValue()>(entry.getKey()==class_1802.field_8317||entry.getKey()==class_1802.field_8309||entry.getKey()==class_1802.field_8179||entry.getKey()==class_1802.field_8567?16:0));
	}

	public static boolean deposit(class_1646 villager,class_2338 storage,class_2338 home){
		// Deposits only when at work at the storage in a loaded chunk and the storage belongs to
		// the same village as the home.
		if(!(villager.method_37908() instanceof class_3218 world)||!(villager instanceof VillagerInventoryCarrier carrier)||!world.method_22340(storage)||!ProfessionFieldWorkSystem.isAtWork(villager,storage)||!VillageFaction.ownsStorage(world,home,storage)) return false;
		class_2248 block=world.method_8320(storage).method_26204();
		// Only class_2281 or class_3708 blocks whose world.method_8321 result is a class_1263
		// receive items.
		if(!(block instanceof class_2281)&&!(block instanceof class_3708)||!(world.method_8321(storage) instanceof class_1263 container)) return false;
		class_1277 inv=carrier.invillagers$getInventory();
		boolean moved=false;
		for(int i=0;i<inv.method_5439();i++){
			class_1799 stack=inv.method_5438(i);
			if(stack.method_7960()||!farmItem(stack)) continue;
			// depositStack receives a copy, so the slot is replaced only when the returned
			// remainder has a different count.
			class_1799 leftover=depositStack(container,stack.method_7972(),villager,inv);
			if(leftover.method_7947()!=stack.method_7947()){
				inv.method_5447(i,leftover);
				moved=true;
			}
		}
		if(moved){
			inv.method_5431();
			container.method_5431();
		}
		return moved;
	}

	public static class_1799 depositStack(class_1263 destination,class_1799 stack,class_1646 villager,class_1263 source){
		boolean farmer=villager.method_7231().comp_3521().method_40225(class_3852.field_17056);
		boolean seed=stack.method_31574(class_1802.field_8317)||stack.method_31574(class_1802.field_8309)||stack.method_31574(class_1802.field_8179)||stack.method_31574(class_1802.field_8567);
		// Farmers keep part of their seeds for replanting
		int reserve=0;
		// reserve sums every slot of the same item in source, including the slot being deposited,
		// because deposit passes a copy while the original stays in place.
		if(farmer&&seed) for(int j=0;j<source.method_5439();j++){class_1799 other=source.method_5438(j);if(other.method_31574(stack.method_7909())) reserve+=other.method_7947();}
		int amount=farmer&&seed?RepairRules.transferable(stack.method_7947(),reserve,16):stack.method_7947();
		if(amount<=0) return stack;
		class_1799 rest=VillagerLogistics.insertIntoInventory(destination,stack.method_46651(amount));
		class_1799 result=stack.method_7972();
		// Shrinks by the amount actually inserted: a stack of 20 with amount 10 and 3 left over
		// comes back as 13.
		result.method_7934(amount-rest.method_7947());
		return result;
	}

}
