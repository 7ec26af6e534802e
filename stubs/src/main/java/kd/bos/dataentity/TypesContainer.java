/*
 * Stand-in for the host platform: resolves a class by its full name.
 */
package kd.bos.dataentity;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public final class TypesContainer {

    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className, true, TypesContainer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e, new ErrorCode("TypesContainer.getOrRegister", "class not found: " + className));
        }
    }
}
