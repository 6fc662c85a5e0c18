/*
 * Tests transactions built through the Transactions chain against one shared STM. The actions are
 * lambdas that return false to signal failure. Each test checks stored values through the read
 * helper, which commits its own transaction.
 */
package stm.utils;

import static org.junit.Assert.*;

import java.util.function.Function;

import org.junit.Test;

import stm.STM;
import stm.Transaction;

public final class TransactionsTest {
    private final STM stm = new STM();

    private static Function<Transaction, Boolean> write(String name, Object value) {
        return tx -> { tx.write(name, value); return true; };
    }

    private static Function<Transaction, Boolean> increment(String name) {
        return tx -> { tx.write(name, tx.<Integer>read(name) + 1); return true; };
    }

    private Object read(String name) {
        Object[] out = new Object[1];
        // A one-element array lets the lambda hand the value out, and the assertion checks that
        // this read transaction committed.
        assertTrue(Transactions.newT(stm).begin(tx -> { out[0] = tx.read(name); return true; }).end().done().commit());
        return out[0];
    }

    @Test
    public void chainCommitsAllWritesAndReadsItsOwn() {
        Transaction t = Transactions.newT(stm).begin(write("a", 1)).then(increment("a")).end().done();
        // Before commit, the write is only buffered, so a separate read sees null. Increment then
        // reads the buffered 1 and stores 2.
        assertNull(read("a"));
        assertTrue(t.commit());
        assertEquals(2, read("a"));
    }

    @Test
    public void failedActionLeavesStmAsItWas() {
        Transactions.TransactionContext ctx = Transactions.newT(stm);
        assertTrue(ctx.begin(write("a", 1)).end().done().commit());
        // The failing action makes commit return false, so the buffered 2 never reaches the STM.
        assertFalse(ctx.begin(write("a", 2)).then(tx -> false).end().done().commit());
        assertTrue(ctx.begin().end().done().commit());
        assertEquals(1, read("a"));
    }

    @Test
    public void orElseRunsSecondOnlyWhenFirstFails() {
        // The first write succeeds, so b is never written. In the second orElse the first action
        // fails, so c is written.
        assertTrue(Transactions.newT(stm).begin().orElse(write("a", 1), write("b", 1))
            .orElse(tx -> false, write("c", 1)).end().done().commit());
        assertEquals(1, read("a"));
        assertNull(read("b"));
        assertEquals(1, read("c"));
    }

    @Test
    public void threadsLoseNoIncrements() throws InterruptedException {
        Runnable add = () -> {
            for (int i = 0; i < 100000; i++) {
                Transactions.newT(stm).begin(increment("n")).end().done().commit();
            }
        };
        // The counter is seeded with 0 because increment unboxes the value it reads, and a missing
        // value would fail.
        Transactions.newT(stm).begin(write("n", 0)).end().done().commit();
        Thread other = new Thread(add);
        other.start();
        add.run();
        other.join();
        // Two threads each add 100000, so any lost update would leave the total below 200000.
        assertEquals(200000, read("n"));
    }
}
