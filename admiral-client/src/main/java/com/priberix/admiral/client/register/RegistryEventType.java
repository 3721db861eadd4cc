/*
 * Lists registry event kinds, each with a fixed integer code from 1 to 4. getIntValue and fromInt
 * convert in both directions.
 */
package com.priberix.admiral.client.register;

public enum RegistryEventType {

    TopicCreated(1),

    TopicDeleted(2),

    TopicDataChanged(3),

    TopicChildrenChanged(4);

    private final int intValue;

    private RegistryEventType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Maps a code back to its constant, for example 3 gives TopicDataChanged. Any other value,
     * such as 0 or 5, throws a RuntimeException rather than returning null.
     */
    public static RegistryEventType fromInt(int intValue) {
        switch (intValue) {
            case 1:
                return TopicCreated;
            case 2:
                return TopicDeleted;
            case 3:
                return TopicDataChanged;
            case 4:
                return TopicChildrenChanged;
            default:
                throw new RuntimeException("Invalid integer value for conversion to RegistryEventType");
        }
    }
}
