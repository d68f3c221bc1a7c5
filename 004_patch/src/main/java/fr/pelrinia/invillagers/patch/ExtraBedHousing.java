/*
 * Every 100 ticks, adds two-step bed jobs inside finished village houses when a village has fewer
 * beds than villagers, and keeps those jobs valid. tick first drops unstarted bed jobs whose spot
 * has gone bad. It then counts beds per village and, if it is short, asks find for a spot and
 * queues a foot-then-head site using a bed block that storage can supply. allowStep, allowWork and
 * activeJob are the gates the construction system and tick use to decide whether a queued bed step
 * may still go ahead. They re-check the terrain and re-run find so that a bed is placed only where
 * find would still choose it.
 */
package fr.pelrinia.invillagers.patch;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_7923;

public final class ExtraBedHousing {
    /**
     * Bed job keys are built as "villageId:" + "extra_bed:" + ..., so because the prefix ends in
     * ':' the key contains this marker.
     */
    private static final String MARK = ":extra_bed:";
    private ExtraBedHousing() {}

    /**
     * Bed jobs themselves never count as houses, even when their key matches a house pattern.
     */
    static boolean house(VillageConstructionSystem.Site site) {return !site.key().contains(MARK)&&(site.key().contains("expand_housing_template")||site.key().endsWith(":building:village_house")||site.key().endsWith(":building:invillager_house"));}
    /**
     * Probes one position per chunk column that the box touches, at the box's lowest y. For x from
     * -5 to 20, cx runs from -1 to 1.
     */
    private static boolean loaded(class_3218 world, class_3341 box) {for(int cx=Math.floorDiv(box.method_35415(),16);cx<=Math.floorDiv(box.method_35418(),16);cx++)for(int cz=Math.floorDiv(box.method_35417(),16);cz<=Math.floorDiv(box.method_35420(),16);cz++)if(!world.method_22340(new class_2338(cx*16,box.method_35416(),cz*16)))return false;return true;}
    /**
     * True when the block below pos has a solid top face.
     */
    private static boolean floor(class_3218 world, class_2338 pos) {return world.method_8320(pos.method_10074()).method_26206(world,pos.method_10074(),class_2350.field_11036);}
    /**
     * A two-high air gap standing on a solid floor.
     */
    private static boolean empty(class_3218 world, class_2338 pos) {return world.method_8320(pos).method_26215()&&world.method_8320(pos.method_10084()).method_26215()&&floor(world,pos);}
    /**
     * True when some non-air block sits directly over pos, from two blocks up to top inclusive.
     */
    private static boolean roof(class_3218 world, class_2338 pos, int top) {for(int y=pos.method_10264()+2;y<=top;y++)if(!world.method_8320(new class_2338(pos.method_10263(),y,pos.method_10260())).method_26215())return true;return false;}
    private static boolean contains(class_3341 box, class_2338 pos) {return box.method_14662(pos);}

    private static List<VillageConstructionSystem.Step> find(class_3218 world, VillageConstructionSystem.Site site, String selfKey) {
        // Boxes narrower than 3 or larger than 32 on any side, or lying in unloaded chunks, give
        // no spot.
        class_3341 box=site.bounds();int width=box.method_35414(),depth=box.method_14663();if(width<3||depth<3||width>32||depth>32||box.method_14660()>32||!loaded(world,box))return List.of();
        // Layers run from one above the bottom to just below the top, so roof always has at least
        // one block to scan. The first layer that yields a placement wins.
        for(int y=box.method_35416()+1;y<box.method_35419();y++){
            // Flat per-layer grids indexed by z*width+x. open marks walkable cells, valid marks
            // bed candidates, and door marks door cells on a floor.
            boolean[] open=new boolean[width*depth],valid=new boolean[width*depth],door=new boolean[width*depth];
            // A cell is rejected when a horizontal neighbour inside the box is a bed, has air above it, or holds a block entity.
            for(int z=0;z<depth;z++)for(int x=0;x<width;x++){int index=z*width+x;class_2338 pos=new class_2338(box.method_35415()+x,y,box.method_35417()+z);door[index]=world.method_8320(pos).method_26204() instanceof class_2323&&floor(world,pos);open[index]=door[index]||empty(world,pos)&&roof(world,pos,box.method_35419());valid[index]=open[index]&&!door[index]&&x>0&&x<width-1&&z>0&&z<depth-1&&roof(world,pos,box.method_35419());if(valid[index])for(class_2350 side:class_2350.class_2353.field_11062){class_2338 near=pos.method_10093(side);class_2680 nearState=world.method_8320(near);if(box.method_14662(near)&&!nearState.method_26215()&&(nearState.method_26204() instanceof class_2244||world.method_8320(near.method_10084()).method_26215()||world.method_8321(near)!=null)){valid[index]=false;break;}}
            // Cells whose position, or the one above it, is a step of another unfinished site are
            // excluded. With selfKey "", as tick passes, no site is exempted by key.
            if(valid[index])for(VillageConstructionSystem.Site other:VillageConstructionSystem.State.get(world).sites)if(!other.complete()&&!other.key().equals(selfKey))for(VillageConstructionSystem.Step step:other.steps())if(step.pos().equals(pos)||step.pos().equals(pos.method_10084())){valid[index]=false;break;}
            }
            // Collects the packed origins (the foot cells) of other bed jobs for the same village
            // centre, excluding this job itself.
            Set<Long> used=new HashSet<>();for(VillageConstructionSystem.Site other:VillageConstructionSystem.State.get(world).sites)if(other.key().contains(MARK)&&other.center().equals(site.center())&&!other.key().equals(selfKey))used.add(other.origin().method_10063());
            // The predicate accepts a cell index only if its packed position is not among those
            // origins.
            final int selectedY=y;Optional<ExtraBedPlanner.Placement> placement=ExtraBedPlanner.chooseReusable(width,open,valid,door,index->!used.contains(new class_2338(box.method_35415()+index%width,selectedY,box.method_35417()+index/width).method_10063()));
            // Indexes map back as x=index%width, z=index/width. With width 5, index 12 is x=2, z=2
            // from the box corner.
            if(placement.isEmpty())continue;int footIndex=placement.get().foot(),headIndex=placement.get().head();class_2338 foot=new class_2338(box.method_35415()+footIndex%width,y,box.method_35417()+footIndex/width);class_2338 head=new class_2338(box.method_35415()+headIndex%width,y,box.method_35417()+headIndex/width);
            // The bed faces from foot to head, and the foot step always comes first in the
            // returned list.
            class_2350 facing=head.method_10263()>foot.method_10263()?class_2350.field_11034:head.method_10263()<foot.method_10263()?class_2350.field_11039:head.method_10260()>foot.method_10260()?class_2350.field_11035:class_2350.field_11043;class_2680 bed=class_2246.field_10120.method_9564().method_11657(class_2244.field_11177,facing);return List.of(new VillageConstructionSystem.Step(foot,bed.method_11657(class_2244.field_9967,class_2742.field_12557),new class_2487()),new VillageConstructionSystem.Step(head,bed.method_11657(class_2244.field_9967,class_2742.field_12560),new class_2487()));
        }
        return List.of();
    }

    static void tick(class_3218 world) {
        // Runs only when the world's tick counter is a multiple of 100.
        if(world.method_75260()%100L!=0)return;VillageConstructionSystem.State state=VillageConstructionSystem.State.get(world);
        // Unstarted bed jobs whose first step is no longer allowed are dropped, and state is saved
        // only if something was removed.
        if(state.sites.removeIf(site->site.key().contains(MARK)&&!site.complete()&&site.cursor()==0&&world.method_22340(site.origin())&&!site.steps().isEmpty()&&!allowStep(world,site,site.steps().getFirst())))state.method_80();
        // Scans use this copy, so jobs added below do not change later checks in the same run.
        List<VillageConstructionSystem.Site> snapshot=List.copyOf(state.sites);
        // Skips a village that already has an active bed job, has no finished loaded houses, or
        // has a house whose bed count is unknown.
        for(VillagePersistentState.VillageRecord village:VillagePersistentState.get(world).villages()){String prefix=village.villageId()+":";if(!world.method_22340(village.center())||snapshot.stream().anyMatch(s->s.key().startsWith(prefix)&&s.key().contains(MARK)&&activeJob(world,s)))continue;List<VillageConstructionSystem.Site> housing=snapshot.stream().filter(s->s.complete()&&house(s)&&s.key().startsWith(prefix)).toList();if(housing.isEmpty()||housing.stream().anyMatch(s->!loaded(world,s.bounds())))continue;Set<class_2338> beds=new HashSet<>();boolean unknown=false;for(VillageConstructionSystem.Site site:housing){Optional<? extends Collection<class_2338>> known=HousingBeds.completeFeet(world,site.bounds());if(known.isEmpty()){unknown=true;break;}beds.addAll(known.get());}if(unknown)continue;
            // Beds must be fewer than the larger of the recorded population and the live loaded
            // villagers that match the faction. With population 6, 4 loaded and 6 beds, the
            // village is skipped. A village with 8 or more pending jobs at its centre is also
            // skipped.
            long loadedVillagers=BrainIntegration.loadedVillagers(world).stream().filter(v->v.method_5805()&&VillageFaction.matches(world,village.center(),v)).count();if(beds.size()>=Math.max(village.population(),loadedVillagers)||snapshot.stream().filter(s->!s.complete()&&s.center().equals(village.center())&&(!s.key().contains(MARK)||activeJob(world,s))).count()>=8)continue;
            // The spot's facing is kept, and the first bed block in the registry whose foot state
            // storage can supply replaces the default bed.
            for(VillageConstructionSystem.Site site:housing){List<VillageConstructionSystem.Step> known=find(world,site,"");if(known.isEmpty())continue;List<class_2338> storage=FortifiedVillageLogisticsSystem.findStorageNodes(world,site.center(),site.origin());List<VillageConstructionSystem.Step> stored=List.of();for(class_2248 block:class_7923.field_41175){if(!(block instanceof class_2244))continue;class_2680 bed=block.method_9564().method_11657(class_2244.field_11177,known.getFirst().state().method_11654(class_2244.field_11177)).method_11657(class_2244.field_9967,class_2742.field_12557);if(VillageConstructionMaterials.canConsume(world,storage,bed)){stored=List.of(new VillageConstructionSystem.Step(known.getFirst().pos(),bed,new class_2487()),new VillageConstructionSystem.Step(known.getLast().pos(),bed.method_11657(class_2244.field_9967,class_2742.field_12560),new class_2487()));break;}}
            // The random UUID keeps keys unique, and the new job is inserted at the front of the
            // list with cursor 0. The break limits each village to one new bed per run.
            if(stored.isEmpty())continue;List<VillageConstructionSystem.Step> steps=stored;class_2338 foot=steps.getFirst().pos(),head=steps.getLast().pos();String key=prefix+"extra_bed:"+foot.method_10063()+":"+UUID.randomUUID();if(state.sites.stream().anyMatch(s->s.key().equals(key)))continue;class_3341 bounds=new class_3341(Math.min(foot.method_10263(),head.method_10263()),foot.method_10264(),Math.min(foot.method_10260(),head.method_10260()),Math.max(foot.method_10263(),head.method_10263()),foot.method_10264(),Math.max(foot.method_10260(),head.method_10260()));state.sites.add(0,new VillageConstructionSystem.Site(key,site.center(),foot,bounds,steps,0,false,false));state.method_80();break;
        }
        }
    }
    /**
     * A job counts as active only while its cursor points at a step that allowStep still accepts.
     */
    private static boolean activeJob(class_3218 world, VillageConstructionSystem.Site site) {return !site.complete()&&site.cursor()>=0&&site.cursor()<site.steps().size()&&allowStep(world,site,site.steps().get(site.cursor()));}

    /**
     * Anything that is not a server world and a step, and any step not found by identity in an
     * unfinished bed job, is allowed.
     */
    public static boolean allowWork(Object levelObject, Object stepObject) {if(!(levelObject instanceof class_3218 world)||!(stepObject instanceof VillageConstructionSystem.Step step))return true;for(VillageConstructionSystem.Site site:VillageConstructionSystem.State.get(world).sites)if(!site.complete()&&site.key().contains(MARK)){for(VillageConstructionSystem.Step item:site.steps())if(item==step)return allowStep(world,site,step);}return true;}
    /**
     * Horizontal distance is squared in long to avoid overflow; 4096 means within 64 blocks.
     * Inactive bed jobs do not count as pending.
     */
    public static boolean hasPending(class_3218 world, class_2338 pos) {for(VillageConstructionSystem.Site site:VillageConstructionSystem.State.get(world).sites){long dx=(long)site.center().method_10263()-pos.method_10263(),dz=(long)site.center().method_10260()-pos.method_10260();if(!site.complete()&&dx*dx+dz*dz<=4096&&(!site.key().contains(MARK)||activeJob(world,site)))return true;}return false;}

    public static boolean allowStep(Object levelObject, Object siteObject, Object stepObject) {
        // Only bed jobs are gated, and every other site passes.
        if(!(siteObject instanceof VillageConstructionSystem.Site site)||!site.key().contains(MARK))return true;
        // Each bed cell must be loaded, stand on a floor and have air above it.
        if(!(levelObject instanceof class_3218 world)||!(stepObject instanceof VillageConstructionSystem.Step step)||!world.method_22340(step.pos())||!floor(world,step.pos())||!world.method_8320(step.pos().method_10084()).method_26215())return false;
        // An already placed step passes, and any other non-air block blocks it. For the foot, the
        // head cell must be empty, and find, re-run on a finished house of the same village
        // containing the foot, must pick exactly this foot and head. Its own key is exempted so
        // its steps do not block the check.
        class_2680 current=world.method_8320(step.pos());if(current.equals(step.state()))return true;if(!current.method_26215())return false;class_2350 facing=step.state().method_11654(class_2244.field_11177);if(step.state().method_11654(class_2244.field_9967)==class_2742.field_12557){if(!world.method_22340(step.pos().method_10093(facing))||!empty(world,step.pos().method_10093(facing)))return false;for(VillageConstructionSystem.Site complete:VillageConstructionSystem.State.get(world).sites){if(!complete.complete()||!house(complete)||!complete.center().equals(site.center())||!contains(complete.bounds(),step.pos()))continue;List<VillageConstructionSystem.Step> known=find(world,complete,site.key());if(!known.isEmpty()&&known.getFirst().pos().equals(step.pos())&&known.getLast().pos().equals(step.pos().method_10093(facing)))return true;}return false;}
        // The head is allowed only after the foot cell holds the same bed block, with the foot
        // part and the same facing.
        if(!world.method_22340(step.pos().method_10093(facing.method_10153())))return false;class_2680 foot=world.method_8320(step.pos().method_10093(facing.method_10153()));return foot.method_27852(step.state().method_26204())&&foot.method_11654(class_2244.field_9967)==class_2742.field_12557&&foot.method_11654(class_2244.field_11177)==facing;
    }
}
