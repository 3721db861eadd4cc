/*
 * Keeps a process-wide set of weak references to ObjectManager instances and forwards any business
 * object to each manager still alive. Rewritten constructors of managed classes call
 * register(this), so managers must be added here before such objects are built, or they reach no
 * one. Weak references let a manager be garbage-collected even though this static set still holds
 * an entry for it.
 */
package com.priberix.admiral.client.config.manage;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalObjectManagerRefs {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalObjectManagerRefs.class);

    /**
     * WeakReference does not override equals, so every add creates a new entry, even for the same
     * manager, and cleared entries are never removed.
     */
    private static Set<WeakReference<ObjectManager>> GLOBAL_OBJECT_MANAGERS_SET = new CopyOnWriteArraySet<WeakReference<ObjectManager>>();

    public static void add(ObjectManager objectManager) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Start to add a weak reference of object manager {} into the global reference.", objectManager);
        }
        GLOBAL_OBJECT_MANAGERS_SET.add(new WeakReference<ObjectManager>(objectManager));
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Add a weak reference of {} into the global reference sucessfully.", objectManager);
        }
    }

    public static void register(Object o) {
        // The check only warns; with an empty set the loop below simply does nothing and the
        // object stays unregistered.
        if (GLOBAL_OBJECT_MANAGERS_SET == null || GLOBAL_OBJECT_MANAGERS_SET.size() <= 0) {
            LOGGER.warn("##### There is no object manager has been initialized, can not registry your object, \n" +
                    "please ensure that the admiral client context be initialize before your business object. \n" +
                    "for example: you maybe disable dynamic pushing switch.");
        }

        // Iteration over a CopyOnWriteArraySet runs on a snapshot, so a concurrent add neither
        // throws nor is seen by this pass.
        for (WeakReference<ObjectManager> objectManagerRef : GLOBAL_OBJECT_MANAGERS_SET) {
            ObjectManager objectManager = objectManagerRef != null ? objectManagerRef.get() : null;
            // An entry whose manager has already been collected returns null and is skipped.
            if (objectManager != null) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Preparing to register the customized object-{} to object manager {}", o, objectManager);
                }

                objectManager.register(o);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("##### Register object-{} into the object manager {} successfully.", o, objectManager);
                }
            }
        }
    }
}
