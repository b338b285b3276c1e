// Stand-in for the platform's log factory: logs go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + cls.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + cls.getSimpleName() + ": " + message);
            }

            @Override
            public void error(Throwable error) {
                System.err.println("ERROR " + cls.getSimpleName() + ": " + error);
            }
        };
    }
}
