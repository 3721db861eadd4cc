/*
 * Runs ManagedClassModifier.modify on one class name at a time and checks either the rewritten
 * field's modifiers or the exception a malformed class must raise.
 */
package com.priberix.admiral.client.config.manage;

import static org.junit.Assert.assertTrue;

import com.priberix.admiral.client.config.anonation.ManagedField;
import com.priberix.admiral.client.config.anonation.ManagedResource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Bad declarations in a @ManagedResource class are refused when classes are rewritten.
 */
public class ManagedClassModifierTest {

    /**
     * The private static AtomicBoolean is cleared through reflection before each modify call, so
     * every test starts from an unset flag whatever ran before it.
     */
    private static void modify(String className) throws Exception {
        // 每个JVM只允许改写一次：测试中重置标志
        Field hasModified = ManagedClassModifier.class.getDeclaredField("hasModified");
        hasModified.setAccessible(true);
        ((AtomicBoolean) hasModified.get(null)).set(false);
        ManagedClassModifier.modify(null, new String[] {className});
    }

    // 只以类名引用：改写前不能被加载
    @ManagedResource
    public static class PrivateStaticField {
        @ManagedField(key = "static.value")
        private static String value;
    }

    @Test
    public void volatileFieldKeepsItsOtherModifiers() throws Exception {
        // Class.forName needs the binary name with '$' for a nested class; the class is first
        // loaded below, after modify has run.
        String className = ManagedClassModifierTest.class.getName() + "$PrivateStaticField";
        modify(className);
        int modifiers = Class.forName(className).getDeclaredField("value").getModifiers();
        // Passing needs volatile to be added while private and static survive the rewrite.
        assertTrue(Modifier.isVolatile(modifiers) && Modifier.isPrivate(modifiers) && Modifier.isStatic(modifiers));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unsupportedFieldTypeIsRefused() throws Exception {
        // The badbeans classes are also given by name only; each of these tests expects one
        // exception type from modify.
        modify("badbeans.BadBeans$UnsupportedFieldType");
    }

    @Test(expected = IllegalStateException.class)
    public void duplicateKeyIsRefused() throws Exception {
        modify("badbeans.BadBeans$DuplicateKey");
    }

    @Test(expected = UnsupportedOperationException.class)
    public void methodNotTakingOneStringIsRefused() throws Exception {
        modify("badbeans.BadBeans$MethodNotTakingOneString");
    }
}
