/*
 * Builds a Transaction through a fluent chain: newT wraps a fresh Transaction, begin starts an
 * action list, then and orElse append steps, end hands the list to the transaction, and done
 * returns it. Each step is stored as a supplier bound to the same transaction and is not run here.
 */
package stm.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import stm.STM;
import stm.Transaction;

public final class Transactions {

    public static final class TransactionContext {
        private Transaction transaction;
        private List<Supplier<Boolean>> delayedActions;

        public TransactionContext(STM stm) {
            transaction = new Transaction(stm);
        }

        /**
         * Calling begin again discards every step added so far. It must come before then, orElse
         * or end, which would otherwise meet a null list.
         */
        public TransactionContext begin() {
            delayedActions = new ArrayList<>();
            return this;
        }

        public TransactionContext begin(Function<Transaction, Boolean> action) {
            delayedActions = new ArrayList<>();
            delayedActions.add(() -> action.apply(transaction));
            return this;
        }

        public TransactionContext then(Function<Transaction, Boolean> action) {
            delayedActions.add(() -> action.apply(transaction));
            return this;
        }

        public TransactionContext orElse(Function<Transaction, Boolean> fstChoice, Function<Transaction, Boolean> sndChoice) {
            // The second choice runs only when the first one reports failure
            delayedActions.add(() -> {
                boolean fstStatus = fstChoice.apply(transaction);
                if (fstStatus) {
                    return true;
                } else {
                    return sndChoice.apply(transaction);
                }
            });
            return this;
        }

        public TransactionContext end() {
            // Steps added after end go into the list already passed on.
            transaction.setActions(delayedActions);
            return this;
        }

        public Transaction done() {
            return transaction;
        }
    }

    public static TransactionContext newT(STM stm) {
        return new TransactionContext(stm);
    }
}
