/*
 * Feeds LogbackListener.changeLogLevel a JSON object, a JSON array and a bare level name, then
 * reads the resulting levels back from Logback's logger context.
 */
package com.priberix.admiral.client.buildin.logger;

import static org.junit.Assert.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The three forms of buildin.logger.setting.
 */
public class LogbackListenerTest {

    /**
     * The cast holds only when Logback is the SLF4J binding on the test classpath.
     */
    private final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

    @Test
    public void jsonObjectSetsOneLogger() {
        new LogbackListener().changeLogLevel("{\"logger\":\"a.b\",\"level\":\"DEBUG\"}");
        assertEquals(Level.DEBUG, loggerContext.getLogger("a.b").getLevel());
    }

    @Test
    public void jsonArraySetsEachLogger() {
        new LogbackListener().changeLogLevel("[{\"logger\":\"c.d\",\"level\":\"TRACE\"},{\"logger\":\"ROOT\",\"level\":\"ERROR\"}]");
        assertEquals(Level.TRACE, loggerContext.getLogger("c.d").getLevel());
        assertEquals(Level.ERROR, loggerContext.getLogger("ROOT").getLevel());
    }

    @Test
    public void plainLevelSetsRoot() {
        // A lower-case level name is expected to end up as INFO on the root logger.
        new LogbackListener().changeLogLevel("info");
        assertEquals(Level.INFO, loggerContext.getLogger("ROOT").getLevel());
    }
}
