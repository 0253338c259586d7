// Stand-in for the host platform: transactions; the in-memory store writes at once, so a handle only marks the scope.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
