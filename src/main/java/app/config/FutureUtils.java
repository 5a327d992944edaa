/*
 * Static helpers over Optional and CompletableFuture: one side creates a future and completes it
 * with a value, and the other reads the result either at once or after a short, bounded wait.
 */
package app.config;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class FutureUtils {
    public static Object getOrNull(Optional opt){
        return opt.orElse(null);
    }

    public static Object pollResult(CompletableFuture future, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // A zero timeout makes get() throw TimeoutException straight away unless the future is
        // already done.
        return future.get(0, unit);
    }

    public static CompletableFuture newFuture(){
        return new CompletableFuture();
    }

    public static void completeWith(CompletableFuture future, Object val){
        future.complete(val);
    }

    public static Object awaitResult(CompletableFuture future, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Waits at most two units of the given TimeUnit, for example two seconds with SECONDS.
        return future.get(2, unit);
    }
}
