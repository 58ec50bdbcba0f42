/*
 * Works out a short rank label for a player by asking LuckPerms first and Vault second, both
 * reached only through reflection. The prefix is preferred over the primary group, and a group
 * named "default" counts as no rank. Any reflective or runtime failure becomes an empty label and
 * a single console warning. The public `call` helper is the shared way of invoking methods on
 * objects whose types are not linked at compile time.
 */
package dev.solvatia.chat;

import dev.solvatia.SolvaTia;
import dev.solvatia.language.ConsoleDiagnostics;

import java.lang.reflect.Method;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Ranks {
    private final SolvaTia plugin;
    /**
     * Set on the first failure so the warning is logged once per instance and not on every chat
     * message.
     */
    private boolean warned;
    public Ranks(SolvaTia plugin){this.plugin=plugin;}
    public String rank(Player player){
        // LuckPerms path: user manager, then the player's query options, then cached meta prefix.
        // If the user is not loaded, or the prefix is empty and the group is "default", control
        // falls through to the Vault lookup below.
        try{Plugin luckPerms=plugin.getServer().getPluginManager().getPlugin("LuckPerms");if(luckPerms!=null&&luckPerms.isEnabled()){Class<?> api=Class.forName("net.luckperms.api.LuckPerms",true,luckPerms.getClass().getClassLoader());Object provider=service(api);if(provider!=null){Object manager=call(provider,"getUserManager");Object user=call(manager,"getUser",player.getUniqueId());if(user!=null){Object contexts=call(provider,"getContextManager");Object query=call(contexts,"getQueryOptions",player);Object cached=call(user,"getCachedData");Object meta=call(cached,"getMetaData",query);String prefix=clean(call(meta,"getPrefix"));if(!prefix.isEmpty())return prefix;String group=clean(call(user,"getPrimaryGroup"));if(!group.equalsIgnoreCase("default"))return group;}}}
        // Vault path, reached whenever LuckPerms yields nothing. A missing or disabled Vault or
        // chat provider returns "". The catch covers both lookups, so one failure anywhere skips
        // the other provider.
        Plugin vault=plugin.getServer().getPluginManager().getPlugin("Vault");if(vault==null||!vault.isEnabled())return"";Class<?> api=Class.forName("net.milkbowl.vault.chat.Chat",true,vault.getClass().getClassLoader());Object provider=service(api);if(provider==null)return"";String prefix=clean(api.getMethod("getPlayerPrefix",Player.class).invoke(provider,player));if(!prefix.isEmpty())return prefix;String group=clean(api.getMethod("getPrimaryGroup",Player.class).invoke(provider,player));return group.equalsIgnoreCase("default")?"":group;}catch(ReflectiveOperationException|LinkageError|RuntimeException failure){if(!warned){warned=true;plugin.getLogger().warning(ConsoleDiagnostics.text(plugin,"error-chat-ranks",Map.of()));}return"";}}
    private Object service(Class<?> type){return plugin.getServer().getServicesManager().load(type);}
    /**
     * Picks the first public method with the given name and arity whose parameter types accept
     * every non-null argument; a null argument fits any parameter. trySetAccessible allows public
     * methods declared on non-public implementation classes to be invoked. Throws
     * NoSuchMethodException when nothing fits.
     */
    public static Object call(Object owner,String name,Object...args)throws ReflectiveOperationException{for(Method method:owner.getClass().getMethods())if(method.getName().equals(name)&&method.getParameterCount()==args.length){boolean accepts=true;Class<?>[] types=method.getParameterTypes();for(int i=0;i<args.length;i++)if(args[i]!=null&&!types[i].isInstance(args[i]))accepts=false;if(accepts){if(!method.canAccess(owner))method.trySetAccessible();return method.invoke(owner,args);}}throw new NoSuchMethodException(name);}
    /**
     * Any non-String value, including null, is passed on as "", so callers' isEmpty checks treat
     * it as absent.
     */
    private static String clean(Object value){return ChatText.plain(value instanceof String s?s:"",64);}
}
