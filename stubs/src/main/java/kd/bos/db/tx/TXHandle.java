// Stand-in for the platform's class TXHandle: one transaction scope; closing it commits, or undoes its writes when marked for rollback.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    enum Kind { OWN, JOINED, NONE }

    final Kind kind;

    final TXHandle owner;

    boolean rollback;

    final List<Runnable> undo = new ArrayList<>();

    final List<Runnable> afterCommit = new ArrayList<>();

    private boolean closed;

    TXHandle(Kind kind, TXHandle owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public void markRollback() {
        if (kind == Kind.JOINED) {
            owner.rollback = true;
        }
        rollback = true;
    }

    public boolean isRollback() {
        return kind == Kind.JOINED ? owner.rollback : rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(this);
    }
}
