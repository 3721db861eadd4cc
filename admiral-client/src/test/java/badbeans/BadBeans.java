/*
 * Holds three managed-resource declarations for tests of error handling: a field of type List, a
 * field and a method that share the key "same", and a managed method that takes an int instead of
 * one String.
 */
package badbeans;

import com.priberix.admiral.client.config.anonation.ManagedField;
import com.priberix.admiral.client.config.anonation.ManagedMethod;
import com.priberix.admiral.client.config.anonation.ManagedResource;

import java.util.List;

/**
 * Bad declarations, outside the packages a context scans by default.
 */
public class BadBeans {

    @ManagedResource
    public static class UnsupportedFieldType {
        @ManagedField(key = "list")
        private List<String> list;
    }

    @ManagedResource
    public static class DuplicateKey {
        @ManagedField(key = "same")
        private String first;

        @ManagedMethod(key = "same")
        public void second(String value) {
        }
    }

    @ManagedResource
    public static class MethodNotTakingOneString {
        @ManagedMethod(key = "count")
        public void count(int value) {
        }
    }
}
