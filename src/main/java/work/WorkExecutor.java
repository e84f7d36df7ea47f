/*
 * An Executor type of its own that adds no methods.
 */
package work;

import java.util.concurrent.Executor;

public interface WorkExecutor extends Executor {
}
