/*
 * Tracks blocks placed by players and player-drawn protected zones, both kept as sites in a
 * level's site list, and answers whether workers may change a position or use a box. Player blocks
 * are grouped per 16 by 16 chunk column under PREFIX plus the chunk coordinates, one air step per
 * position, and INDEX caches those sets per level after the first read. Zones are sites keyed ZONE
 * plus a random UUID, and the checks against them compare only x and z, so a zone covers its full
 * height. onInitialize hooks PlayerBlockBreakEvents to call record with added false and registers
 * the invillagersprotection command, whose pos1, pos2, creer, retirer and diagnostic subcommands
 * manage zones through a per-player selection.
 */
package fr.pelrinia.invillagers.patch;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;

/**
 * Source of truth for player structures that workers must preserve.
 */
public final class Protection0313 implements ModInitializer
{
    /**
     * PREFIX keys per-chunk sets of player blocks; ZONE keys protected areas.
     */
    static final String PREFIX = "invillagers:player_blocks0313:",
            ZONE = "invillagers:player_zone0313:";
    /**
     * Per-level map from chunk key to recorded positions, held weakly so an unloaded level's entry
     * can be dropped; it is filled once from the sites, and afterward only record keeps it in step
     * with them.
     */
    static final java.util.Map<Object,java.util.Map<String,java.util.Set<Object>>> INDEX=new java.util.WeakHashMap<>();
    /**
     * Per-player array of the level the corners were chosen in, then pos1, then pos2.
     */
    static final java.util.Map<Object,Object[]> SELECTION=new java.util.WeakHashMap<>();

    /**
     * Returns named when Work0311.name("state") yields getBlockState and numbered otherwise, so
     * callers always pass the readable name first.
     */
    static String pick(String named,String numbered)
    {
        return Work0311.name("state").equals("getBlockState")?named:numbered;
    }
    static String n(String named,String numbered)
    {
        return pick(named,numbered);
    }
    static Object call(Object target,String name,Object...arguments)
    {
        return Work0311.call(target,name,arguments);
    }
    /**
     * Wraps a failed class lookup in IllegalStateException.
     */
    static Class<?> cls(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (Exception error)
        {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Arithmetic shift floors toward negative infinity, so x -1 and z 33 give chunk -1 and 2, key
     * PREFIX + "-1:2".
     */
    static String key(Object pos)
    {
        return PREFIX+(Work0311.coord(pos,0)>>4)+":"+(Work0311.coord(pos,2)>>4);
    }

    /**
     * Built on the first call for a level from every PREFIX site's step positions; membership
     * tests then rely on those objects comparing equal to the queried positions.
     */
    @SuppressWarnings("unchecked")
    static java.util.Map<String,java.util.Set<Object>> index(Object level)
    {
        return INDEX.computeIfAbsent(level,key->{
            java.util.Map<String,java.util.Set<Object>> result = new java.util.HashMap<>();
            for (Object site:Work0311.sites(key))
            {
                if (call(site,"key").toString().startsWith(PREFIX))
                {
                    java.util.Set<Object> positions=new java.util.HashSet<>();
                    for (Object step:(List<Object>)call(site,"steps"))
                    {
                        positions.add(call(step,"pos"));
                    }
                    result.put(call(site,"key").toString(),positions);
                }
            }
            return result;
        });
    }

    /**
     * Looks only in the chunk set for the position; a chunk with no record gives an empty set and
     * false.
     */
    public static boolean protectedBlock(Object level,Object pos)
    {
        return index(level).getOrDefault(key(pos),java.util.Set.of()).contains(pos);
    }

    /**
     * True only for a setBlock call (either name) with at least two arguments on a server-type
     * level, when the position is a recorded player block or lies inside a zone's x and z range at
     * any height.
     */
    public static boolean blockMigration(Object level,String method,Object[] arguments)
    {
        if (!(method.equals("setBlock")||method.equals("method_8652"))||arguments.length<2
                ||!Work0311.type("server").isInstance(level))
        {
            return false;
        }
        Object pos=arguments[0];
        if (protectedBlock(level,pos))
        {
            return true;
        }
        for (Object site:Work0311.sites(level))
        {
            if (!call(site,"key").toString().startsWith(ZONE))
            {
                continue;
            }
            Object bounds=call(site,"bounds");
            if (Work0311.coord(pos,0)>=Work0311.bound(bounds,0)&&Work0311.coord(pos,0)<=Work0311.bound(bounds,3)
                    &&Work0311.coord(pos,2)>=Work0311.bound(bounds,2)&&Work0311.coord(pos,2)<=Work0311.bound(bounds,5))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * False if the box overlaps any zone in x and z (inclusive) or contains a player block on all
     * three axes. Only chunk columns touched by the box are scanned: x from 10 to 40 covers chunks
     * 0 to 2.
     */
    public static boolean free(Object level,Object box)
    {
        for (Object site:Work0311.sites(level))
        {
            if (!call(site,"key").toString().startsWith(ZONE))
            {
                continue;
            }
            Object bounds=call(site,"bounds");
            if (Work0311.bound(box,0)<=Work0311.bound(bounds,3)&&Work0311.bound(box,3)>=Work0311.bound(bounds,0)
                    &&Work0311.bound(box,2)<=Work0311.bound(bounds,5)&&Work0311.bound(box,5)>=Work0311.bound(bounds,2))
            {
                return false;
            }
        }
        java.util.Map<String,java.util.Set<Object>> map=index(level);
        for (int chunkX=Work0311.bound(box,0)>>4;chunkX<=Work0311.bound(box,3)>>4;chunkX++)
        {
            for (int chunkZ=Work0311.bound(box,2)>>4;chunkZ<=Work0311.bound(box,5)>>4;chunkZ++)
            {
                for (Object pos:map.getOrDefault(PREFIX+chunkX+":"+chunkZ,java.util.Set.of()))
                {
                    if (Work0311.coord(pos,0)>=Work0311.bound(box,0)&&Work0311.coord(pos,0)<=Work0311.bound(box,3)
                            &&Work0311.coord(pos,1)>=Work0311.bound(box,1)&&Work0311.coord(pos,1)<=Work0311.bound(box,4)
                            &&Work0311.coord(pos,2)>=Work0311.bound(box,2)&&Work0311.coord(pos,2)<=Work0311.bound(box,5))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Adds or removes one position in its chunk set and rewrites that chunk's site to match;
     * placing an already recorded block or breaking an unrecorded one returns early with nothing
     * rewritten.
     */
    @SuppressWarnings("unchecked")
    public static void record(Object level,Object source,boolean added)
    {
        if (!Work0311.type("server").isInstance(level))
        {
            return;
        }
        // The new position from Work0311.pos is what gets stored in the set and in the site steps.
        Object pos=Work0311.pos(Work0311.coord(source,0),Work0311.coord(source,1),Work0311.coord(source,2));
        String key=key(pos);
        java.util.Set<Object> positions=index(level).computeIfAbsent(key,ignored->new java.util.HashSet<>());
        if (!(added?positions.add(pos):positions.remove(pos)))
        {
            return;
        }
        List<Object> sites=Work0311.sites(level);
        // Dropping the old chunk site first keeps at most one site per chunk key.
        sites.removeIf(site->call(site,"key").equals(key));
        if (!positions.isEmpty())
        {
            List<Object> steps=new ArrayList<>();
            for (Object position:positions)
            {
                steps.add(Terrain0312.step(position,Terrain0312.block("airBlock"),false));
            }
            // The site's start, end and single-block box use whichever position the HashSet yields
            // first, so which one is picked is unspecified.
            Object first=positions.iterator().next();
            Object box=Terrain0312.box(Work0311.coord(first,0),Work0311.coord(first,1),Work0311.coord(first,2),
                    Work0311.coord(first,0),Work0311.coord(first,1),Work0311.coord(first,2));
            sites.add(Work0311.make(Terrain0312.cls(
                            "fr.pelrinia.invillagers.patch.VillageConstructionSystem$Site"),
                    key,first,first,box,List.copyOf(steps),0,true,false));
        }
        else
        {
            // Removing the empty set keeps the index free of empty chunk entries.
            index(level).remove(key);
        }
        Terrain0312.dirty(level);
    }

    /**
     * Records only solid placements that have a player, and only on server-type levels.
     */
    public static void placed(Object context,boolean solid)
    {
        if (!solid || call(context,pick("getPlayer","method_8036")) == null)
        {
            return;
        }
        Object level=call(context,pick("getLevel","method_8045"));
        if (Work0311.type("server").isInstance(level))
        {
            record(level,call(context,pick("getClickedPos","method_8037")),true);
        }
    }

    /**
     * Sorts the two corners per axis, so (5, 64, -3) and (-2, 70, 8) give a box from (-2, 64, -3)
     * to (5, 70, 8); each zone gets its own random key, which is returned.
     */
    @SuppressWarnings("unchecked")
    public static String zone(Object level,Object first,Object second)
    {
        String key=ZONE+UUID.randomUUID();
        Object box=Terrain0312.box(Math.min(Work0311.coord(first,0),Work0311.coord(second,0)),
                Math.min(Work0311.coord(first,1),Work0311.coord(second,1)),
                Math.min(Work0311.coord(first,2),Work0311.coord(second,2)),
                Math.max(Work0311.coord(first,0),Work0311.coord(second,0)),
                Math.max(Work0311.coord(first,1),Work0311.coord(second,1)),
                Math.max(Work0311.coord(first,2),Work0311.coord(second,2)));
        Work0311.sites(level).add(Work0311.make(Terrain0312.cls(
                        "fr.pelrinia.invillagers.patch.VillageConstructionSystem$Site"),
                key,first,first,box,List.of(),0,true,true));
        Terrain0312.dirty(level);
        return key;
    }

    /**
     * Builds a literal chat component by reflection and sends it back to the command source as a
     * success message.
     */
    static void reply(Object source,String text)
    {
        Object component=call(cls(pick("net.minecraft.network.chat.Component",
                "net.minecraft.class_2561")),pick("literal","method_43470"),text);
        call(source,pick("sendSuccess","method_9226"),(Supplier<Object>)()->component,false);
    }

    /**
     * Returns 1 when the action took effect and 0 when creer lacks corners or retirer finds no
     * zone; an unknown action throws.
     */
    static int command(Object source,String action)
    {
        Object player=call(source,pick("getPlayerOrException","method_9207"));
        Object level=call(source,pick("getLevel","method_9225"));
        Object pos=call(player,Work0311.name("blockPos"));
        // The selection array is created even for diagnostic, which does not use it.
        Object[] selection=SELECTION.computeIfAbsent(player,ignored->new Object[3]);
        if (action.equals("diagnostic"))
        {
            reply(source,"Dernier diagnostic de chantier dans cette dimension : "+Access0313.reason(level));
            return 1;
        }
        if (action.equals("pos1")||action.equals("pos2"))
        {
            // Levels are compared by identity; choosing a corner in a different dimension clears
            // both corners first.
            if (selection[0]!=level)
            {
                java.util.Arrays.fill(selection,null);
                selection[0]=level;
            }
            selection[action.equals("pos1")?1:2]=pos;
            reply(source,"Protection : "+action+" = "+pos);
            return 1;
        }
        if (action.equals("creer"))
        {
            // Both corners must have been set in the current level before a zone is made.
            if (selection[0]!=level||selection[1]==null||selection[2]==null)
            {
                reply(source,"Place-toi aux deux coins et utilise pos1 puis pos2 dans cette dimension.");
                return 0;
            }
            zone(level,selection[1],selection[2]);
            reply(source,"Zone protegee : les ouvriers ne peuvent plus modifier cette emprise.");
            return 1;
        }
        if (action.equals("retirer"))
        {
            // Removes every zone whose x and z range contains the player's position; recorded
            // player blocks are not touched.
            boolean removed=Work0311.sites(level).removeIf(site->
                    call(site,"key").toString().startsWith(ZONE)
                    &&Work0311.coord(pos,0)>=Work0311.bound(call(site,"bounds"),0)
                    &&Work0311.coord(pos,0)<=Work0311.bound(call(site,"bounds"),3)
                    &&Work0311.coord(pos,2)>=Work0311.bound(call(site,"bounds"),2)
                    &&Work0311.coord(pos,2)<=Work0311.bound(call(site,"bounds"),5));
            if (removed)
            {
                Terrain0312.dirty(level);
            }
            reply(source,removed?"Zone retiree. Les blocs poses par les joueurs restent proteges."
                    :"Aucune zone protegee a cet endroit.");
            return removed?1:0;
        }
        throw new IllegalArgumentException(action);
    }

    /**
     * Any failure while hooking the event or registering commands is rethrown as
     * IllegalStateException.
     */
    @Override
    public void onInitialize()
    {
        try
        {
            War0310.event("net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents",
                    "AFTER","After",arguments->{record(arguments[0],arguments[2],false);return null;});
            registerCommands();
        }
        catch (Exception error)
        {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Answers Object methods for the proxies by identity: a proxy equals only itself.
     */
    static Object identity(Object proxy,String method,Object[] arguments)
    {
        return switch (method)
        {
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == arguments[0];
            case "toString" -> "Invillagers protection command";
            default -> throw new IllegalArgumentException(method);
        };
    }

    /**
     * Registers a proxy CommandRegistrationCallback; when its register runs, it builds the
     * invillagersprotection literal with one child per action and registers it on the dispatcher
     * in arguments[0].
     */
    @SuppressWarnings("unchecked")
    static void registerCommands()
    {
        try
        {
            Class<?> eventClass=cls("net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback");
            Object event=eventClass.getField("EVENT").get(null);
            Object listener=Proxy.newProxyInstance(eventClass.getClassLoader(),new Class<?>[]{eventClass},
                    (proxy,method,arguments)->{
                        if (method.getDeclaringClass()==Object.class)
                        {
                            return identity(proxy,method.getName(),arguments);
                        }
                        // Any other interface method is ignored and returns null.
                        if (!method.getName().equals("register"))
                        {
                            return null;
                        }
                        Object root=call(cls("com.mojang.brigadier.builder.LiteralArgumentBuilder"),
                                "literal","invillagersprotection");
                        // Only players who can use game master blocks may run the command; any
                        // exception, such as a source without a player, denies access.
                        call(root,"requires",(Predicate<Object>)source->{
                            try
                            {
                                return (boolean)call(call(source,pick("getPlayerOrException","method_9207")),
                                        pick("canUseGameMasterBlocks","method_7338"));
                            }
                            catch (Exception error)
                            {
                                return false;
                            }
                        });
                        for (String action:List.of("pos1","pos2","creer","retirer","diagnostic"))
                        {
                            Object node=call(cls("com.mojang.brigadier.builder.LiteralArgumentBuilder"),
                                    "literal",action);
                            Class<?> commandClass=cls("com.mojang.brigadier.Command");
                            // Each proxy captures its own action string, so one handler per
                            // subcommand routes into command with that action.
                            Object command=Proxy.newProxyInstance(commandClass.getClassLoader(),
                                    new Class<?>[]{commandClass},(commandProxy,commandMethod,commandArguments)->
                                            commandMethod.getDeclaringClass()==Object.class
                                                    ?identity(commandProxy,commandMethod.getName(),commandArguments)
                                                    :command(call(commandArguments[0],"getSource"),action));
                            call(node,"executes",command);
                            call(root,"then",node);
                        }
                        call(arguments[0],"register",root);
                        return null;
                    });
            // Registers through Event.register(Object), since the listener is a runtime proxy of
            // the callback interface.
            cls("net.fabricmc.fabric.api.event.Event").getMethod("register",Object.class)
                    .invoke(event,listener);
        }
        catch (Exception error)
        {
            throw new IllegalStateException("Protection commands",error);
        }
    }
}
