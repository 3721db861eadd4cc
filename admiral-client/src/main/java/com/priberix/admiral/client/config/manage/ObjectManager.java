/*
 * Keeps a map from configuration keys to the fields and one-argument methods of registered objects
 * that carry ManagedField or ManagedMethod, found directly or through an annotation that is itself
 * marked with one of them. Registration records each target through a weak reference and, when a
 * PropertyHolder is set, queues the holder's current value for that key at once. notify(key,
 * value) turns each live target for the key into an InvokeRequest on one of two queues, one for
 * fields and one for methods. Two threads started by the constructor drain those queues and apply
 * the values, so updates happen asynchronously and in arrival order within each queue. close()
 * interrupts both threads.
 */
package com.priberix.admiral.client.config.manage;

import com.priberix.admiral.client.config.anonation.ManagedField;
import com.priberix.admiral.client.config.anonation.ManagedMethod;
import com.priberix.admiral.client.config.anonation.ManagedResource;
import com.priberix.admiral.client.config.prop.PropertyHolder;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * This class save the mappings about key with annotated object and the detail of the annotated object.<br/>
 * It can invoke the registered method or set the registered field when processing a notification.
 */
public final class ObjectManager implements Closeable {

    private final static Logger LOGGER = LoggerFactory.getLogger(ObjectManager.class);

    private static final String INVOKE_FIELD_THREAD_NAME = "Admiral field invoker";

    private static final String INVOKE_METHOD_THREAD_NAME = "Admiral method invoker";

    /**
     * Read only during registration; values for keys already registered are not re-applied when a
     * holder is set later, so set it before calling register.
     */
    private PropertyHolder propertyHolder;

    /**
     * The two invoker threads live as long as this manager and end only when close() interrupts
     * them.
     */
    private Thread invokeFieldThread;

    private Thread invokeMethodThread;

    /**
     * Field initializers such as the map and both queues run before this body, so the threads can
     * never see a null queue.
     */
    public ObjectManager() {
        GlobalObjectManagerRefs.add(this);

        // true makes the runnable drain fieldInvokeQueue; the false flag below selects
        // methodInvokeQueue.
        invokeFieldThread = new Thread(new InvokeThread(true), INVOKE_FIELD_THREAD_NAME);
        invokeFieldThread.start();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} has started...", INVOKE_FIELD_THREAD_NAME);
        }

        invokeMethodThread = new Thread(new InvokeThread(false), INVOKE_METHOD_THREAD_NAME);
        invokeMethodThread.start();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} has started...", INVOKE_METHOD_THREAD_NAME);
        }
    }

    /**
     * key: config::key with @ManagedField or @ManagedMethod annotation <br/>
     * value: object list <br/>
     */
    private Map<String, List<Object>> managedObjectsMap = new ConcurrentHashMap<>();

    /**
     * Both queues are unbounded LinkedBlockingQueues, so put() does not wait for space, and field
     * updates never queue behind slow method calls.
     */
    protected BlockingQueue<InvokeRequest> fieldInvokeQueue = new LinkedBlockingQueue<>();
    protected BlockingQueue<InvokeRequest> methodInvokeQueue = new LinkedBlockingQueue<>();

    /**
     * Register the object if it has annotations with a field or method
     *
     * @param managedObject
     */
    public synchronized void register(Object managedObject) {

        // A null object is logged and ignored instead of throwing.
        if (managedObject == null) {
            LOGGER.warn("Can'not register this object, managed object is null");
            return;
        }

        Class<?> managedObjectClazz = managedObject.getClass();

        // Only classes marked ManagedResource are accepted here; registerBuildin skips this check.
        ManagedResource managedResource = managedObjectClazz.getAnnotation(ManagedResource.class);
        if (managedResource == null) {
            LOGGER.warn("Can't register the object {}, because there has no resource annotation with this class {}.",
                    managedObject.toString(), managedObjectClazz.toString());
            return;
        }

        // Fields are scanned before methods, so a field's initial request is queued before a
        // method's, though the two threads may run them in either order.
        registerByField(managedObject, managedObjectClazz, true);
        registerByMethod(managedObject, managedObjectClazz, true);
    }

    /**
     * Register a build-in resource (e.g. the logger listener), which has no resource annotation
     */
    public synchronized void registerBuildin(Object buildinObject) {
        // No null check here: a null argument fails at getClass() with a NullPointerException.
        registerByField(buildinObject, buildinObject.getClass(), true);
        registerByMethod(buildinObject, buildinObject.getClass(), true);
    }

    /**
     * getDeclaredFields returns only the class's own fields, private ones included, but not those
     * inherited from superclasses.
     */
    private synchronized void registerByField(Object managedObject, Class<?> managedObjectClazz, boolean isNeedInitialzeWithProperty) {

        // iterate all fields in class managedObjectClazz
        for (Field field : managedObjectClazz.getDeclaredFields()) {

            ManagedField managedFieldAnnotation = null;

            // iterate all annotations with the field
            try {
                managedFieldAnnotation = field.getAnnotation(ManagedField.class);

                if (managedFieldAnnotation == null) {
                    // Meta-annotation lookup: a field marked @X, where @X's type is itself
                    // annotated ManagedField(key = "a"), registers under key "a", taken from the
                    // meta-annotation.
                    for (Annotation metaAnn : field.getAnnotations()) {
                        managedFieldAnnotation = metaAnn.annotationType().getAnnotation(ManagedField.class);
                        if (managedFieldAnnotation != null)
                            break;
                    }
                }

            } catch (Exception ex) {
                LOGGER.warn("Can't get annotation with field " + field.getName(), ex);
            }

            if (managedFieldAnnotation != null) {

                String key = managedFieldAnnotation.key();

                // check validation of the key
                if (key == null || key.trim().length() <= 0) {
                    // Thrown out of register, so fields handled earlier in this loop stay
                    // registered while later fields and every method are skipped.
                    throw new IllegalArgumentException(String.format("Class %s field %s key is null or blank", managedObjectClazz.getName(), field.getName()));
                }

                // The weak reference lets the managed object be garbage collected; isRealExist()
                // is checked later to skip entries whose object is gone.
                ManagedFieldObject managedFieldObject = new ManagedFieldObject(new WeakReference<Object>(managedObject), field);

                /*
                Set value for the field first at initial stage
                 */
                if (isNeedInitialzeWithProperty && propertyHolder != null) {

                    // A missing value only skips the initial set; the field is still added to the
                    // map below and will receive later notifications.
                    if (propertyHolder.getValue(key) == null) {
                        LOGGER.info("Initializing: The key {} is null in context {}, maybe you should ignore it.", key);

                    } else {
                        try {
                            fieldInvokeQueue.put(new InvokeRequest(managedFieldObject, propertyHolder.getValue(key)));

                        } catch (Exception e) {
                            LOGGER.error("Set field error when registering object " + managedObject, e);
                        }
                    }
                }

                // The entry is added even when no initial value was queued.
                addToMap(key, managedFieldObject);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Register object[{}] with field annotation", managedObject);
                }
            }
        }

    }

    /**
     * getMethods returns public methods only, inherited ones included, unlike the field scan.
     */
    private synchronized void registerByMethod(Object managedObject, Class<?> managedObjectClazz, boolean isNeedInitializeInvokeMehtod) {

        // iterate all methods in class managedObjectClazz
        for (Method method : managedObjectClazz.getMethods()) {

            ManagedMethod managedMethodAnnotation = null;

            // iterate all annotations with the method @link ManagedMethod
            try {
                managedMethodAnnotation = method.getAnnotation(ManagedMethod.class);

                if (managedMethodAnnotation == null) {
                    for (Annotation metaAnn : method.getAnnotations()) {
                        managedMethodAnnotation = metaAnn.annotationType().getAnnotation(ManagedMethod.class);
                        if (managedMethodAnnotation != null)
                            break;
                    }
                }

            } catch (Exception ex) {
                LOGGER.warn("Can't get annotation with method " + method.getName(), ex);
            }

            if (managedMethodAnnotation != null) {

                String key = managedMethodAnnotation.key();

                // check validation of the key
                if (key == null || key.trim().length() <= 0) {
                    throw new IllegalArgumentException(String.format("Class %s method %s key is null or blank", managedObjectClazz.getName(), method.getName()));
                }

                // Only methods with exactly one parameter are kept, since each request carries a
                // single value; any other count is logged and the method is never added to the
                // map.
                if (method.getParameterTypes().length == 1) {

                    ManagedMethodObject managedMethod = new ManagedMethodObject(new WeakReference<Object>(managedObject), method);

                    /*
                    initiale invoking the method with the property.
                     */
                    if (isNeedInitializeInvokeMehtod && (propertyHolder != null)) {

                        if (propertyHolder.getValue(key) == null) {
                            LOGGER.info("Initializing: The key {} is null in context {}, maybe you should ignore it.", key);

                        } else {

                            try {
                                // Only InterruptedException is caught here, whereas the field path
                                // catches any exception.
                                methodInvokeQueue.put(new InvokeRequest(managedMethod, propertyHolder.getValue(key)));
                            } catch (InterruptedException e) {
                                LOGGER.warn("Invoke method when initailing : {}, error : {}", managedObject, e.getMessage());
                            }

                        }
                    }

                    addToMap(key, managedMethod);

                } else {

                    LOGGER.warn("The method {} argument count is greater than 1, so ignore.", method.getName());
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Register object[{}] with method annotation", managedObject);
                }
            }
        }

    }

    /**
     * Notify the object manager to react, setting the the field or invoking the related method.
     *
     * @param key
     * @param value
     */
    public void notify(String key, String value) {

        // invalid the nitifying
        if (key == null || value == null) {

            // A null key or value is dropped quietly, logged at debug level only.
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Notification's key or value is null");
            return;
        }

        // get the objects list which refer to the key value
        List<Object> objectList = managedObjectsMap.get(key);

        // Covers keys never registered and lists left empty.
        if (objectList == null || objectList.size() <= 0) {
            LOGGER.warn("The object set is empty with key {}, so do nothing.", key);
            return;
        }

        for (Iterator<Object> iterator = objectList.iterator(); iterator.hasNext(); ) {

            Object managedObject = iterator.next();

            if (managedObject == null) {
                continue;
            }
            if (managedObject instanceof ManagedMethodObject) {
                ManagedMethodObject managedElement = (ManagedMethodObject) managedObject;

                try {
                    // When the weakly held object has been collected, nothing is queued for this
                    // entry.
                    if (managedElement.isRealExist()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Update object by invoking registered method with argrument {}", value);
                        }
                        // Only enqueues; the method runs later on the method invoker thread, so
                        // notify returns before the update is applied.
                        methodInvokeQueue.put(new InvokeRequest(managedElement, value));
                    } else {
                        iterator.remove();
                    }

                } catch (Exception e) {
                    LOGGER.error("Can't invoke method " + managedElement.toString(), e);
                }

            } else if (managedObject instanceof ManagedFieldObject) {
                ManagedFieldObject managedElement = (ManagedFieldObject) managedObject;

                try {
                    if (managedElement.isRealExist()) {

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Update object by setting registered field with argrument {}", value);
                        }
                        fieldInvokeQueue.put(new InvokeRequest(managedElement, value));

                    } else {
                        iterator.remove();
                    }
                } catch (Exception e) {
                    LOGGER.error("Can't set field " + managedElement.toString(), e);
                }

            } else {
                // addToMap is only passed ManagedFieldObject or ManagedMethodObject instances, so
                // this branch logs anything else.
                LOGGER.warn("{} is not a instance of ManagedElement", managedObject);
            }
        }
    }

    /**
     * Called only from synchronized register methods, so the get-then-put below cannot race with
     * another registration; a key's first entry creates its list.
     */
    private void addToMap(String key, Object managedObject) {

        List<Object> objects = managedObjectsMap.get(key);
        if (objects == null) {
            // CopyOnWriteArrayList lets notify iterate without locking while registration appends.
            objects = new CopyOnWriteArrayList<Object>();
            objects.add(managedObject);
            managedObjectsMap.put(key, objects);
        } else {
            objects.add(managedObject);
        }
    }

    @Override
    public String toString() {
        return "[managedObjectsMap=" + this.managedObjectsMap + "]";
    }

    /**
     * Inner class so it can reach the enclosing manager's queues; one instance serves one queue
     * for the life of its thread.
     */
    class InvokeThread implements Runnable {

        private boolean isInvokeField;

        public InvokeThread(boolean isInvokeField) {
            this.isInvokeField = isInvokeField;
        }

        @Override
        public void run() {

            for (; ; ) {

                InvokeRequest invokeRequest = null;

                try {
                    if (isInvokeField) {
                        // take() blocks until a request arrives, so an idle thread uses no CPU.
                        invokeRequest = fieldInvokeQueue.take();

                    } else {
                        invokeRequest = methodInvokeQueue.take();
                    }

                } catch (InterruptedException e) {

                    // Interruption, normally from close(), ends the loop; requests still queued
                    // are then never processed.
                    LOGGER.warn(String.format("Invoke the request [%s] Runnable has be interrupted", isInvokeField));

                    break; // break for;
                }

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("##### Invoke resuqest form queue : {}", invokeRequest);
                }

                try {

                    // An interrupt arriving during invoke() leaves the flag set, so the next
                    // take() throws at once and the loop exits.
                    invokeRequest.invoke();

                } catch (Exception e) {
                    // Any exception is logged and the loop continues, so one failing request does
                    // not stop later updates.
                    LOGGER.error(String.format("Process a invoke request error, request is %s", invokeRequest), e);
                }
            }

        }

    }

    /**
     * Counts distinct keys, not registered targets.
     */
    public int size() {
        return this.managedObjectsMap.size();
    }

    /**
     * Counts the entries for one key, including any whose weakly held object has been collected
     * and not yet removed.
     */
    public int size(String key) {
        return managedObjectsMap.get(key).size();
    }

    public void setPropertyHolder(PropertyHolder propertyHolder) {
        this.propertyHolder = propertyHolder;
    }

    /**
     * Only signals the threads and returns without waiting for them to finish.
     */
    @Override
    public void close() {

        if (invokeFieldThread != null) {
            invokeFieldThread.interrupt();
        }

        if (invokeMethodThread != null) {
            invokeMethodThread.interrupt();
        }
    }

}
