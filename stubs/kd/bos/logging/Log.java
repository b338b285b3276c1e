// Stand-in for the platform's log.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message);

    void error(Throwable error);
}
