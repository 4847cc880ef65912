// Part of the stand-in server: its one output, and an SLF4J provider that logs to it.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/** Every printed line goes through {@link #line}; a test reads them through {@link #SINKS}. */
public final class Log implements SLF4JServiceProvider, ILoggerFactory {
    public static final List<Consumer<String>> SINKS = new CopyOnWriteArrayList<>();

    /** Prints one line (newlines inside become " | ") to standard output and every sink. */
    public static synchronized void line(String text) {
        String one = text.replace("\r", "").replace("\n", " | ");
        System.out.println(one);
        SINKS.forEach(sink -> sink.accept(one));
    }

    static void error(String what, Throwable e) {
        var trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        line("[ERROR] " + what);
        trace.toString().lines().forEach(Log::line);
    }

    @Override
    public Logger getLogger(String name) {
        return new Named(name.substring(name.lastIndexOf('.') + 1));
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return this;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return new BasicMarkerFactory();
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return new NOPMDCAdapter();
    }

    @Override
    public String getRequestedApiVersion() {
        return "2.0.99";
    }

    @Override
    public void initialize() {}

    private static final class Named extends LegacyAbstractLogger {
        Named(String name) {
            this.name = name;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String text, Object[] args, Throwable e) {
            String msg = "[" + level + "] [" + name + "] " + MessageFormatter.basicArrayFormat(text, args);
            if (e == null) line(msg); else Log.error(msg, e);
        }

        /**
         * Trace and debug are always off and the other levels always on, with no configuration
         * read; markers reach the handler but are left out of the printed line.
         */
        @Override public boolean isTraceEnabled() { return false; }
        @Override public boolean isDebugEnabled() { return false; }
        @Override public boolean isInfoEnabled() { return true; }
        @Override public boolean isWarnEnabled() { return true; }
        @Override public boolean isErrorEnabled() { return true; }
    }
}
