// Stand-in for the host platform: loggers that write to standard error when -Dkd.log is set.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        boolean on = System.getProperty("kd.log") != null;
        return new Log() {
            private void out(String m) {
                if (on) {
                    System.err.println(type.getSimpleName() + ": " + m);
                }
            }

            @Override
            public void info(String message) {
                out(message);
            }

            // The args are dropped here, so any placeholders print unfilled; the platform's logger
            // fills them in.
            @Override
            public void info(String message, Object... args) {
                out(message);
            }

            @Override
            public void error(String message) {
                out(message);
            }

            @Override
            public void error(String message, Throwable t) {
                out(message + " " + t);
            }

            @Override
            public void error(Throwable t) {
                out(String.valueOf(t));
            }

            @Override
            public void warn(String message) {
                out(message);
            }
        };
    }
}
