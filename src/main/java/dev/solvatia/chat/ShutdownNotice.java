/*
 * Helps send a final notice while the server is stopping. `stopping` asks the server reflectively
 * and falls back to false. `send` runs the supplied send action only when stopping and enabled,
 * waits at most the timeout, and cancels whatever is still pending.
 */
package dev.solvatia.chat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class ShutdownNotice {
    public static boolean stopping(Object server){try{return Boolean.TRUE.equals(server.getClass().getMethod("isStopping").invoke(server));}catch(ReflectiveOperationException|RuntimeException failure){return false;}}
    /**
     * Returns true only if the future completes within timeoutMillis. A timeout, a failed send or
     * a null future yields false. An interrupt restores the thread's flag.
     */
    public static boolean send(boolean stopping,boolean enabled,Supplier<CompletableFuture<?>> send,long timeoutMillis){if(!stopping||!enabled)return false;CompletableFuture<?> pending=null;try{pending=send.get();pending.get(timeoutMillis,TimeUnit.MILLISECONDS);return true;}catch(InterruptedException failure){Thread.currentThread().interrupt();return false;}catch(Exception failure){return false;}finally{if(pending!=null&&!pending.isDone())pending.cancel(true);}}
}
