// Stand-in for the platform's class LogFactory: hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        private JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String msg) {
            logger.warning(msg);
        }

        @Override
        public void error(String msg) {
            logger.severe(msg);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        private void log(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder out = new StringBuilder();
            int argIndex = 0;
            int from = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                out.append(format, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            out.append(format.substring(from));
            Throwable thrown = null;
            if (args != null && argIndex < args.length && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            logger.log(level, out.toString(), thrown);
        }
    }
}
