// Stand-in for the host platform: thread pools; a one-off job runs at once on the caller's thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable runnable) {
        runnable.run();
    }
}
