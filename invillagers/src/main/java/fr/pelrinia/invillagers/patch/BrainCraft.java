/*
 * Lets a villager craft itself a tool from wood when it holds none that BrainWork.usableTool
 * accepts and a class_2246.field_9980 block is close by. craft stages everything on a copy of the
 * inventory: recipe turns logs into planks and planks into field_8600, then craft tries each head
 * material in a 3x3 grid until one yields an accepted tool. Only that success writes the copy back
 * and equips the tool. Every earlier exit leaves the real inventory as it was.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_7923;
import net.minecraft.class_8786;
import net.minecraft.class_9694;

public final class BrainCraft {
	private BrainCraft(){}

	/**
	 * Gate used by every count, search and consume step here, so a stack it rejects is never
	 * counted as material nor taken as an ingredient.
	 */
	static boolean ordinary(class_1799 stack){
		return !stack.method_7960()&&stack.method_57380().method_57848();
	}
	static String name(class_1799 stack){return class_7923.field_41178.method_10221(stack.method_7909()).method_12832();}
	/**
	 * True when the wood and fuel totals are both positive. Planks and logs feed both totals, so
	 * one log stack is enough; field_8600 counts only as wood, and the three head materials that
	 * craft tries count only as fuel.
	 */
	static boolean materials(class_1263 inventory){
		int wood=0,fuel=0;
		for(int slot=0;slot<inventory.method_5439();slot++){
			class_1799 stack=inventory.method_5438(slot);
			if(!ordinary(stack)) continue;
			String s=name(stack);
			if(stack.method_31574(class_1802.field_8600)||s.endsWith("_planks")||s.endsWith("_log")) wood+=stack.method_7947();
			if(stack.method_31574(class_1802.field_8620)||stack.method_31574(class_1802.field_8477)||stack.method_31574(class_1802.field_20412)||s.endsWith("_planks")||s.endsWith("_log")) fuel+=stack.method_7947();
		}
		return wood>0&&fuel>0;
	}

	static boolean craft(class_1646 villager,class_1263 inventory){
		if(!(villager.method_37908() instanceof class_3218 world)||BrainWork.usableTool(villager.method_6047(),villager)) return false;
		boolean nearby=false;
		// A position qualifies only if world.method_22340 passes for it, its block is
		// class_2246.field_9980 and BrainCampaign.near accepts it; the scan stops at the first
		// match.
		for(class_2338 pos:class_2338.method_25996(villager.method_24515(),2,1,2)) if(world.method_22340(pos)&&world.method_8320(pos).method_27852(class_2246.field_9980)&&BrainCampaign.near(villager,pos)){nearby=true;break;}
		if(!nearby) return false;
		// Work on a copy so the real inventory only changes when a tool is made
		class_1277 copy=new class_1277(inventory.method_5439());
		for(int slot=0;slot<inventory.method_5439();slot++) copy.method_5447(slot,inventory.method_5438(slot).method_7972());
		// Tops up field_8600 when there are fewer than two. One log is converted if the first
		// planks type found has fewer than two items, then one 2-plank recipe runs. Example: one
		// log and no planks gives planks, and the second step runs if that yields at least two.
		if(count(copy,class_1802.field_8600)<2){
			class_1792 planks=find(copy,"_planks");
			if(planks==null||count(copy,planks)<2){
				class_1792 log=find(copy,"_log");
				if(log!=null) recipe(world,copy,1,1,List.of(new class_1799(log)),false,villager);
				planks=find(copy,"_planks");
			}
			if(planks!=null&&count(copy,planks)>=2) recipe(world,copy,1,2,List.of(new class_1799(planks),new class_1799(planks)),false,villager);
		}
		if(count(copy,class_1802.field_8600)<2) return false;
		List<class_1792> toolItems=new ArrayList<>(List.of(class_1802.field_8477,class_1802.field_8620,class_1802.field_20412));
		// Miners and lumberjacks need three head items, others need one. For example, a lumberjack
		// with two of each material leaves hasTool false and goes on to convert logs.
		int need=ProfessionCompat.isMiner(villager.method_7231().comp_3521())||ProfessionCompat.isLumberjack(villager.method_7231().comp_3521())?3:1;
		boolean hasTool=count(copy,class_1802.field_8477)>=need||count(copy,class_1802.field_8620)>=need||count(copy,class_1802.field_20412)>=need;
		// Converts one log per pass, at most four, stopping once the first planks type reaches
		// need or no log converts; skipped when a fixed material already reaches need.
		for(int attempt=0;!hasTool&&attempt<4;attempt++){
			class_1792 planks=find(copy,"_planks");
			if(planks!=null&&count(copy,planks)>=need) break;
			class_1792 log=find(copy,"_log");
			if(log==null||recipe(world,copy,1,1,List.of(new class_1799(log)),false,villager).method_7960()) break;
		}
		class_1792 planks=find(copy,"_planks");
		if(planks!=null) toolItems.add(planks);
		for(class_1792 item:toolItems){
			List<class_1799> grid=new ArrayList<>();
			for(int index=0;index<9;index++) grid.add(class_1799.field_8037);
			boolean miner=ProfessionCompat.isMiner(villager.method_7231().comp_3521()),lumberjack=ProfessionCompat.isLumberjack(villager.method_7231().comp_3521());
			// Head slots depend on profession, while slots 4 and 7 always take field_8600. Because
			// recipe runs with requireTool true, any non-empty result has already passed
			// usableTool.
			int[] slots=miner?new int[]{0,1,2}:lumberjack?new int[]{0,1,3}:new int[]{1};
			for(int slot:slots) grid.set(slot,new class_1799(item));
			grid.set(4,new class_1799(class_1802.field_8600));
			grid.set(7,new class_1799(class_1802.field_8600));
			class_1799 result=recipe(world,copy,3,3,grid,true,villager);
			if(result.method_7960()) continue;
			// The previously held stack moves into the staged copy first. If it cannot all fit,
			// craft gives up, and since only the copy changed, the real inventory and hand stay as
			// they were.
			class_1799 held=villager.method_6047();
			if(!held.method_7960()){
				if(!VillagerLogistics.canInsertAll(List.of(copy),List.of(held))) return false;
				VillagerLogistics.insertIntoInventory(copy,held.method_7972());
			}
			for(int slot=0;slot<inventory.method_5439();slot++) inventory.method_5447(slot,copy.method_5438(slot));
			inventory.method_5431();
			villager.method_5673(class_1304.field_6173,result);
			return true;
		}
		return false;
	}

	/**
	 * Item of the lowest qualifying slot whose name ends with suffix, or null; other types with
	 * the same suffix are ignored.
	 */
	private static class_1792 find(class_1263 inventory,String suffix){
		for(int i=0;i<inventory.method_5439();i++) if(ordinary(inventory.method_5438(i))&&name(inventory.method_5438(i)).endsWith(suffix)) return inventory.method_5438(i).method_7909();
		return null;
	}

	private static int count(class_1263 inventory,class_1792 item){
		int total=0;
		for(int slot=0;slot<inventory.method_5439();slot++) if(ordinary(inventory.method_5438(slot))&&inventory.method_5438(slot).method_31574(item)) total+=inventory.method_5438(slot).method_7947();
		return total;
	}

	/**
	 * Returns the crafted stack after applying the craft to inventory. It returns the empty stack
	 * and leaves inventory unchanged when an ingredient is short, no recipe matches, the result is
	 * empty or unusable as a required tool, or the leftovers cannot fit.
	 */
	private static class_1799 recipe(class_3218 world,class_1277 inventory,int width,int height,List<class_1799> ingredients,boolean requireTool,class_1646 villager){
		Map<class_1792,Integer> counts=new HashMap<>();
		// Each non-empty cell needs one item, so two planks cells require two of that planks item.
		for(class_1799 ingredient:ingredients) if(!ingredient.method_7960()) counts.merge(ingredient.method_7909(),1,Integer::sum);
		if(counts.entrySet().stream().anyMatch(entry->count(inventory,entry.getKey())<entry.getValue())) return class_1799.field_8037;
		class_9694 input=class_9694.method_59986(width,height,ingredients);
		Optional<class_8786<class_3955>> optional=world.method_8503().method_3772().method_8132(class_3956.field_17545,input,world);
		if(optional.isEmpty()) return class_1799.field_8037;
		class_1799 result=((class_3955)optional.get().comp_1933()).method_8116(input,world.method_30349());
		if(result.method_7960()||requireTool&&!BrainWork.usableTool(result,villager)) return class_1799.field_8037;
		class_1277 copy=new class_1277(inventory.method_5439());
		for(int slot=0;slot<inventory.method_5439();slot++) copy.method_5447(slot,inventory.method_5438(slot).method_7972());
		for(var entry:counts.entrySet()){
			int remaining=entry.getValue();
			// Takes from slots in order; needing 2 with stacks of 1 and 5 takes one from each.
			for(int slot=0;slot<copy.method_5439()&&remaining>0;slot++) if(ordinary(copy.method_5438(slot))&&copy.method_5438(slot).method_31574(entry.getKey())){
				int min=Math.min(remaining,copy.method_5438(slot).method_7947());
				copy.method_5438(slot).method_7934(min);
				remaining-=min;
			}
		}
		// Remaining items of the recipe plus, for non-tool crafts, the result itself; a tool
		// result is not stored here because craft equips it.
		List<class_1799> leftovers=new ArrayList<>(((class_3955)optional.get().comp_1933()).method_17704(input));
		if(!requireTool) leftovers.add(result);
		leftovers.removeIf(class_1799::method_7960);
		if(!VillagerLogistics.canInsertAll(List.of(copy),leftovers)) return class_1799.field_8037;
		for(class_1799 leftover:leftovers) VillagerLogistics.insertIntoInventory(copy,leftover.method_7972());
		for(int slot=0;slot<inventory.method_5439();slot++) inventory.method_5447(slot,copy.method_5438(slot));
		return result;
	}
}
