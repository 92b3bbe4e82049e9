// Stand-in for the platform's LogFactory: a Log per class, printing to stderr.
package kd.bos.logging;

import java.io.PrintStream;

/**
 * Each call builds a new logger that prints every level, info included, with no level filter or
 * configuration, unlike the platform's logging, which goes through its configured log backend.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message, Object... args) {
            print("INFO", message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            print("WARN", message, args);
        }

        @Override
        public void error(String message, Object... args) {
            print("ERROR", message, args);
        }

        @Override
        public void error(Throwable throwable) {
            print("ERROR", String.valueOf(throwable), throwable);
        }

        private void print(String level, String message, Object... args) {
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            String text = String.valueOf(message);
            int at;
            while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            PrintStream err = System.err;
            synchronized (err) {
                err.println(level + " " + name + " - " + sb);
                if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace(err);
                }
            }
        }
    }
}
