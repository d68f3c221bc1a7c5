/*
 * Lets builder villagers craft the item needed for their next construction step when neither their
 * own inventory nor any remembered storage holds it. tick picks the site and item, then calls
 * craft, first on the villager's own inventory and then on each nearby storage container that has
 * a table block around it. craft walks a window of 16 recipes starting at a per-agent cursor that
 * advances every call, so successive calls cover successive parts of the recipe list. Each attempt
 * works on a scratch copy, and the real inventory is overwritten only after a full match and a
 * successful insertion of all outputs.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_1867;
import net.minecraft.class_1869;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3955;
import net.minecraft.class_8786;
import net.minecraft.class_9694;

public final class BrainWorkshop {
    private BrainWorkshop() {}

    /**
     * Shaped recipes keep their grid order, with empty cells as empty Optionals. Other recipes
     * give a dense list of ingredients with no gaps.
     */
    static List<Optional<class_1856>> layout(class_3955 recipe) {return recipe instanceof class_1869 shaped ? shaped.method_61693() : recipe.method_61671().method_64675().stream().map(Optional::of).toList();}
    /**
     * Checks the 5x3x5 box within 2 blocks horizontally and 1 vertically of pos, skipping unloaded
     * positions.
     */
    static boolean table(class_3218 world, class_2338 pos) {for(class_2338 p:class_2338.method_25996(pos,2,1,2))if(world.method_22340(p)&&world.method_8320(p).method_27852(class_2246.field_9980))return true;return false;}
    // Backtracking match of each recipe slot to one item taken from the inventory; budget caps the number of search steps.
    static boolean fill(List<Optional<class_1856>> list, int index, class_1277 inventory, List<class_1799> picked, int[] budget) {if(--budget[0]<0)return false;if(index==list.size())return true;if(list.get(index).isEmpty()){picked.add(class_1799.field_8037);if(fill(list,index+1,inventory,picked,budget))return true;picked.remove(picked.size()-1);return false;}class_1856 ingredient=list.get(index).get();for(int slot=0;slot<inventory.method_5439();slot++){class_1799 stack=inventory.method_5438(slot);if(stack.method_7960()||!ingredient.method_8093(stack))continue;class_1799 saved=stack.method_7972();picked.add(stack.method_46651(1));stack.method_7934(1);if(fill(list,index+1,inventory,picked,budget))return true;inventory.method_5447(slot,saved);picked.remove(picked.size()-1);}return false;}
    static boolean craft(class_1646 villager, class_1263 output, class_1792 item, int cursor, int count) {
        // Only server worlds are handled, and some table block must lie around the villager's own
        // block.
        if(!(villager.method_73183() instanceof class_3218 world)||!table(world,villager.method_24515()))return false;
        // At least one of those table blocks must also pass BrainCampaign.near for the villager,
        // so a block that is merely in the box does not count.
        boolean near=false;for(class_2338 p:class_2338.method_25996(villager.method_24515(),2,1,2))if(world.method_22340(p)&&world.method_8320(p).method_27852(class_2246.field_9980)&&BrainCampaign.near(villager,p))near=true;if(!near)return false;
        List<class_8786<?>> recipes=new ArrayList<>(world.method_8503().method_3772().method_8126());if(recipes.isEmpty())return false;
        // break LoopBody skips to the next recipe. Indices wrap with floorMod: with 100 recipes,
        // cursor 96 and count 16, the indices are 96..99 then 0..11. For a recipe without its own
        // shape, the grid is at most 3 wide: 5 consumed stacks give w=3 and h=(5+2)/3=2, padded to
        // 6 cells with empties. Leftovers from the grid and the result must all fit in scratch
        // before output is touched.
        for(int n=0;n<Math.min(count,recipes.size());n++)LoopBody:{class_1860<?> base=recipes.get(Math.floorMod(cursor+n,recipes.size())).comp_1933();if(!(base instanceof class_1869)&&!(base instanceof class_1867))break LoopBody;class_3955 recipe=(class_3955)base;List<Optional<class_1856>> layoutIngredients=layout(recipe);if(layoutIngredients.isEmpty()||layoutIngredients.size()>9)break LoopBody;class_1277 scratch=new class_1277(output.method_5439());for(int i=0;i<output.method_5439();i++)scratch.method_5447(i,output.method_5438(i).method_7972());List<class_1799> consumed=new ArrayList<>();if(!fill(layoutIngredients,0,scratch,consumed,new int[]{256}))break LoopBody;int w=recipe instanceof class_1869 shaped?shaped.method_8150():Math.min(3,consumed.size());int h=recipe instanceof class_1869 shaped?shaped.method_8158():(consumed.size()+w-1)/w;while(consumed.size()<w*h)consumed.add(class_1799.field_8037);class_9694 grid=class_9694.method_59986(w,h,consumed);if(!recipe.method_8115(grid,world))break LoopBody;class_1799 result=recipe.method_8116(grid,world.method_30349());if(result.method_7960()||!result.method_31574(item))break LoopBody;List<class_1799> byproducts=new ArrayList<>(recipe.method_17704(grid));byproducts.removeIf(class_1799::method_7960);byproducts.add(result);if(!VillagerLogistics.canInsertAll(List.of(scratch),byproducts))break LoopBody;for(class_1799 byproduct:byproducts)VillagerLogistics.insertIntoInventory(scratch,byproduct.method_7972());for(int i=0;i<output.method_5439();i++)output.method_5447(i,scratch.method_5438(i));output.method_5431();return true;
        }
        return false;
    }
    /**
     * Counts only a non-empty stack whose item matches.
     */
    static boolean has(class_1263 inventory, class_1792 item) {for(int i=0;i<inventory.method_5439();i++)if(inventory.method_5438(i).method_31574(item)&&!inventory.method_5438(i).method_7960())return true;return false;}

    static boolean tick(BrainIntegration.Agent agent, class_3218 world, long now) {
        // Works only for builder villagers that carry an inventory.
        if(!(agent.mob instanceof class_1646 villager)||!(villager instanceof VillagerInventoryCarrier vic)||!ProfessionRoutineSystem.isBuilder(villager))return false;
        // Takes the first unfinished site with steps left whose origin is within 64 blocks
        // (squared distance under 4096) and whose faction matches the villager.
        VillageConstructionSystem.Site site=VillageConstructionSystem.State.get(world).sites.stream().filter(s->!s.complete()&&s.cursor()<s.steps().size()&&s.origin().method_10262(villager.method_24515())<4096.0&&VillageFaction.matches(world,s.center(),villager)).findFirst().orElse(null);
        // No crafting when the step's block maps to item field_8162, or when the villager already
        // carries the item.
        if(site==null)return false;class_1792 item=site.steps().get(site.cursor()).state().method_26204().method_8389();if(item==class_1802.field_8162)return false;class_1277 inventory=vic.invillagers$getInventory();if(has(inventory,item))return false;
        // Remembered resource storages that are usable now, not blocked, loaded and owned relative
        // to the agent's home, nearest first.
        List<class_2338> storages=agent.memory.locations.stream().filter(l->l.kind==BrainCore.Kind.RESOURCE_STORAGE&&l.usable(now)&&!agent.memory.blocked(l.position,now)).map(l->class_2338.method_10092(l.position)).filter(world::method_22340).filter(p->VillageFaction.ownsStorage(world,class_2338.method_10092(agent.memory.home),p)).sorted(Comparator.comparingDouble(v->v.method_10262(villager.method_24515()))).toList();
        // If any storage already holds the item, the villager can fetch it, so nothing is crafted.
        for(class_2338 position:storages)if(world.method_8321(position) instanceof class_1263 container&&has(container,item))return false;
        // The cursor moves on by 16 even when crafting fails, so the next call tries the next 16
        // recipes. The villager's own inventory is tried first.
        int cursor=agent.craftCursor;agent.craftCursor+=16;if(craft(villager,inventory,item,cursor,16))return true;
        // Storage containers are tried only when they are non-empty, have a table block around
        // them, and are near the villager. They use the same recipe window as the villager's own
        // attempt.
        for(class_2338 position:storages)if(table(world,position)&&world.method_8321(position) instanceof class_1263 container&&!container.method_5442()&&BrainCampaign.near(villager,position)&&craft(villager,container,item,cursor,16)){agent.memory.event("crafted:construction_material");return true;}
        return false;
    }
}
