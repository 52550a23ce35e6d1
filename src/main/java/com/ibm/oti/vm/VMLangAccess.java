/*
 * Only com.ibm.oti.vm can construct it. Enum constants come straight from Class.getEnumConstants,
 * which answers null for a class that is not an enum.
 */
package com.ibm.oti.vm;

/**
 * What the VM shares with java.lang's classes; VM.getVMLangAccess() answers its one instance.
 */
public class VMLangAccess {

    VMLangAccess() {
    }

    /**
     * Answers the constants of the enum class clazz.
     */
    public <E extends Enum<E>> E[] getEnumConstantsShared(Class<E> clazz) {
        return clazz.getEnumConstants();
    }
}
