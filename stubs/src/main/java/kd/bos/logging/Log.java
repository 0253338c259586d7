// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    void warn(String message);
}
