package concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A future that accepts a callback together with the Executor to run it on.
 */
public interface ExecutorFuture<V> extends Future<V> {
	/**
	 * Run the given runnable on the given Executor.
	 */
	void runOn(Runnable runnable, Executor executor);
}
