/*
 * Runs a per-world decision loop for village and illager mobs on the server. Fabric lifecycle
 * handlers registered at start-up feed a runtime per world: entity loads queue mobs for discovery,
 * the end-of-tick handler attaches agents, runs periodic upkeep and steps a budgeted slice of
 * agents, and server stop drops every runtime. A step that is not dormant perceives nearby
 * entities, scans blocks into the agent's memory, decides a goal and shares findings with allies.
 * A high-priority movement goal then walks the mob to whatever destination the decision left.
 * Public helpers let other systems ask whether a mob may take a target, find work, or receive an
 * order.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1548;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1802;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2281;
import net.minecraft.class_2302;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_3708;
import net.minecraft.class_3763;
import net.minecraft.class_3852;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class BrainIntegration implements ModInitializer{
    /**
     * Weak keys let a world object that is no longer referenced elsewhere drop its runtime.
     * runtime() creates a runtime on first use, so every helper that touches a world also
     * allocates one for it.
     */
    private static final Map<class_3218, WorldRuntime>WORLDS=new WeakHashMap<>();
    /**
     * Plain static totals filled from the server tick. Each step adds to totalSteps, totalNanos
     * and maxStepNanos. The upkeep part of each world tick (discovery, the periodic systems and
     * pruning) adds to the two maintenance counters.
     */
    public static long totalSteps;
    public static long totalNanos;
    public static long maxStepNanos;
    public static long totalMaintenanceNanos;
    public static long maxMaintenanceNanos;
    /**
     * Any registration failure is rethrown as IllegalStateException, so start-up stops instead of
     * running without ticks or entity tracking.
     */
    @Override public void onInitialize(){
    try{ VillageIntelligence.initialize(); War0310.event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents","END_SERVER_TICK","EndTick",args->{tick((MinecraftServer)args[0]);return null;});
        // put returns the mob previously stored under the UUID. Only a new or different instance
        // is queued, so loading the same object again does not duplicate it in the discovery
        // queue; entities that are not class_1308 are ignored.
        War0310.event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents","ENTITY_LOAD","Load",args->{ if(args[0]instanceof class_1308 mob){WorldRuntime runtime=runtime((class_3218)args[1]);if(runtime.loaded.put(mob.method_5667(),mob)!=mob)runtime.discovery.addLast(mob);} return null; });
        // The two-argument remove drops the entry only if it still maps to this exact mob, so a
        // late unload of an older instance cannot evict a newer one with the same UUID.
        War0310.event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents","ENTITY_UNLOAD","Unload",args->{ if(args[0]instanceof class_1308 mob)runtime((class_3218)args[1]).loaded.remove(mob.method_5667(),mob); return null; });
        // Clearing WORLDS and VillageIntelligence here means a later server start in the same
        // process begins with no agents or runtimes.
        War0310.event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents","SERVER_STOPPED","ServerStopped",args->{WORLDS.clear();VillageIntelligence.clear();return null;});
    }catch(Exception exception){ throw new IllegalStateException("Ivillager brain event registration failed",exception); } }
    /**
     * Holds all brain state of one world: agents and loaded mobs by UUID, the discovery ring, the
     * task board used for position claims, and blackboards keyed by scope.
     */
    private static final class WorldRuntime{
        final Map<UUID,Agent>agents=new LinkedHashMap<>();
        final Map<UUID,class_1308>loaded=new LinkedHashMap<>();
        /**
         * Works as a ring. Each tick pops up to 64 mobs and drops any that are removed or are no
         * longer the loaded instance for their UUID. The rest are re-appended, and those that are
         * alive and in a faction are attached, so a mob that joins a faction after loading is
         * picked up on a later pass.
         */
        final ArrayDeque<class_1308>discovery=new ArrayDeque<>();
        final BrainCore.TaskBoard board=new BrainCore.TaskBoard();
        /**
         * The outer key is a memory scope string. The inner LinkedHashMap keeps insertion order,
         * so share() can evict the oldest entries once there are more than 128. Expired entries
         * are removed every 20 ticks.
         */
        final Map<String,LinkedHashMap<String,BrainCore.Location>>blackboards=new HashMap<>();
        /**
         * Immutable snapshot of the agents, rebuilt every 20 ticks after dead or removed agents
         * are pruned and their claims released. Stepping iterates this copy, so attach() adding
         * agents mid-step cannot disturb iteration. An agent created between rebuilds is not
         * stepped until the next rebuild.
         */
        List<Agent>schedule=List.of();
        /**
         * Round-robin index into schedule, read through floorMod so it stays valid after the size
         * changes or the int wraps. Each tick steps min(size, max(8, (size+9)/10)) agents: 5
         * agents gives 5, 40 gives 8, and 250 gives 25, so each agent of a large group comes up
         * about every ten ticks unless the 2 ms budget cuts the loop.
         */
        int cursor;
    }
    /**
     * Per-mob brain state. The faction and its policy are computed once when the agent is built
     * and are not recomputed afterwards.
     */
    public static final class Agent{
        final class_1308 mob;
        final BrainCore.Memory memory;
        final BrainCore.StuckWatcher stuck=new BrainCore.StuckWatcher();
        final BrainCore.Faction faction;
        final BrainCore.FactionPolicy policy;
        /**
         * Game times at which each periodic phase of step() is next due. emergencyUntil keeps a
         * retreat going for 60 ticks after the latest emergency.
         */
        long nextPerception,nextDecision,nextScan,nextShare,emergencyUntil;
        /**
         * tier starts at 1 until step() computes it. routeAttempts counts stuck recoveries and is
         * reset when a retreat ends. scanIndex keeps advancing through the scan box across calls.
         */
        int scanIndex,routeAttempts,tier=1,craftCursor;
        /**
         * Tracks the best squared distance reached toward the current plan target. The extreme
         * start values make the first navigatePlan call treat any target as fresh progress.
         */
        long progressTarget=Long.MIN_VALUE;
        double closestDistance=Double.MAX_VALUE;
        class_1309 threat;
        List<class_1309>allies=List.of(), enemies=List.of();
        class_2338 destination;
        /**
         * controlsMovement hands movement over to BrainMovementGoal. wasTravelling records that
         * migration was seen, so decide() can rescope and rehome once it ends.
         */
        boolean controlsMovement,wasTravelling;
        Agent(class_1308 mob,BrainCore.Memory memory){this.mob=mob;this.memory=memory;faction=faction(mob);policy=BrainCore.policy(faction);}
    }
    /**
     * Village membership is tested before illager membership, so an entity matching both counts as
     * VILLAGE. Anything else is NONE and never gets an agent.
     */
    public static BrainCore.Faction faction(class_1297 entity){ if(IvillagerFamilySystem.isVillageBranch(entity))return BrainCore.Faction.VILLAGE; if(IvillagerFamilySystem.isIllagerBranch(entity))return BrainCore.Faction.ILLAGER; return BrainCore.Faction.NONE; }
    /**
     * The first match wins. Identity, a War0310 alliance or a shared non-NONE faction give ALLY
     * before any hostility test, so a same-faction mob stays an ally even while it is targeted.
     * Next, War0310 enmity, being the mob's method_5968 or method_6065 entity, or an unaffiliated
     * class_1588 that passes method_18395 give HOSTILE. Everything else is NEUTRAL.
     */
    public static BrainCore.Relation relation(class_1308 self,class_1309 other){ if(self==other||War0310.allied(self,other))return BrainCore.Relation.ALLY; var a=faction(self); var b=faction(other); if(a!=BrainCore.Faction.NONE&&a==b)return BrainCore.Relation.ALLY; if(War0310.enemies(self,other))return BrainCore.Relation.HOSTILE; if(self.method_5968()==other||self.method_6065()==other)return BrainCore.Relation.HOSTILE; if(other instanceof class_1588&&b==BrainCore.Faction.NONE&&self.method_18395(other))return BrainCore.Relation.HOSTILE; return BrainCore.Relation.NEUTRAL; }
    private static WorldRuntime runtime(class_3218 world){ return WORLDS.computeIfAbsent(world,ignored->new WorldRuntime()); }
    /**
     * Claims a packed block position on the world's task board under the agent's scope and UUID.
     * The board decides whether another holder already has it.
     */
    static boolean claim(Agent agent,long position,long time){return runtime((class_3218)agent.mob.method_37908()).board.claim(agent.memory.scope,position,agent.memory.uuid,time);}
    /**
     * Returns null off a class_3218 world or for faction NONE. If the UUID maps to an agent for a
     * different mob object, that agent's claims are released and it is replaced, so a reloaded
     * entity gets an agent bound to the new instance while memory comes back from
     * BrainMemoryStore. Only on creation is the scope set, home defaulted to the current block,
     * HOME remembered with lifetime Long.MAX_VALUE minus now (so now plus the lifetime cannot
     * overflow), the movement goal added at priority 0 and a saved routine restored.
     */
    public static Agent attach(class_1308 mob){ if(!(mob.method_37908()instanceof class_3218 world)||faction(mob)==BrainCore.Faction.NONE)return null; var runtime=runtime(world); var existing=runtime.agents.get(mob.method_5667()); if(existing!=null&&existing.mob!=mob){runtime.board.release(existing.memory.uuid);runtime.agents.remove(mob.method_5667());} return runtime.agents.computeIfAbsent(mob.method_5667(),id->{var agent=new Agent(mob,BrainMemoryStore.get(world).of(id)); agent.memory.scope=scope(world,mob,agent.faction); if(!agent.memory.hasHome){agent.memory.home=mob.method_24515().method_10063();agent.memory.hasHome=true;} agent.memory.remember(BrainCore.Kind.HOME,agent.memory.home,world.method_8510(),Long.MAX_VALUE-world.method_8510()); War0310.call(War0310.field(mob,War0310.name("goalSelector")),War0310.name("addGoal"),0,new BrainMovementGoal(agent)); restoreRoutine(agent,world.method_8510()); return agent;}); }
    /**
     * Builds a scope of the form dimension|faction|side|village. The village is the nearest
     * persistent record within 64 blocks (squared 4096) whose invillagerStyle equals whether
     * War0310.side is negative. Failing that, a 64-block grid cell is used; for example x=130,
     * z=-10 gives local:2:-1. Agents with an equal scope share board claims and a blackboard.
     */
    private static String scope(class_3218 world,class_1308 mob,BrainCore.Faction faction){ var village=VillagePersistentState.get(world).villages().stream().filter(record->record.center().method_10262(mob.method_24515())<=4096&&record.invillagerStyle()==War0310.side(mob)<0).min(Comparator.comparingDouble(record->record.center().method_10262(mob.method_24515()))).map(record->record.villageId().toString()).orElse("local:"+Math.floorDiv(mob.method_31477(),64)+":"+Math.floorDiv(mob.method_31479(),64)); return world.method_27983().toString()+"|"+faction+"|"+War0310.side(mob)+"|"+village; }
    /**
     * Reads from the loaded map rather than the agents map, so villagers without an agent are
     * included; mobs whose method_31481 is true are skipped.
     */
    static List<class_1646>loadedVillagers(class_3218 world){List<class_1646>result=new ArrayList<>();for(var mob:runtime(world).loaded.values())if(mob instanceof class_1646 villager&&!mob.method_31481())result.add(villager);return result;}
    // discovery and agent steps share a 2 ms budget per world and tick
    public static void tick(MinecraftServer server){ for(var world:server.method_3738()){ long slice=System.nanoTime(); var runtime=runtime(world); long now=world.method_8510(); int tracked=Math.min(64,runtime.discovery.size()); for(int i=0;i<tracked;i++){class_1308 mob=runtime.discovery.removeFirst(); if(runtime.loaded.get(mob.method_5667())!=mob||mob.method_31481())continue; runtime.discovery.addLast(mob); if(mob.method_5805()&&faction(mob)!=BrainCore.Faction.NONE)attach(mob); if(System.nanoTime()-slice>2_000_000L)break;} if(now%100==0){IvillagerDarkOakConverter.tick(world);ExtraBedHousing.tick(world);} VillageIntelligence.tick(world,now); if(now%20==0){runtime.agents.values().removeIf(agent->{boolean removed=!agent.mob.method_5805()||agent.mob.method_31481();if(removed){runtime.board.release(agent.memory.uuid);if(agent.mob.method_6032()<=0||agent.mob.method_35049()!=null&&agent.mob.method_35049().method_31486())BrainMemoryStore.get(world).forgetDead(agent.mob.method_5667());}return removed;}); runtime.schedule=List.copyOf(runtime.agents.values());runtime.board.expire(now);for(var outer:runtime.blackboards.values())outer.values().removeIf(value->value.expires<=now);} long maintenance=System.nanoTime()-slice;totalMaintenanceNanos+=maintenance;maxMaintenanceNanos=Math.max(maxMaintenanceNanos,maintenance); var agents=runtime.schedule; if(agents.isEmpty())continue; int size=agents.size(); int budget=Math.min(size,Math.max(8,(size+9)/10)); for(int i=0;i<budget;i++){ var agent=agents.get(Math.floorMod(runtime.cursor++,size)); if(!agent.mob.method_5805()||agent.mob.method_31481())continue; step(agent,now,false); long elapsed=System.nanoTime()-slice; if(elapsed>2_000_000L)break;} } }
    /**
     * Passing testing=true stops quietHome from applying, which forces tier 2; the per-phase due
     * times still gate each phase.
     */
    public static void testStep(class_1308 mob,long now){var agent=attach(mob);if(agent!=null)step(agent,now,true);}
    /**
     * Tier 2 perceives every 10 ticks and scans and decides every 20; tier 1 does the same every
     * 40 and 80 ticks; tier 0 only drops movement control. Perception runs before decision so a
     * new threat is seen the same step, and sharing runs every 100 ticks. Due times are checked
     * only when the agent is scheduled, so real intervals can be longer. After a stuck check that
     * may call recover(), routine state is copied into memory, lastSeen is set, the store's
     * method_80 is called and the elapsed time is added to the counters.
     */
    private static void step(Agent agent,long now,boolean testing){ long started=System.nanoTime();
        // tier 2: busy or a player within 48 blocks, 1: a player within 96, 0: dormant
        var world=(class_3218)agent.mob.method_37908(); boolean quietHome=!testing&&agent.mob.method_5968()==null&&!agent.mob.method_5809()&&!agent.mob.method_5771()&&agent.mob.method_5669()>=80&&!emergency(agent.mob)&&world.method_18460(agent.mob,48)==null; agent.tier=quietHome?(world.method_18460(agent.mob,96)!=null?1:0):2; if(agent.tier==0){agent.controlsMovement=false;return;} if(now>=agent.nextPerception){perceive(agent,world,now);agent.nextPerception=now+(agent.tier==2?10:40);} if(now>=agent.nextScan){scan(agent,world,now);agent.nextScan=now+(agent.tier==2?20:80);} if(now>=agent.nextDecision){decide(agent,world,now);agent.nextDecision=now+(agent.tier==2?20:80);} if(now>=agent.nextShare){share(agent,world,now);agent.nextShare=now+100;} if(agent.stuck.sample(agent.mob.method_23317(),agent.mob.method_23318(),agent.mob.method_23321(),now,!agent.mob.method_5942().method_6357()))recover(agent,world,now); snapshotRoutine(agent);agent.memory.lastSeen=now;BrainMemoryStore.get(world).method_80();long elapsed=System.nanoTime()-started;totalSteps++;totalNanos+=elapsed;maxStepNanos=Math.max(maxStepNanos,elapsed); }
    /**
     * Looks at living entities within 12 blocks of the mob's box and keeps only those in line of
     * sight. At most 32 allies plus enemies are classified; neutral entities do not count toward
     * that cap. Enemies are sorted by squared distance so the nearest becomes the threat. With
     * none in view, the threat comes from VillageIntelligence.sharedThreat, then from the mob's
     * own visible hostile target. The threat's position is remembered for 200 ticks. A dead target
     * is cleared, as is one that relation() now reports as an ally.
     */
    private static void perceive(Agent agent,class_3218 world,long now){ List<class_1309>allies=new ArrayList<>(),enemies=new ArrayList<>(); for(var entity:world.method_8390(class_1309.class,agent.mob.method_5829().method_1014(12),candidate->candidate!=agent.mob&&candidate.method_5805())){if(allies.size()+enemies.size()>=32)break;if(!agent.mob.method_6057(entity))continue;var relation=relation(agent.mob,entity);if(relation==BrainCore.Relation.ALLY)allies.add(entity);if(relation==BrainCore.Relation.HOSTILE)enemies.add(entity);} enemies.sort(Comparator.comparingDouble(agent.mob::method_5858));agent.allies=List.copyOf(allies);agent.enemies=List.copyOf(enemies);agent.threat=enemies.isEmpty()?VillageIntelligence.sharedThreat(agent,world,now):enemies.get(0);VillageIntelligence.alarm(agent,world,now);if(agent.mob.method_5968()!=null&&!agent.mob.method_5968().method_5805())agent.mob.method_5980(null);if(agent.threat==null&&agent.mob.method_5968()!=null&&relation(agent.mob,agent.mob.method_5968())==BrainCore.Relation.HOSTILE&&agent.mob.method_6057(agent.mob.method_5968()))agent.threat=agent.mob.method_5968();if(agent.threat!=null)agent.memory.remember(BrainCore.Kind.ENEMY_POSITION,agent.threat.method_24515().method_10063(),now,200);if(agent.mob.method_5968()!=null&&relation(agent.mob,agent.mob.method_5968())==BrainCore.Relation.ALLY)agent.mob.method_5980(null); }
    // cycles through a 13x13x7 box centred on the mob, a few blocks per call
    private static void scan(Agent agent,class_3218 world,long now){ var home=agent.mob.method_24515(); int samples=agent.tier==2?48:12; for(int loop=0;loop<samples;loop++){int index=Math.floorMod(agent.scanIndex++,13*13*7); var pos=home.method_10069(index%13-6,index/169-3,index/13%13-6); if(!world.method_22340(pos))continue; var state=world.method_8320(pos); var kind=classify(state,world,pos); if(kind==null||!visible(agent.mob,world,pos))continue;
        // Offsets come from scanIndex modulo 1183 (13*13*7): x=i%13-6, y=i/169-3, z=i/13%13-6, so
        // i=200 gives (-1,-2,-4). At 48 samples per tier-2 scan, the box is covered in 25 scans.
        // MINE_ENTRANCE hits from the two listed class_2246 blocks are skipped once two such
        // entries lie within 6 blocks, so those common blocks do not flood memory; blocks matched
        // by the _ore suffix always register.
        if(kind==BrainCore.Kind.MINE_ENTRANCE&&(state.method_27852(class_2246.field_10340)||state.method_27852(class_2246.field_28888))&&agent.memory.locations.stream().filter(value->value.kind==BrainCore.Kind.MINE_ENTRANCE&&class_2338.method_10092(value.position).method_10262(pos)<36).count()>=2)continue;
        // DANGEROUS_ZONE entries last 1200 ticks; every other kind lasts 12000.
        var location=agent.memory.remember(kind,pos.method_10063(),now,kind==BrainCore.Kind.DANGEROUS_ZONE?1200:12000);
        // Storage and workplaces weigh 4, a MINE_ENTRANCE that is not one of the two listed blocks
        // weighs 3, and everything else weighs 1.
        location.valueScore=(kind==BrainCore.Kind.RESOURCE_STORAGE||kind==BrainCore.Kind.WORKPLACE)?4:((kind==BrainCore.Kind.MINE_ENTRANCE&&!state.method_27852(class_2246.field_10340)&&!state.method_27852(class_2246.field_28888))?3:1);
        }
        // The villager's home memory is used only when it lies in this world's dimension. It then
        // overrides memory.home, so later checks against home use it instead of the position
        // recorded at attach.
        if(agent.mob instanceof class_1646 villager){var home2=villager.method_18868().method_18904(class_4140.field_18438).filter(value->value.comp_2207().equals(world.method_27983())).orElse(null); if(home2!=null){agent.memory.home=home2.comp_2208().method_10063();agent.memory.remember(BrainCore.Kind.BED,home2.comp_2208().method_10063(),now,24000);}
            var work=ProfessionRoutineSystem.workTarget(villager); if(work!=null)agent.memory.remember(BrainCore.Kind.WORKPLACE,work.method_10063(),now,12000);}
        // Runs only on scans that fall in the first 20 ticks of each 100-tick period. Unfinished
        // construction sites within 64 blocks of the mob, whose storage the home's faction owns,
        // are remembered for 1200 ticks. A builder already on a BUILD task has its checkpoint and
        // progress set to the site cursor.
        if(now%100<20){ for(var site:VillageConstructionSystem.State.get(world).sites)if(!site.complete()&&site.origin().method_10262(home)<4096&&VillageFaction.ownsStorage(world,class_2338.method_10092(agent.memory.home),site.origin())){agent.memory.remember(BrainCore.Kind.CONSTRUCTION_SITE,site.origin().method_10063(),now,1200);if(agent.mob instanceof class_1646 builder&&ProfessionRoutineSystem.isBuilder(builder)&&agent.memory.current!=null&&agent.memory.current.goal==BrainCore.Goal.BUILD){agent.memory.current.checkpoint=site.cursor();agent.memory.current.progress=site.cursor();}}
            // Only villages within 48 blocks (squared 2304) of home, with the style matching the
            // mob's side, are checked. Each active outpost's offset from the village centre is
            // remembered if it is loaded and within 64 blocks of the mob.
            for(var village:VillagePersistentState.get(world).villages())if(village.center().method_10262(class_2338.method_10092(agent.memory.home))<2304&&village.invillagerStyle()==War0310.side(agent.mob)<0)for(var outpost:VillageOutpostState.get(world).forVillage(village.villageId()))if(outpost.active()){var pos=village.center().method_10069(outpost.offsetX(),0,outpost.offsetZ()); if(world.method_22340(pos)&&pos.method_10262(home)<4096)agent.memory.remember(BrainCore.Kind.FRIENDLY_OUTPOST,pos.method_10063(),now,12000);}}
        // checkHome runs after home and locations were refreshed by this scan, and trimming comes
        // last, so it also covers entries added here.
        VillageIntelligence.checkHome(agent,world,now); agent.memory.trim(now); }
    /**
     * The first match wins, so order matters. The fluid and block hazards come first, then
     * class_2244, class_2323, class_2302, the two storage types, registry paths ending in _log or
     * _stem (FOREST), then _ore or the two listed blocks, then the other fluid tag, and finally
     * three workplace blocks. Anything else yields null, which scan() skips.
     */
    private static BrainCore.Kind classify(class_2680 state,class_3218 world,class_2338 pos){String id=class_7923.field_41175.method_10221(state.method_26204()).method_12832(); if(state.method_26227().method_15767(class_3486.field_15518)||state.method_27852(class_2246.field_10036)||state.method_27852(class_2246.field_10092))return BrainCore.Kind.DANGEROUS_ZONE; if(state.method_26204()instanceof class_2244)return BrainCore.Kind.BED; if(state.method_26204()instanceof class_2323)return BrainCore.Kind.SAFE_ROUTE; if(state.method_26204()instanceof class_2302)return BrainCore.Kind.FARM; if(state.method_26204()instanceof class_2281||state.method_26204()instanceof class_3708)return BrainCore.Kind.RESOURCE_STORAGE; if(id.endsWith("_log")||id.endsWith("_stem"))return BrainCore.Kind.FOREST; if(id.endsWith("_ore")||state.method_27852(class_2246.field_10340)||state.method_27852(class_2246.field_28888))return BrainCore.Kind.MINE_ENTRANCE; if(state.method_26227().method_15767(class_3486.field_15517))return BrainCore.Kind.WATER_SOURCE; if(state.method_27852(class_2246.field_9980)||state.method_27852(class_2246.field_10181)||state.method_27852(class_2246.field_16329))return BrainCore.Kind.WORKPLACE; return null; }
    /**
     * Casts a ray from the mob's method_33571 point to the block centre. The block counts as
     * visible when nothing is hit or when the first hit is that block, so a solid block is seen
     * when its own face is reached.
     */
    private static boolean visible(class_1308 mob,class_3218 world,class_2338 pos){class_3965 hit=world.method_17742(new class_3959(mob.method_33571(),class_243.method_24953(pos),class_3959.class_3960.field_17558,class_3959.class_242.field_1348,mob));return hit.method_17783()==class_239.class_240.field_1333||hit.method_17777().equals(pos);}
    /**
     * Rough strength: method_6032 times (1 + method_6096/20), plus the attribute value, or 2 if
     * the entity lacks the attribute. For example, 20 and 10 with no attribute gives 20×1.5+2=32.
     */
    private static double power(class_1309 entity){return entity.method_6032()*(1+entity.method_6096()/20.0)+(entity.method_5996(class_5134.field_23721)==null?2:entity.method_45325(class_5134.field_23721));}
    private static boolean fighter(class_1308 mob){return War0310.fighter(mob)||mob instanceof class_3763;}
    /**
     * An emergency is any of: method_5771, method_5809, method_5669 under 80, a class_1548 with
     * positive method_7007 within 6 blocks, or the policy's retreat rule fed the
     * method_6032/method_6063 ratio, hostile power (plus an off-list threat) and allied power
     * (self plus fighter allies). It starts a RETREAT task only once, but every call refreshes
     * emergencyUntil, records a danger spot with dangerScore 2, drops the target and heads for a
     * shelter or the best escape spot.
     */
    private static void decide(Agent agent,class_3218 world,long now){ boolean fighter=fighter(agent.mob); double visibleHostile=agent.enemies.stream().mapToDouble(BrainIntegration::power).sum()+(agent.threat!=null&&!agent.enemies.contains(agent.threat)?power(agent.threat):0); double allied=power(agent.mob)+agent.allies.stream().filter(ally->ally instanceof class_1308 value&&fighter(value)).mapToDouble(BrainIntegration::power).sum(); boolean primedCreeper=agent.enemies.stream().anyMatch(enemy->enemy instanceof class_1548 creeper&&creeper.method_7007()>0&&agent.mob.method_5858(creeper)<36); boolean emergency=agent.mob.method_5771()||agent.mob.method_5809()||agent.mob.method_5669()<80||primedCreeper||agent.policy.retreat(agent.mob.method_6032()/agent.mob.method_6063(),visibleHostile,allied,fighter); if(emergency){ BrainCampaign.retreat(agent,now); agent.emergencyUntil=now+60; if(agent.memory.current==null||agent.memory.current.goal!=BrainCore.Goal.RETREAT){BrainCore.TaskManager.interrupt(agent.memory,new BrainCore.Task(BrainCore.Goal.RETREAT,agent.mob.method_24515().method_10063(),now));agent.memory.remember(BrainCore.Kind.LAST_COMBAT_LOCATION,agent.mob.method_24515().method_10063(),now,12000);}agent.memory.remember(BrainCore.Kind.DANGEROUS_ZONE,agent.mob.method_24515().method_10063(),now,1200).dangerScore=2;agent.mob.method_5980(null);agent.controlsMovement=true;agent.destination=VillageIntelligence.shelter(agent,world,now);if(agent.destination==null)agent.destination=chooseSafe(agent,world,true,now);return;}
        // A RETREAT is held until emergencyUntil passes. The interrupted task then resumes,
        // movement control and routeAttempts reset, and a non-empty raid phase becomes REGROUP.
        if(agent.memory.current!=null&&agent.memory.current.goal==BrainCore.Goal.RETREAT){if(now<agent.emergencyUntil)return;BrainCore.TaskManager.resume(agent.memory,now);agent.controlsMovement=false;agent.destination=null;agent.routeAttempts=0;if(!agent.memory.raidPhase.isEmpty())agent.memory.raidPhase="REGROUP";}
        // With no threat left, a task marked as coming from combat is resumed out of.
        if(agent.threat==null&&agent.memory.current!=null&&agent.memory.current.origin.equals("combat"))BrainCore.TaskManager.resume(agent.memory,now);
        // A fighter with a threat gets FLANK when its raid role says so, otherwise the policy's
        // pick from the ranged flag and the UUID hash mod 6, a stable per-mob variant. A new
        // combat task replaces a previous combat task but interrupts other work so that work can
        // resume later. Movement is taken over only to close a flank beyond 6 blocks, or for a
        // ranged mob within 5 blocks or with an ally in the line of fire. When the threat is known
        // only second-hand, a defense post more than 2 blocks away becomes the destination.
        if(agent.threat!=null&&fighter){BrainCampaign.observeCombat(agent,world,now);boolean ranged=agent.mob.method_6047().method_31574(class_1802.field_8102)||agent.mob.method_6047().method_31574(class_1802.field_8399);var decided=agent.memory.raidRole.equals("FLANK")?BrainCore.Goal.FLANK:agent.policy.combat(ranged,Math.floorMod(agent.mob.method_5667().hashCode(),6));var task=new BrainCore.Task(decided,agent.threat.method_24515().method_10063(),now);if(agent.memory.current==null||agent.memory.current.terminal()||agent.memory.current.origin.equals("combat"))BrainCore.TaskManager.start(agent.memory,task);else BrainCore.TaskManager.interrupt(agent.memory,task);agent.memory.current.origin="combat";if(agent.mob.method_18395(agent.threat))agent.mob.method_5980(agent.threat);agent.controlsMovement=(decided==BrainCore.Goal.FLANK&&agent.mob.method_5858(agent.threat)>36)||(ranged&&(agent.mob.method_5858(agent.threat)<25||allyInFireLine(agent)));agent.destination=agent.controlsMovement?chooseSafe(agent,world,ranged&&(decided!=BrainCore.Goal.FLANK||agent.mob.method_5858(agent.threat)<25),now):null;if(agent.enemies.isEmpty()){var post=VillageIntelligence.defensePost(agent,world,now);if(post!=null&&post.method_10262(agent.mob.method_24515())>4){agent.destination=post;agent.controlsMovement=true;}}return;}
        // Travelling or contract-bound mobs are left alone. When travel ends, scope and home are
        // recomputed from the new spot, a farm task and its queue are cancelled, and all of this
        // agent's board claims are released.
        agent.controlsMovement=false; boolean traveling=Migration0315.travelling(agent.mob); if(traveling||contracted(agent.mob)){agent.wasTravelling|=traveling;return;} if(agent.wasTravelling){agent.wasTravelling=false;agent.memory.scope=scope(world,agent.mob,agent.faction);agent.memory.home=agent.mob.method_24515().method_10063();if(agent.memory.current!=null&&agent.memory.current.origin.equals("farm")){agent.memory.current.status=BrainCore.Status.CANCELLED;agent.memory.queued.clear();}runtime(world).board.release(agent.memory.uuid);}
        // Non-fighter villagers switch to REST at home while method_23886 holds. The task is
        // tagged "night" so it is resumed once that turns false.
        if(agent.mob instanceof class_1646 villager&&!fighter&&world.method_23886()){if(agent.memory.current==null||agent.memory.current.goal!=BrainCore.Goal.REST){BrainCore.TaskManager.interrupt(agent.memory,new BrainCore.Task(BrainCore.Goal.REST,agent.memory.home,now));agent.memory.current.origin="night";}return;}if(agent.memory.current!=null&&agent.memory.current.origin.equals("night"))BrainCore.TaskManager.resume(agent.memory,now);
        // From here on, the first system that reports it handled the tick ends the decision, so
        // this order sets the priority down to idle patrol.
        if(BrainCampaign.tick(agent,world,now))return;
        // Farmers of profession class_3852.field_17056 farm this early only when BrainWork does
        // not own them.
        if(agent.mob instanceof class_1646 villager&&villager.method_7231().method_16924().equals(class_3852.field_17056)&&!BrainWork.owns(agent)&&farm(agent,world,villager,now))return;
        if(BrainWorkshop.tick(agent,world,now))return;
        if(BrainConstruction.tick(agent,world,now))return;
        if(!BrainWork.owns(agent)&&BrainForestry.tick(agent,world,now))return;
        if(BrainWork.tick(agent,world,now))return;
        if(executePlan(agent,world,now))return;
        // Farmers get another chance to farm once other systems declined. Then the villager's work
        // target, if the claim succeeds, becomes a BUILD or PROFESSION task; a failed claim means
        // another agent in scope holds that spot.
        if(agent.mob instanceof class_1646 villager){if(villager.method_7231().method_16924().equals(class_3852.field_17056)&&farm(agent,world,villager,now))return; var work=ProfessionRoutineSystem.workTarget(villager); if(work!=null&&runtime(world).board.claim(agent.memory.scope,work.method_10063(),agent.memory.uuid,now)){BrainCore.TaskManager.start(agent.memory,new BrainCore.Task(ProfessionRoutineSystem.isBuilder(villager)?BrainCore.Goal.BUILD:BrainCore.Goal.PROFESSION,work.method_10063(),now));return;}}
        // Idle behaviour needs the navigation's method_6357 flag and a mob that is neither
        // travelling nor contracted. PATROL or SCOUT picks a new destination when no task is live
        // or the current one started over 200 ticks ago. It takes the nearest usable friendly
        // outpost between 4 and 32 blocks away, or else a safe spot nearby.
        if(!agent.mob.method_5942().method_6357()||Migration0315.travelling(agent.mob)||contracted(agent.mob))return; var posture=agent.policy.idle(fighter,false); if((posture==BrainCore.Goal.PATROL||posture==BrainCore.Goal.SCOUT)&&(agent.memory.current==null||agent.memory.current.terminal()||now-agent.memory.current.startedAt>200)){agent.destination=agent.memory.locations.stream().filter(value->value.kind==BrainCore.Kind.FRIENDLY_OUTPOST&&value.usable(now)&&!agent.memory.blocked(value.position,now)).map(value->class_2338.method_10092(value.position)).filter(value->value.method_10262(agent.mob.method_24515())>16&&value.method_10262(agent.mob.method_24515())<1024).min(Comparator.comparingDouble(value->value.method_10262(agent.mob.method_24515()))).orElse(null);if(agent.destination==null)agent.destination=chooseSafe(agent,world,false,now);if(agent.destination!=null){BrainCore.GoalPlanner.patrol(agent.memory,posture,agent.destination.method_10063(),now);agent.controlsMovement=true;}} }
    /**
     * A mob is contracted when any of its tags starts with the contract-builder prefix.
     */
    private static boolean contracted(class_1308 mob){return mob.method_5752().stream().anyMatch(tag->tag.startsWith("invillagers.contract_builder0315."));}
    /**
     * An ally is in the way when its bounding box, grown by 0.4, crosses the segment between the
     * mob's and the threat's method_33571 points.
     */
    private static boolean allyInFireLine(Agent agent){if(agent.threat==null)return false;var start=agent.mob.method_33571();var end=agent.threat.method_33571();return agent.allies.stream().anyMatch(ally->ally.method_5829().method_1014(0.4).method_992(start,end).isPresent());}
    /**
     * Returns true only if it acted this tick. A farm DELIVER deposits on arrival and completes if
     * no surplus remains; otherwise it fails the target as storage full and drops the queued
     * return. RETURN_HOME, PATROL and SCOUT complete within 3 blocks (squared 9), and are
     * cancelled if migration or a contract takes over. Other goals are left to their own systems.
     */
    private static boolean executePlan(Agent agent,class_3218 world,long now){ var current=agent.memory.current; if(current==null||current.terminal())return false; if(current.goal==BrainCore.Goal.DELIVER&&current.origin.equals("farm")&&agent.mob instanceof class_1646 villager){var pos=class_2338.method_10092(current.target);if(!world.method_22340(pos))return false;if(ProfessionFieldWorkSystem.isAtWork(villager,pos)){BrainLogistics.deposit(villager,pos,class_2338.method_10092(agent.memory.home));if(!BrainLogistics.hasFarmSurplus(villager)){agent.memory.success(current.target,now);BrainCore.TaskManager.complete(agent.memory,now);}else{agent.memory.fail(current.target,now,"storage_full_or_unavailable");current.status=BrainCore.Status.FAILED;agent.memory.queued.clear();}return true;}return navigatePlan(agent,world,pos,now);} if(current.goal!=BrainCore.Goal.RETURN_HOME&&current.goal!=BrainCore.Goal.PATROL&&current.goal!=BrainCore.Goal.SCOUT)return false; var target=class_2338.method_10092(current.target); if(target.method_10262(agent.mob.method_24515())<=9){agent.memory.success(current.target,now);BrainCore.TaskManager.complete(agent.memory,now);return true;} if(Migration0315.travelling(agent.mob)||contracted(agent.mob)){current.status=BrainCore.Status.CANCELLED;agent.memory.queued.clear();return false;} return navigatePlan(agent,world,target,now); }
    /**
     * Progress resets when the target changes or squared distance drops by more than 1; 400 ticks
     * without progress, or a blocked target, fails the plan. Targets over 16 blocks away or
     * unloaded go through a waypoint 12 blocks out, sampled at 0, -22.5, ±45, ±67.5 and ±90
     * degrees from the heading; the lowest squared distance to target minus 4×preference wins. Two
     * failed attempts return true without moving, and the third fails. The path may end at any
     * safe node around the waypoint, and its end becomes the destination.
     */
    static boolean navigatePlan(Agent agent,class_3218 world,class_2338 target,long now){var current=agent.memory.current;double distance=target.method_10262(agent.mob.method_24515());if(agent.progressTarget!=target.method_10063()||distance<agent.closestDistance-1){agent.progressTarget=target.method_10063();agent.closestDistance=distance;current.lastProgressAt=now;}if(now-current.lastProgressAt>400||agent.memory.blocked(target.method_10063(),now)){agent.memory.fail(target.method_10063(),now,"plan_timeout");current.status=BrainCore.Status.FAILED;agent.memory.queued.clear();return false;}class_2338 waypoint=target;if(distance>256||!world.method_22340(target)){var outward=class_243.method_24953(target).method_1020(agent.mob.method_19538()).method_1029();class_2338 best=null;double bestScore=Double.MAX_VALUE;for(int sample=0;sample<8;sample++){double angle=(sample/2+1)*Math.PI/8*(sample%2==0?1:-1);if(sample==0)angle=0;double x=outward.field_1352*Math.cos(angle)-outward.field_1350*Math.sin(angle),z=outward.field_1352*Math.sin(angle)+outward.field_1350*Math.cos(angle);var center=agent.mob.method_24515().method_10069((int)Math.round(x*12),0,(int)Math.round(z*12));for(int dy=3;dy>=-3;dy--){var floor=center.method_10069(0,dy,0);if(!safe(world,floor)||agent.memory.blocked(floor.method_10063(),now))continue;var path=agent.mob.method_5942().method_6348(floor,0);if(path==null||!path.method_21655())continue;double score=floor.method_10262(target)-agent.memory.preference(floor.method_10063(),now)*4;if(score<bestScore){bestScore=score;best=floor;}break;}}if(best==null){if(++current.replans<3){agent.controlsMovement=false;return true;}agent.memory.fail(target.method_10063(),now,"no_loaded_waypoint");current.status=BrainCore.Status.FAILED;return false;}waypoint=best;}Set<class_2338>nodes=new HashSet<>();if(safe(world,waypoint))nodes.add(waypoint);for(var direction:class_2350.class_2353.field_11062)for(int offset=-1;offset<=1;offset++)if(safe(world,waypoint.method_10093(direction).method_10069(0,offset,0)))nodes.add(waypoint.method_10093(direction).method_10069(0,offset,0));var path=nodes.isEmpty()?null:agent.mob.method_5942().method_29934(nodes,0);if(path==null||!path.method_21655()){if(++current.replans<3){agent.controlsMovement=false;return true;}agent.memory.fail(target.method_10063(),now,"plan_unreachable");current.status=BrainCore.Status.FAILED;agent.memory.queued.clear();return false;}current.replans=0;agent.destination=path.method_45()==null?target:path.method_45().method_22879();agent.controlsMovement=true;if(agent.mob instanceof class_1646 villager)villager.method_18868().method_18878(class_4140.field_18445,new class_4142(agent.destination,0.8f,0));agent.mob.method_5942().method_6334(path,0.8);return true;}
    /**
     * Tries eight spots 5 blocks away at 45-degree steps, taking for each the highest of dy 1 to
     * -2 that is safe, unblocked and reachable. The score is memory preference minus 0.03×squared
     * distance to home. With a threat, an escape adds the threat's method_5707 value for the spot,
     * while other moves subtract 0.2 times it; a flank adds a side term whose sign comes from the
     * UUID hash parity. The start angle shifts with routeAttempts, which only decides ties, since
     * all eight are scored. Returns null if no spot fits.
     */
    private static class_2338 chooseSafe(Agent agent,class_3218 world,boolean escape,long now){ class_2338 best=null; double bestScore=-Double.MAX_VALUE; int attempt=Math.floorMod(agent.mob.method_5667().hashCode()+agent.routeAttempts,8); for(int loop=0;loop<8;loop++){double angle=(loop+attempt)*Math.PI/4;var origin=agent.mob.method_24515().method_10069((int)Math.round(Math.cos(angle)*5),0,(int)Math.round(Math.sin(angle)*5));for(int dy=1;dy>=-2;dy--){var pos=origin.method_10069(0,dy,0);if(!safe(world,pos)||agent.memory.blocked(pos.method_10063(),now))continue; var path=agent.mob.method_5942().method_6348(pos,0); if(path==null||!path.method_21655())continue; double score=agent.memory.preference(pos.method_10063(),now)-pos.method_10262(class_2338.method_10092(agent.memory.home))*0.03; if(agent.threat!=null){score+=(escape?1:-0.2)*agent.threat.method_5707(class_243.method_24953(pos)); if(!escape&&agent.memory.current!=null&&agent.memory.current.goal==BrainCore.Goal.FLANK){var direction=agent.threat.method_19538().method_1020(agent.mob.method_19538()).method_1029();var wanted=class_243.method_24953(pos).method_1020(agent.mob.method_19538());score+=((agent.mob.method_5667().hashCode()&1)==0?1:-1)*(direction.field_1352*wanted.field_1350-direction.field_1350*wanted.field_1352)*3;} } if(score>bestScore){bestScore=score;best=pos;} break; } } return best; }
    /**
     * Surplus comes first: the nearest usable storage owned from home becomes a farm DELIVER task
     * with RETURN_HOME queued behind it, and it is run at once through executePlan.
     */
    private static boolean farm(Agent agent,class_3218 world,class_1646 villager,long now){ if(BrainLogistics.hasFarmSurplus(villager)){var delivery=agent.memory.locations.stream().filter(value->value.kind==BrainCore.Kind.RESOURCE_STORAGE&&value.usable(now)&&!agent.memory.blocked(value.position,now)).filter(value->VillageFaction.ownsStorage(world,class_2338.method_10092(agent.memory.home),class_2338.method_10092(value.position))).min(Comparator.comparingDouble(value->class_2338.method_10092(value.position).method_10262(villager.method_24515())));if(delivery.isPresent()){BrainCore.TaskManager.start(agent.memory,new BrainCore.Task(BrainCore.Goal.DELIVER,delivery.get().position,now));agent.memory.current.origin="farm";agent.memory.queued.clear();agent.memory.queued.add(new BrainCore.Task(BrainCore.Goal.RETURN_HOME,agent.memory.home,now));return executePlan(agent,world,now);}}
        // Iterates a copy because fail() and planning can change the locations list during the
        // loop. A FARM spot must be loaded, within 32 blocks of home, owned, a class_2302 passing
        // method_9825, and claimable. A new harvest plan, paired with the storage nearest that
        // spot, is made only when the current task is not a live farm task on the same spot.
        for(var location:List.copyOf(agent.memory.locations)){ if(location.kind!=BrainCore.Kind.FARM||!location.usable(now)||agent.memory.blocked(location.position,now))continue; var pos=class_2338.method_10092(location.position); if(!world.method_22340(pos)||pos.method_10262(class_2338.method_10092(agent.memory.home))>1024||!VillageFaction.ownsStorage(world,class_2338.method_10092(agent.memory.home),pos))continue; var state=world.method_8320(pos); if(!(state.method_26204()instanceof class_2302 crops)||!crops.method_9825(state)||!runtime(world).board.claim(agent.memory.scope,pos.method_10063(),agent.memory.uuid,now))continue; if(agent.memory.current==null||agent.memory.current.terminal()||!agent.memory.current.origin.equals("farm")||agent.memory.current.target!=pos.method_10063()){var storage=agent.memory.locations.stream().filter(value->value.kind==BrainCore.Kind.RESOURCE_STORAGE&&value.usable(now)&&!agent.memory.blocked(value.position,now)).filter(value->VillageFaction.ownsStorage(world,class_2338.method_10092(agent.memory.home),class_2338.method_10092(value.position))).min(Comparator.comparingDouble(value->class_2338.method_10092(value.position).method_10262(pos))).map(value->value.position).orElse(null);BrainCore.GoalPlanner.harvest(agent.memory,pos.method_10063(),storage,now);}
            // At the spot, a successful harvest completes the task; otherwise the spot fails, the
            // task is marked FAILED and its queue is dropped.
            if(ProfessionFieldWorkSystem.isAtWork(villager,pos)){if(BrainFarming.harvest(villager,pos))BrainCore.TaskManager.complete(agent.memory,now);else{agent.memory.fail(pos.method_10063(),now,"harvest_no_seed_or_inventory_full");agent.memory.current.status=BrainCore.Status.FAILED;agent.memory.queued.clear();}return true;}
            // When moving works, the path end becomes the destination. Otherwise the spot is
            // failed and every claim this agent holds is released before the next spot is tried.
            if(ProfessionFieldWorkSystem.moveToWork(world,villager,pos,0.8)){var path=villager.method_5942().method_6345();if(path!=null&&path.method_45()!=null){agent.destination=path.method_45().method_22879();agent.controlsMovement=true;return true;}} agent.memory.fail(pos.method_10063(),now,"farm_unreachable");runtime(world).board.release(agent.memory.uuid);
        } return false; }
    /**
     * A spot is standable when it is loaded, feet and head have empty collision and no fluid, the
     * block below has a sturdy upward face, and none of the four listed blocks is at feet or
     * ground.
     */
    static boolean safe(class_3218 world,class_2338 pos){ if(!world.method_22340(pos))return false; var feet=world.method_8320(pos); var head=world.method_8320(pos.method_10084()); var ground=world.method_8320(pos.method_10074()); return feet.method_26220(world,pos).method_1110()&&head.method_26220(world,pos.method_10084()).method_1110()&&feet.method_26227().method_15769()&&head.method_26227().method_15769()&&ground.method_26206(world,pos.method_10074(),class_2350.field_11036)&&!ground.method_27852(class_2246.field_10092)&&!feet.method_27852(class_2246.field_10036)&&!feet.method_27852(class_2246.field_22089)&&!ground.method_27852(class_2246.field_17350); }

    /**
     * The stuck target is the destination, or else the current path target; with neither, nothing
     * happens. Both that target and the task target are failed, navigation stops and a replan is
     * counted. The first two recoveries pick a fresh safe spot, escaping if threatened; the third
     * releases movement and claims and fails the task. routeAttempts is reset only when a retreat
     * ends.
     */
    private static void recover(Agent agent,class_3218 world,long now){ var stuckTarget=agent.destination; if(stuckTarget==null&&agent.mob.method_5942().method_6345()!=null)stuckTarget=agent.mob.method_5942().method_6345().method_48(); if(stuckTarget==null)return; agent.memory.fail(stuckTarget.method_10063(),now,"navigation_stuck"); agent.mob.method_5942().method_6340(); if(agent.memory.current!=null)agent.memory.fail(agent.memory.current.target,now,"task_route_stuck"); if(agent.memory.current!=null)agent.memory.current.replans++; if(++agent.routeAttempts<=2){agent.destination=chooseSafe(agent,world,agent.threat!=null,now);agent.controlsMovement=agent.destination!=null;} else{agent.controlsMovement=false;agent.destination=null;runtime(world).board.release(agent.memory.uuid);if(agent.memory.current!=null)agent.memory.current.status=BrainCore.Status.FAILED;} }
    /**
     * Needs a same-faction ally within 8 blocks. Publishes up to the 4 most recently seen entries
     * that are confident (at least 0.8) or still-blocked FAILED_ROUTEs, as copies at confidence
     * 0.7 keyed kind:position; overwriting a key keeps its insertion order, and the board is cut
     * to 128 by dropping the oldest-inserted keys. It then adopts the 4 freshest board entries
     * unless a local entry with the same kind and position is at least as recent and blocked as
     * long. Adopted entries keep the board's remaining lifetime, at least 1 tick.
     */
    private static void share(Agent agent,class_3218 world,long now){ var runtime=runtime(world); if(!agent.allies.stream().anyMatch(ally->ally.method_5858(agent.mob)<64&&faction(ally)==agent.faction))return; var board=runtime.blackboards.computeIfAbsent(agent.memory.scope,ignored->new LinkedHashMap<>()); agent.memory.locations.stream().filter(location->location.expires>now&&(location.confidence>=.8||(location.kind==BrainCore.Kind.FAILED_ROUTE&&location.blockedUntil>now))).sorted(Comparator.comparingLong((BrainCore.Location location)->location.lastSeen).reversed()).limit(4).forEach(location->{var copy=new BrainCore.Location();copy.kind=location.kind;copy.position=location.position;copy.lastSeen=location.lastSeen;copy.expires=location.expires;copy.confidence=0.7;copy.dangerScore=location.dangerScore;copy.blockedUntil=location.blockedUntil;copy.failureCount=location.failureCount;copy.successCount=location.successCount;copy.valueScore=location.valueScore;board.put(location.kind+":"+location.position,copy);});while(board.size()>128)board.remove(board.keySet().iterator().next());for(var shared:board.values().stream().sorted(Comparator.comparingLong((BrainCore.Location location)->location.lastSeen).reversed()).limit(4).toList())if(agent.memory.locations.stream().noneMatch(local->local.kind==shared.kind&&local.position==shared.position&&local.lastSeen>=shared.lastSeen&&local.blockedUntil>=shared.blockedUntil)){var local=agent.memory.remember(shared.kind,shared.position,now,Math.max(1,shared.expires-now));local.confidence=.7;local.dangerScore=shared.dangerScore;local.blockedUntil=shared.blockedUntil;local.failureCount=shared.failureCount;local.successCount=shared.successCount;local.valueScore=shared.valueScore;}}
    /**
     * True only for a mob that already has an agent whose current goal is RETREAT; it never
     * attaches one.
     */
    public static boolean emergency(Object subject){ return subject instanceof class_1308 mob&&mob.method_37908()instanceof class_3218 world&&runtime(world).agents.get(mob.method_5667())!=null&&runtime(world).agents.get(mob.method_5667()).memory.current!=null&&runtime(world).agents.get(mob.method_5667()).memory.current.goal==BrainCore.Goal.RETREAT; }
    /**
     * Mobs without an agent are always allowed. Otherwise the villager must not be retreating, and
     * the target must be unblocked and either a known usable location or visible. The board claim
     * is tested last, so a passing check also leaves the target claimed, while a refused target is
     * never claimed.
     */
    public static boolean allowTarget(class_1646 villager,class_2338 target){var agent=attach(villager);if(agent==null)return true;var world=(class_3218)villager.method_37908();long now=world.method_8510();boolean known=agent.memory.locations.stream().anyMatch(value->value.position==target.method_10063()&&value.usable(now));return !emergency(villager)&&!agent.memory.blocked(target.method_10063(),now)&&(known||visible(villager,world,target))&&runtime(world).board.claim(agent.memory.scope,target.method_10063(),agent.memory.uuid,now);}
    /**
     * Entries that are not mobs pass. Mobs that are retreating or owned by BrainWork are dropped;
     * attach() may create agents as a side effect.
     */
    public static List<?>available(List<?>targets){return targets.stream().filter(target->{if(emergency(target))return false;if(target instanceof class_1308 candidate){var attached=attach(candidate);return attached==null||!BrainWork.owns(attached);}return true;}).toList();}
    /**
     * Reports whether the villager's memory has blocked that position at the current time;
     * villagers without an agent are never excluded.
     */
    public static boolean excluded(class_1646 villager,class_2338 position){var agent=attach(villager);return agent!=null&&agent.memory.blocked(position.method_10063(),villager.method_37908().method_8510());}
    /**
     * Mobs without an agent fall back to ProfessionFieldWorkSystem's pre-brain search through
     * Work0311.mod. Otherwise a fresh scan runs, and candidates are sorted best first by score
     * minus 0.05×squared distance. A target counts only if it is within 28 blocks of start
     * (squared 784), loaded, valid work and allowed, which also claims it. Being there already
     * returns it at once. At most three move attempts are made; each failure is marked and all
     * claims are released.
     */
    public static class_2338 findWork(class_3218 world,class_2338 start,class_1646 villager){var agent=attach(villager);if(agent==null)return(class_2338)Work0311.mod("ProfessionFieldWorkSystem","findWorkTargetBeforeBrain",world,start,villager);if(Migration0315.travelling(villager)||contracted(villager))return null;if(BrainWork.owns(agent))return null;long now=world.method_8510();scan(agent,world,now);int inspected=0;for(var location:agent.memory.locations.stream().filter(value->value.usable(now)&&!agent.memory.blocked(value.position,now)).sorted(Comparator.comparingDouble((BrainCore.Location value)->value.score(now)-class_2338.method_10092(value.position).method_10262(villager.method_24515())*.05).reversed()).toList()){var target=class_2338.method_10092(location.position);if(target.method_10262(start)>784||!world.method_22340(target)||!ProfessionFieldWorkSystem.isWorkTarget(world,target,villager)||!allowTarget(villager,target))continue;if(ProfessionFieldWorkSystem.isAtWork(villager,target))return target;if(++inspected>3)break;if(ProfessionFieldWorkSystem.moveToWork(world,villager,target,0.95))return target;agent.memory.fail(target.method_10063(),now,"work_unreachable");runtime(world).board.release(agent.memory.uuid);}
        // With nothing found and navigation idle, the villager is sent to a nearby safe spot; the
        // method still returns null.
        if(villager.method_5942().method_6357()&&!Migration0315.travelling(villager)&&!emergency(villager)){var safe=chooseSafe(agent,world,false,now);if(safe!=null){agent.destination=safe;agent.controlsMovement=true;villager.method_5942().method_6337(safe.method_10263()+.5,safe.method_10264(),safe.method_10260()+.5,0.8);}}return null;}
/**
 * Reads ProfessionRoutineSystem's ROUTINES map by reflection, keyed by mob UUID; the cast is
 * unchecked.
 */
private static Map<Object,Object>routines(){return(Map<Object,Object>)War0310.field(ProfessionRoutineSystem.class,"ROUTINES");}
    /**
     * Runs every step, copying phase, target, workTicks and readyCycles into memory, so a
     * villager's routine can be rebuilt from memory after reattachment. Nothing is copied when
     * there is no routine or its target is not a class_2338.
     */
    private static void snapshotRoutine(Agent agent){var mob=agent.mob;if(!(mob instanceof class_1646))return;Object state=routines().get(mob.method_5667());if(state==null)return;Object target=War0310.call(state,"workTarget");if(!(target instanceof class_2338 position))return;agent.memory.routinePhase=String.valueOf(War0310.call(state,"phase"));agent.memory.routineTarget=position.method_10063();agent.memory.workTicks=(Integer)War0310.call(state,"workTicks");agent.memory.readyCycles=(Integer)War0310.call(state,"readyCycles");}
    /**
     * Acts only on attach, when memory holds a phase and no live routine exists for the UUID. The
     * phase is matched by toString; an unknown phase is skipped. A RoutineState is then built with
     * the saved target, ticks, cycles and the current time.
     */
    private static void restoreRoutine(Agent agent,long now){var mob=agent.mob;if(!(mob instanceof class_1646)||agent.memory.routinePhase==null||agent.memory.routinePhase.isEmpty()||routines().containsKey(mob.method_5667()))return;try{var phaseType=Class.forName("fr.pelrinia.invillagers.patch.ProfessionRoutineSystem$RoutinePhase");Object phase=Arrays.stream(phaseType.getEnumConstants()).filter(value->value.toString().equals(agent.memory.routinePhase)).findFirst().orElse(null);if(phase==null)return;Class<?>stateType=Class.forName("fr.pelrinia.invillagers.patch.ProfessionRoutineSystem$RoutineState");routines().put(mob.method_5667(),Work0311.make(stateType,phase,class_2338.method_10092(agent.memory.routineTarget),agent.memory.workTicks,agent.memory.readyCycles,now));}catch(ClassNotFoundException exception){throw new IllegalStateException("Missing profession checkpoint type",exception);}}

    /**
     * Stores String.valueOf(order), so a null order is kept as the text "null"; recipients that
     * are not mobs or have no agent are ignored.
     */
    public static void chiefOrder(List<?>recipients,Object order){
        for(Object recipient:recipients)
            if(recipient instanceof class_1308 mob){
                Agent agent=attach(mob);
                if(agent!=null)agent.memory.chiefOrder=String.valueOf(order);
            }
    }
    /**
     * Every harvest report flushes the store through method_80, even when the villager has no
     * agent? No: without an agent it returns first; otherwise an accessible harvest records
     * success, releases all of this agent's claims, not just this position, and advances the
     * task's progress, checkpoint and progress time.
     */
    public static void harvested(boolean accessible,class_1646 villager,class_2338 position){
        Agent agent=attach(villager);
        if(agent==null)return;
        long now=villager.method_37908().method_8510();
        if(accessible){
            agent.memory.success(position.method_10063(),now);
            runtime((class_3218)villager.method_37908()).board.release(agent.memory.uuid);
            if(agent.memory.current!=null)
            {agent.memory.current.progress++;agent.memory.current.checkpoint++;agent.memory.current.lastProgressAt=now;}
        }
        BrainMemoryStore.get((class_3218)villager.method_37908()).method_80();
    }
    /**
     * Goal added at priority 0 in attach(). It only acts when the brain has set controlsMovement
     * and a destination.
     */
    private static final class BrainMovementGoal extends class_1352{
        final Agent agent;
        /**
         * Claims three control flags, so lower-priority goals that need them cannot run while this
         * goal is active.
         */
        BrainMovementGoal(Agent agent){this.agent=agent;method_6265(EnumSet.of(class_1352.class_4134.field_18405,class_1352.class_4134.field_18406,class_1352.class_4134.field_18407));}
        @Override public boolean method_6264(){ return agent.controlsMovement&&agent.destination!=null; }
        /**
         * Continues while the brain still wants control and the method_5707 value to the
         * destination centre exceeds 2.
         */
        @Override public boolean method_6266(){ return method_6264()&&agent.mob.method_5707(class_243.method_24953(agent.destination))>2; }
        /**
         * Villagers also get a walk-target memory at speed 1.1, and navigation heads for the block
         * centre at the same speed.
         */
        @Override public void method_6269(){ if(agent.mob instanceof class_1646 villager)villager.method_18868().method_18878(class_4140.field_18445,new class_4142(agent.destination,1.1f,0)); agent.mob.method_5942().method_6337(agent.destination.method_10263()+.5,agent.destination.method_10264(),agent.destination.method_10260()+.5,1.1); }
        /**
         * Reissues the move every 10 ticks of field_6012, so a destination changed by decide() or
         * recover() takes effect without restarting the goal.
         */
        @Override public void method_6268(){ if(agent.mob.field_6012%10==0)method_6269(); }
        /**
         * Stopping clears controlsMovement, so the brain must grant control again before the goal
         * can run next time.
         */
        @Override public void method_6270(){ agent.controlsMovement=false; }
    }
}
