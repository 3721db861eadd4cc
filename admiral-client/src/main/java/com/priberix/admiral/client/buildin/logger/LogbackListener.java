/*
 * Changes logger levels at runtime from a text setting delivered to changeLogLevel, which is
 * registered as a managed method under "buildin.logger.setting". The text is tried in turn as a
 * JSON object, as a JSON array of such objects, and as a bare level name for ROOT. Each
 * logger/level pair goes through doChange, which picks the log4j or logback path from the class
 * name of the active SLF4J logger factory. Both paths accept the same seven level names, compared
 * case-insensitively.
 */
package com.priberix.admiral.client.buildin.logger;

import ch.qos.logback.classic.LoggerContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priberix.admiral.client.config.anonation.ManagedMethod;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackListener {


    private static final Logger LOGGER = LoggerFactory.getLogger(LogbackListener.class);

    private static final String LOG4J_CLASS_NAME_KEYWORD = "log4j";
    private static final String LOGBACK_CLASS_NAME_KEYWORD = "logback";

    public static final String OFF = "OFF";
    public static final String ERROR = "ERROR";
    public static final String WARN = "WARN";
    public static final String INFO = "INFO";
    public static final String DEBUG = "DEBUG";
    public static final String TRACE = "TRACE";
    public static final String ALL = "ALL";

    private static final String LOGGER_SETTING_KEY = "buildin.logger.setting";
    private static final String LOGGER_FIELD = "logger";
    private static final String LEVEL_FIELD = "level";

    /*
        {
        "logger":"com.priberix.admiral.client",
        "level":"OFF"
        }

        or

        [
            {
                "logger": "com.priberix",
                "level": "DEBUG"
            },
            {
                "logger": "com.sun",
                "level": "WARN"
            },
            {
                "logger": "ROOT",
                "level": "INFO"
            }
        ]

        or a plain level string applied to ROOT
     */
    @ManagedMethod(key = LOGGER_SETTING_KEY)
    public void changeLogLevel(String loggerSetting) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Reveived the log level from admiral server, \n{}", loggerSetting);
        }
        try {
            // A failure at any step here falls through to the next format. That includes a missing
            // "level" field, which reaches equalsIgnoreCase on null. Each failed attempt is logged
            // as an error even when a later format succeeds.
            JSONObject paramJson = JSON.parseObject(loggerSetting);
            String logger = paramJson.getString(LOGGER_FIELD);
            String level = paramJson.getString(LEVEL_FIELD);
            doChange(logger, level);

            return;
        } catch (Exception e) {
            LOGGER.error("Changing the log level has an error (Parsing to json object) : {}", e.getMessage());
        }

        try {
            // Pairs are applied in array order. If element 2 fails, element 1's change has already
            // taken effect. The whole text then drops to the plain-string attempt below, which
            // logs an unknown-level error for JSON text.
            JSONArray paramJson = JSON.parseArray(loggerSetting);
            for (int i = 0; i < paramJson.size(); i++) {
                String logger = ((JSONObject) paramJson.get(i)).getString(LOGGER_FIELD);
                String level = ((JSONObject) paramJson.get(i)).getString(LEVEL_FIELD);
                doChange(logger, level);
            }

            return;
        } catch (Exception e1) {
            LOGGER.error("Changing the log level has an error (Parsing to json array) : {}", e1.getMessage());
        }

        try {
            // Reached by input such as "DEBUG", which is not valid JSON, so both parse attempts
            // above fail. The whole string is then used as the level for ROOT.
            doChange("ROOT", loggerSetting);

            return;
        } catch (Exception e) {
            LOGGER.error("Changing the log level has an error (Treat it as a string) : {}", e.getMessage());
        }


    }

    private void doChange(String logger, String level) {
        // The factory class name is lower-cased and matched by substring, with "log4j" tested
        // before "logback". Logback's factory is ch.qos.logback.classic.LoggerContext, which
        // contains "logback" and goes to the branch below. Any other binding only logs an error
        // and changes nothing.
        String loggerFactoryClassName = LoggerFactory.getILoggerFactory().getClass().getName().toLowerCase();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("The logger factory class name : {}", loggerFactoryClassName);
        }

        if (loggerFactoryClassName.contains(LOG4J_CLASS_NAME_KEYWORD)) {
            changeLog4jLevel(logger, level);
        } else if (loggerFactoryClassName.contains(LOGBACK_CLASS_NAME_KEYWORD)) {
            changeLogbackLevel(logger, level);
        } else {
            LOGGER.error("Not a known logging implement: {}", loggerFactoryClassName);
        }

    }

    private void changeLog4jLevel(String logger, String level) {
        org.apache.log4j.Logger log4jLogger = null;
        // Any casing of "root" selects the root logger. Any other name is passed to
        // LogManager.getLogger, which returns the named logger and creates it if absent.
        if (logger.equalsIgnoreCase("ROOT")) {
            log4jLogger = LogManager.getRootLogger();
        } else {
            log4jLogger = LogManager.getLogger(logger);
        }

        if (level.equalsIgnoreCase(DEBUG)) {
            log4jLogger.setLevel(Level.DEBUG);
        } else if (level.equalsIgnoreCase(INFO)) {
            log4jLogger.setLevel(Level.INFO);
        } else if (level.equalsIgnoreCase(WARN)) {
            log4jLogger.setLevel(Level.WARN);
        } else if (level.equalsIgnoreCase(TRACE)) {
            log4jLogger.setLevel(Level.TRACE);
        } else if (level.equalsIgnoreCase(ERROR)) {
            log4jLogger.setLevel(Level.ERROR);
        } else if (level.equalsIgnoreCase(ALL)) {
            log4jLogger.setLevel(Level.ALL);
        } else if (level.equalsIgnoreCase(OFF)) {
            log4jLogger.setLevel(Level.OFF);
        } else {
            // An unrecognised level leaves the logger's current level unchanged. A null level
            // throws before reaching here.
            LOGGER.error("Not a known log4j level: {}", level);
        }

    }

    private void changeLogbackLevel(String logger, String level) {
        // This cast is valid only because doChange routes here when the factory class name
        // contains "logback". Logback's getLogger matches the name "ROOT" case-insensitively to
        // its root logger, and creates other named loggers on demand.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        if (level.equalsIgnoreCase(DEBUG)) {
            loggerContext.getLogger(logger).setLevel(ch.qos.logback.classic.Level.DEBUG);
        } else if (level.equalsIgnoreCase(INFO)) {
            loggerContext.getLogger(logger).setLevel(ch.qos.logback.classic.Level.INFO);
        } else if (level.equalsIgnoreCase(WARN)) {
            loggerContext.getLogger(logger).setLevel(ch.qos.logback.classic.Level.WARN);
        } else if (level.equalsIgnoreCase(TRACE)) {
            loggerContext.getLogger(logger).setLevel(ch.qos.logback.classic.Level.TRACE);
        } else if (level.equalsIgnoreCase(ERROR)) {
            loggerContext.getLogger(logger).setLevel(ch.qos.logback.classic.Level.ERROR);
        } else if (level.equalsIgnoreCase(ALL)) {
            loggerContext.getLogger(logger).setLevel(ch.qos.logback.classic.Level.ALL);
        } else if (level.equalsIgnoreCase(OFF)) {
            loggerContext.getLogger(logger).setLevel(ch.qos.logback.classic.Level.OFF);
        } else {
            LOGGER.error("Not a known logback level: {}", level);
        }

    }


}
