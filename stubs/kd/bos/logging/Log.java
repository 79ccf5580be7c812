/*
 * Stand-in for the host platform's Log: the calls the files make, handed to slf4j.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void error(String message);

    void error(String message, Throwable cause);
}
