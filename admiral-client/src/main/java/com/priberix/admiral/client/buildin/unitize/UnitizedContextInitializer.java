/*
 * Declares a class whose only member is a static SLF4J logger.
 */
package com.priberix.admiral.client.buildin.unitize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitizedContextInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnitizedContextInitializer.class);

}
