/*
 * Rewrites the bytecode of classes marked with ManagedResource, using FastClasspathScanner to find
 * them and Javassist to change them. Class names come from package scanning, an explicit list, or
 * both, and are merged into one set. For each class, a call to
 * GlobalObjectManagerRefs.register(this) is appended to its constructors. Fields and methods
 * marked with ManagedField or ManagedMethod are checked for supported types and for keys unique
 * within the class, and fields are made volatile on request. Each rewritten class is then defined
 * with toClass, which only takes effect if the JVM has not yet loaded that class in the target
 * loader. The whole pass runs at most once per JVM.
 */
package com.priberix.admiral.client.config.manage;

import com.priberix.admiral.client.config.anonation.ManagedField;
import com.priberix.admiral.client.config.anonation.ManagedMethod;
import com.priberix.admiral.client.config.anonation.ManagedResource;
import com.priberix.admiral.client.utils.ClientUtils;

import io.github.lukehutch.fastclasspathscanner.FastClasspathScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用javassist对添加@ManagedResource的类进行修改
 *
 */
public class ManagedClassModifier {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManagedClassModifier.class);

    /**
     * Javassist compiles this source without this file's imports, so the class is written out in
     * full.
     */
    private static final String REGISTER_TO_OBJECT_MANAGER_SRC = "com.priberix.admiral.client.config.manage.GlobalObjectManagerRefs.register(this);";

    /**
     * Inserted only when debug logging is on while the rewrite runs, so printing depends on the
     * logger state at that moment.
     */
    private static final String DEBUG_SRC = "System.out.println(\"Admiral-classes modifier ########## \" + this + \" has be rewrited successfully by Javassist.\");";

    /**
     * Package prefixes used by the no-argument modify().
     */
    public static final String[] DEFAULT_SCANING_CLASSES_PATH = new String[]{
            "com.priberix",
            "com.wm",
            "org.apache.dubbo",
            "io.passport.admiral"
    };

    /**
     * 是否已经改写过，同一个JVM中只允许改写一次
     */
    private static final AtomicBoolean hasModified = new AtomicBoolean(false);

    /**
     * 现阶段支持的字段类型
     */
    private static CtClass[] FIELD_SUPPORT_TYPES = {};

    static {
        // A single try covers every lookup, so a missing wrapper class stops the list there and
        // also drops every primitive type added after it.
        List<CtClass> supportTypes = new ArrayList<CtClass>();
        try {
            // 基本数据类型包装类
            supportTypes.add(ClassPool.getDefault().get("java.lang.Boolean"));
            supportTypes.add(ClassPool.getDefault().get("java.lang.Byte"));
            supportTypes.add(ClassPool.getDefault().get("java.lang.Integer"));
            supportTypes.add(ClassPool.getDefault().get("java.lang.Short"));
            supportTypes.add(ClassPool.getDefault().get("java.lang.Long"));
            supportTypes.add(ClassPool.getDefault().get("java.lang.Float"));
            supportTypes.add(ClassPool.getDefault().get("java.lang.Double"));
            supportTypes.add(ClassPool.getDefault().get("java.math.BigDecimal"));
            supportTypes.add(ClassPool.getDefault().get("java.lang.Character"));
            supportTypes.add(ClassPool.getDefault().get("java.lang.String"));

            // 基本数据类型
            supportTypes.add(CtClass.booleanType);
            supportTypes.add(CtClass.byteType);
            supportTypes.add(CtClass.charType);
            supportTypes.add(CtClass.intType);
            supportTypes.add(CtClass.longType);
            supportTypes.add(CtClass.shortType);
            supportTypes.add(CtClass.doubleType);
            supportTypes.add(CtClass.floatType);
        } catch (NotFoundException e) {
            LOGGER.error("Initialize ten support field type has an error.", e);
        }
        // toArray on the empty initial array returns a new array sized to the list.
        FIELD_SUPPORT_TYPES = supportTypes.toArray(FIELD_SUPPORT_TYPES);
    }

    /**
     * Returns only class names, not Class objects, for any class under the given prefixes that
     * carries ManagedResource.
     */
    private static List<String> scan(String... scanPackagePaths) {
        return new FastClasspathScanner(scanPackagePaths).scan().
                getNamesOfClassesWithAnnotationsAnyOf(ManagedResource.class);
    }

    public static void modify() throws Exception {
        // Scans only the default prefixes and adds no explicit class names.
        modify(DEFAULT_SCANING_CLASSES_PATH, null);
    }

    /**
     * 修改所有标注了ManagedResource的类。
     *
     * @throws Exception
     */
    public static synchronized void modify(String[] scanPackagePaths, String[] scanClasses) throws Exception {
        // Because the method is synchronized, this check and the set below are atomic together, so
        // a second caller logs and returns.
        if (hasModified.get()) {
            LOGGER.warn("Rewriting classes binary just has been allowed that only once time in a same JVM. skip more rewriting.");
            return;
        }

        // The flag is set before any work, so a run that later throws or finds nothing still
        // blocks every later call.
        hasModified.set(true);

        ClassPool pool = ClassPool.getDefault();
        // Lets the pool find classes visible to this class's loader, which the default system path
        // may not cover.
        pool.insertClassPath(new ClassClassPath(ManagedClassModifier.class));

        // 将需要注册的类放入集合
        Set<String> allNeedRegisterClassesName = new HashSet<String>();
        // The HashSet removes duplicates, so a class that is both scanned and listed is rewritten
        // only once.
        if (scanPackagePaths != null && scanPackagePaths.length > 0) {
            List<String> classNames = scan(scanPackagePaths);
            if (classNames != null && classNames.size() > 0) {
                allNeedRegisterClassesName.addAll(classNames);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("The scan result with packages {}, class names are : {}", Arrays.toString(scanPackagePaths), classNames);
                }
            }
        }
        if (scanClasses != null && scanClasses.length > 0) {
            allNeedRegisterClassesName.addAll(Arrays.asList(scanClasses));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("The class names specified directly are : {}", Arrays.toString(scanClasses));
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("##### All classes which were needed to be registered : {}", allNeedRegisterClassesName);
        }
        if (allNeedRegisterClassesName.isEmpty()) {
            LOGGER.warn("There is no class need to be modified");
            return;
        }

        // 同一个class内的不能重复key
        Set<String> existKeysInThisClass = new HashSet<String>();
        for (String className : allNeedRegisterClassesName) {
            // Null or blank entries from the explicit list are skipped.
            if (className == null || className.trim().length() <= 0) {
                continue;
            }

            // pool.get throws NotFoundException for an unknown name, which ends the whole pass.
            CtClass businessObjectCc = pool.get(className);
            // Explicitly listed names may lack the annotation, and a frozen class has already been
            // turned into a class or bytecode and cannot be edited again, so both are skipped.
            if (!businessObjectCc.hasAnnotation(ManagedResource.class) || businessObjectCc.isFrozen()) {
                LOGGER.info("Though the class {} is exist in your scanning list, " +
                        "but it indeed have no '{}' annonation, so please ignore this situation.", className, ManagedResource.class.getName());
                continue;
            }

            // 在所有构造函数末尾插入注册到ObjectManager中的代码
            CtConstructor[] cons = businessObjectCc.getConstructors();
            // insertAfter appends to the end of each listed constructor, so the object registers
            // itself only after the constructor body has finished normally.
            if (cons != null && cons.length > 0) {
                for (CtConstructor ctConstructor : cons) {
                    ctConstructor.insertAfter(REGISTER_TO_OBJECT_MANAGER_SRC);
                    if (LOGGER.isDebugEnabled()) {
                        // Inserted after the register call, so the debug line prints once
                        // registration has returned.
                        ctConstructor.insertAfter(DEBUG_SRC);
                    }
                } // end for
            } else {
                LOGGER.warn("Can not list any constructor for class: {}, so we can not insert " +
                        "registry code into the class's constructor.\n" +
                        "please check whether the constructor of your class is PRIVATE.", className);
            }

            CtField[] declaredFields = businessObjectCc.getDeclaredFields();
            for (CtField ctField : declaredFields) {
                if (!ctField.hasAnnotation(ManagedField.class)) {
                    continue;
                }

                ManagedField managedField = (ManagedField) ctField.getAnnotation(ManagedField.class);
                // One unsupported field type throws and ends the pass for this class and all
                // classes after it.
                if (!isSupport(ctField)) {
                    throw new UnsupportedOperationException(String.format("Field %s's type %s not support",
                            ctField.getName(), ctField.getType().getName()));
                }

                // Field and method keys share one set, so a field keyed "a" and a method keyed "a"
                // in the same class throw IllegalStateException.
                if (existKeysInThisClass.contains(managedField.key())) {
                    throw new IllegalStateException(String.format("The key %s has exist in this class, a " +
                            "configuration key must be in a class annotation only once", managedField.key()));
                } else {
                    existKeysInThisClass.add(managedField.key());
                }
                // Existing modifiers are kept and only FINAL is cleared; for example, private
                // final int becomes private volatile int.
                if (managedField.isVolatile()) {
                    // 保留原有修饰符，只去掉不能与volatile共存的final
                    ctField.setModifiers((ctField.getModifiers() & ~Modifier.FINAL) | Modifier.VOLATILE);
                }
            }

            CtMethod[] declaredMethods = businessObjectCc.getDeclaredMethods();
            for (CtMethod ctMethod : declaredMethods) {
                if (!ctMethod.hasAnnotation(ManagedMethod.class)) {
                    continue;
                }

                ManagedMethod managedMethod = (ManagedMethod) ctMethod.getAnnotation(ManagedMethod.class);
                //校验是否合法：参数长度、检查 参数类型 是否是 String
                validate(ctMethod);
                if (existKeysInThisClass.contains(managedMethod.key())) {
                    throw new IllegalStateException(String.format("The key %s has exist in this class, a " +
                            "configuration key must be in a class annotation only once", managedMethod.key()));
                } else {
                    existKeysInThisClass.add(managedMethod.key());
                }

            } // end for

            // 使用本类的类加载器作为上下文类加载器来加载修改后的类
            ClassLoader tccl = Thread.currentThread().getContextClassLoader();
            // Older Javassist toClass() defines the class in the thread context class loader, so
            // this loader is swapped in for the call.
            try {
                Thread.currentThread().setContextClassLoader(ManagedClassModifier.class.getClassLoader());
                businessObjectCc.toClass();
                // Clearing here gives the next class an empty key set, so keys are unique per
                // class, not across classes.
                existKeysInThisClass.clear();
            } finally {
                // Restores the caller's loader even if toClass throws.
                Thread.currentThread().setContextClassLoader(tccl);
            }
        } // end for
    } // end method modify(...)

    private static boolean isSupport(CtField ctField) throws NotFoundException {
        // For example, an int or String field passes, while a java.util.List field is rejected.
        return ClientUtils.contains(FIELD_SUPPORT_TYPES, ctField.getType());
    } // end method isSupport(...)

    /**
     * 检查函数是否合法：参数长度、检查 参数类型 是否是 String
     * @Param: [ctMethod]
     * @Return: void
     */
    private static void validate(CtMethod ctMethod) throws Exception {
        // A setter with zero or two parameters is rejected.
        if (ctMethod.getParameterTypes().length != 1) {
            throw new UnsupportedOperationException(String.format("Method %s's parameter count is %d, must be equals 1", ctMethod.getName(), ctMethod.getParameterTypes().length));
        }

        // The type is compared with String from the default pool; for example, set(String) passes,
        // while set(Object) or set(int) throws.
        if (!ctMethod.getParameterTypes()[0].equals(ClassPool.getDefault().get("java.lang.String"))) {
            throw new UnsupportedOperationException(String.format("Method %s's parameter type must be java.lang.String, but it is %s",
                    ctMethod.getName(), ctMethod.getParameterTypes()[0].getName()));
        }
    } // end method validate(...)

} // end class ManagedClassModifier
