// Stand-in for the platform's class TX: starts transaction scopes on the current thread; writes of the store are undone when their transaction rolls back.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the running transaction, or starts one. */
    public static TXHandle required() {
        TXHandle running = running();
        TXHandle handle = running == null ? new TXHandle(TXHandle.Kind.OWN, null) : new TXHandle(TXHandle.Kind.JOINED, running);
        STACK.get().push(handle);
        return handle;
    }

    /** Starts a transaction of its own, apart from any running one. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(TXHandle.Kind.OWN, null);
        STACK.get().push(handle);
        return handle;
    }

    /** Runs outside any transaction: writes take effect at once. */
    public static TXHandle notSupported() {
        TXHandle handle = new TXHandle(TXHandle.Kind.NONE, null);
        STACK.get().push(handle);
        return handle;
    }

    private static TXHandle running() {
        TXHandle top = STACK.get().peek();
        if (top == null || top.kind == TXHandle.Kind.NONE) {
            return null;
        }
        return top.kind == TXHandle.Kind.JOINED ? top.owner : top;
    }

    /** Stand-in hook: remembers how to undo a write of the store, if a transaction is running. */
    public static void journal(Runnable undo) {
        TXHandle running = running();
        if (running != null) {
            running.undo.add(undo);
        }
    }

    /** Stand-in hook: runs an action when the running transaction commits, or at once outside one. */
    public static void afterCommit(Runnable action) {
        TXHandle running = running();
        if (running == null) {
            action.run();
        } else {
            running.afterCommit.add(action);
        }
    }

    static void end(TXHandle handle) {
        Deque<TXHandle> stack = STACK.get();
        stack.remove(handle);
        if (handle.kind != TXHandle.Kind.OWN) {
            return;
        }
        if (handle.rollback) {
            for (int i = handle.undo.size() - 1; i >= 0; i--) {
                handle.undo.get(i).run();
            }
        } else {
            handle.afterCommit.forEach(Runnable::run);
        }
    }
}
