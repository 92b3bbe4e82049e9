// Stand-in for the platform's Log: info, warn and error lines with {} placeholders filled from the arguments;
// a trailing Throwable argument that fills no placeholder is printed with its stack trace. Printed to stderr.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable throwable);
}
