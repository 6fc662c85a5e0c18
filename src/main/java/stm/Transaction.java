/*
 * Buffers writes in a private map and copies them into the shared STM only if commit succeeds. The
 * actions given to setActions must be set before commit, which runs them while holding the STM's
 * monitor. A read-then-write made through this transaction therefore doesn't interleave with
 * another commit.
 */
package stm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class Transaction {
    private final STM stm;
    private final Map<String, Object> writes = new HashMap<>();
    private List<Supplier<Boolean>> actions;

    public Transaction(STM stm) {
        this.stm = stm;
    }

    public void setActions(List<Supplier<Boolean>> actions) {
        this.actions = actions;
    }

    @SuppressWarnings("unchecked")
    public <T> T read(String name) {
        // A pending write in this transaction wins over the stored value, so a later action sees
        // an earlier action's write.
        return (T) (writes.containsKey(name) ? writes.get(name) : stm.values.get(name));
    }

    public void write(String name, Object value) {
        writes.put(name, value);
    }

    /** Runs the actions under the STM's lock; all their writes land, or none. */
    public boolean commit() {
        synchronized (stm) {
            try {
                for (Supplier<Boolean> action : actions) {
                    if (!action.get()) {
                        return false;
                    }
                }
                stm.values.putAll(writes);
                return true;
            } finally {
                // Pending writes are cleared whether commit returns true or false, so nothing
                // carries over to the next commit.
                writes.clear();
            }
        }
    }
}
