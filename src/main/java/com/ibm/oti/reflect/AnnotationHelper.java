package com.ibm.oti.reflect;

import com.ibm.oti.util.Msg;
import com.ibm.oti.vm.VM;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.AnnotationFormatError;
import java.lang.annotation.IncompleteAnnotationException;
import java.lang.ref.SoftReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A wrapper class for annotations
 * 
 */
public class AnnotationHelper {

    public static final int ANNOTATION_TYPE_CLASS = 0;
    public static final int ANNOTATION_TYPE_FIELD = 1;
    public static final int ANNOTATION_TYPE_METHOD = 2;
    public static final int ANNOTATION_TYPE_PARAMETER = 3;
    public static final int ANNOTATION_TYPE_ANNOTATION = 4;
    public static final int ANNOTATION_PARM_SHIFT = 24;
    /**
     * Names an annotation member may not have; getAnnotation checks each member against them.
     */
    private static final String[] illegalMethodNames = {"equals", "hashCode", "toString"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /*
     * Returns an array of one long value per annotation
     */
    private native static long[] getAnnotationEntries(Class containingClass, int type, Object object);

    /*
     * Returns the class name for an annotation entry
     */
    private native static String getAnnotationClassNameForEntry(long entry);

    /*
     * Returns the method return value from an annotation entry
     */
    private native static Object getReturnValueForEntry(Class containingClass, Class annotationReturnClass, Class expectedReturnClass, long entry, String methodName) throws ClassNotFoundException;

    /*
     * Returns the method return value from an annotation default declaration
     */
    native static Object getDefaultReturnValueFromMethod(Class annotationClass, Class expectedReturnClass, Object methodReference);

    /**
     * Instantiate an instance of the annotation.
     * @param containingClass - The class containing the annotation entry.
     * @param annotationEntry - the address of the annotation entry
     */
    public static Annotation getAnnotation(Class containingClass, long annotationEntry) {
        Annotation result = null;
        // The entry is an opaque native value, kept in the handler for later element lookups.
        String className = getAnnotationClassNameForEntry(annotationEntry);
        
        /* If class not found exception, then don't add the annotation
         * If various annotation spec criteria not met, throw annotation format error
         */
        try {
            // The class is loaded and initialized through the declaring class's loader. A class
            // that cannot be found drops the annotation. Rule violations below throw
            // AnnotationFormatError, which is not caught here.
            Class annotationClass = Class.forName(className, true, containingClass.getClassLoader());
            
            /* as per annotation spec, must only contain java.lang.annotation.Annotation */
            Class[] superInterfaces = annotationClass.getInterfaces();
            // There must be exactly one superinterface, and it must be Annotation. An interface
            // that also extends Serializable is rejected.
            if (1 != superInterfaces.length || !Annotation.class.equals(superInterfaces[0])) {
                throw new AnnotationFormatError(Msg.getString("K0579", className)); //$NON-NLS-1$
            }

            for (Method m: annotationClass.getDeclaredMethods()) {
                String methodName = m.getName();
                /* as per annotation spec, no method can have parameter types */
                if (m.getParameterTypes().length > 0) {
                    throw new AnnotationFormatError(Msg.getString("K0580", className, methodName)); //$NON-NLS-1$
                }
                /* as per annotation spec, no method can throw exceptions */
                if (m.getExceptionTypes().length > 0) {
                    throw new AnnotationFormatError(Msg.getString("K0581", className, methodName)); //$NON-NLS-1$
                }

                Class<?> returnType = m.getReturnType();
                // Arrays are checked by component type, one level only. String[] passes, but
                // int[][] fails because int[] is neither primitive nor one of the allowed kinds.
                if (!isValidAnnotationMethodType(returnType.isArray() ? returnType.getComponentType() : returnType)) {
                    throw new AnnotationFormatError(Msg.getString("K0582", className + '.' + methodName, returnType.getName())); //$NON-NLS-1$
                }

                /* annotation methods must not override equals, hashCode or toString */
                for (String illegalName: illegalMethodNames) {
                    if (methodName.equals(illegalName)) {
                        // These names would be answered by the handler's own dispatch in invoke
                        // and never reach the entry.
                        throw new AnnotationFormatError(Msg.getString("K0583", className + '.' + methodName, illegalName)); //$NON-NLS-1$
                    }
                }

                /* annotation methods can't be static and must have a visibility modifier */
                int methodModifiers = m.getModifiers();
                // Static members fail, and so do members with none of the three visibility bits.
                // Members of an interface normally report PUBLIC.
                if (0 != (methodModifiers & Modifier.STATIC) || 0 == (methodModifiers & (Modifier.PRIVATE | Modifier.PUBLIC | Modifier.PROTECTED))) {
                    throw new AnnotationFormatError(Msg.getString("K0584", className, methodName)); //$NON-NLS-1$
                }
            }

            /* if we met the above criteria, create a dynamic invocation handler using the proxy class */
            result = (Annotation)Proxy.newProxyInstance(annotationClass.getClassLoader(), new Class[] { annotationClass },
                new AnnotationInvocationHandler(containingClass, annotationClass, annotationEntry));
        } catch (ClassNotFoundException e) {
            // An annotation whose class cannot be loaded yields null, and getDeclaredAnnotations
            // leaves it out.
            result = null;
        }       

        return result;
    }
    
    /** isValidAnnotationMethodType
     * Checks if returnType is a valid annotation method type.
     * 
     * The checks included in this method are related to the class of the returnType, they return true if the
     * returnType is primitive, equal to the String class, the Class class, is an enum or is an annotation.
     * This method does NOT check if the returnType is an array type, it is recommended that if the method
     * return type is an array type, the caller calls the method with the component type of the array.
     * 
     * @param returnType the return type of the given annotation method.
     * @return true if returnType is a valid return type for an annotation method and false otherwise
     */
    private static boolean isValidAnnotationMethodType(Class<?> returnType){
        // Null, which getComponentType returns for a non-array, is rejected rather than
        // dereferenced.
        return null != returnType && (
                returnType.isPrimitive() ||
                returnType.equals(String.class) ||
                returnType.equals(Class.class) ||
                returnType.isEnum() || 
                returnType.isAnnotation());
    }

    /**
     * Return legal annotation objects declared on the given member
     */
    public static Annotation[] getDeclaredAnnotations(Class containingClass, int type, AccessibleObject object) {
        // A null result means no annotations. Callers always get an array, never null.
        long[] entries = getAnnotationEntries(containingClass, type, object);
        
        if (entries == null) {
            return new Annotation[0];
        }
        
        Annotation[] annArray = new Annotation[entries.length];
        int j = 0;
        for (int i = 0; i < entries.length; i++) {
            Annotation annotation = getAnnotation(containingClass, entries[i]);
            if (annotation != null) {
                annArray[j++] = annotation;
            }
        }

        // Dropped entries are removed by trimming, and order is kept. Three entries with one
        // missing class give a 2-element array.
        if (j < entries.length) {
            Annotation[] tmp = new Annotation[j];
            System.arraycopy(annArray, 0, tmp, 0, j);
            annArray = tmp;
        }
        
        return annArray;
    }
       
    /**
     * Linear scan by name(), returning null when no constant matches.
     */
    private static Enum getEnumFromValue(Class clazz, String enumValue) {
        Enum[] values = VM.getVMLangAccess().getEnumConstantsShared(clazz);
        for(int i = 0; i < values.length; i++) {
            if(values[i].name().equals(enumValue)) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * Proxy handler that reads element values lazily from the native entry. When serialized,
     * entry, clazz and annType are written and the value cache is not.
     */
    static class AnnotationInvocationHandler implements InvocationHandler, Serializable {
        /**
         * Changing this breaks reading handlers that were serialized earlier.
         */
        private static final long serialVersionUID = 3206093459760838691L;
        
        private long entry;
        private Class clazz;
        private Class annType;
        /**
         * Null until the first element call, and null again after deserialization. invoke
         * recreates it.
         */
        private transient Hashtable valueCache = null;

        AnnotationInvocationHandler(Class declaringClass, Class annType, long entryValue) {
            entry = entryValue;
            clazz = declaringClass;
            this.annType = annType;
        }
        
        /**
         * Calls are dispatched by method name alone. getAnnotation rejects members named equals,
         * hashCode or toString, so these names cannot clash with element names. annotationType is
         * answered without touching the entry.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {   
            if (method.getName().equals("toString")) { //$NON-NLS-1$
                return objectToString();
            }

            if (method.getName().equals("annotationType")) { //$NON-NLS-1$
                return annType;
            }
                       
            if (method.getName().equals("equals")) { //$NON-NLS-1$
                return compare(args) ? Boolean.TRUE : Boolean.FALSE;
            }
            
            if (method.getName().equals("hashCode")) { //$NON-NLS-1$
                return new Integer(getHashValue());
            }
        
            Object obj = null;
            // The lock only guards reading and lazily creating the table. The put below relies on
            // Hashtable's own locking.
            synchronized (this) {
                if (valueCache != null) {
                    // This key must match the one used for the put below. A cleared soft reference
                    // falls through to a fresh lookup.
                    SoftReference sr = (SoftReference)valueCache.get(method.getReturnType().toString() + " " + method.getName()); //$NON-NLS-1$
                    if (sr != null && (obj = sr.get()) != null) {
                        return obj;
                    }
                } else {
                    valueCache = new Hashtable();
                }
            }
            
            try {
                obj = getReturnValueForEntry(clazz, annType, method.getReturnType(), entry, method.getName());
            } catch (ClassNotFoundException e) {
                // A missing class is raised as TypeNotPresentException. It is unchecked, so it
                // passes through the proxy unwrapped.
                throw new TypeNotPresentException(e.getMessage(), e);
            }
            
            /* if the object is null at this point,
             * the annotation has no value for the called element
             */
            if (obj == null) {
                // A null from the entry means the element has neither a value nor a default here.
                throw new IncompleteAnnotationException(annType, method.getName());
            }
            
            /* if the object returned is cloneable, cache is not used */
            if (!(obj instanceof Cloneable)) {
                // Arrays are Cloneable, so array values are never cached and each call asks the
                // entry again. The key is the return type text plus the name, e.g. "int value" or
                // "class java.lang.String name".
                valueCache.put(method.getReturnType().toString() + " " + method.getName(), new SoftReference(obj)); //$NON-NLS-1$
            }
            
            return obj;
        }
        
        private String objectToString() throws Throwable {
            Method[] methods = annType.getDeclaredMethods();
            
            // 48 characters per member is only a sizing hint; the builder grows as needed.
            StringBuilder output = new StringBuilder(methods.length * 48);
            // Output looks like "@pkg.Ann(a=1, b=[x,y])", with ", " between members and "," inside
            // arrays.
            output.append('@').append(annType.getCanonicalName()).append('('); 

            for (int i = 0; i < methods.length; i++) {
                output.append(methods[i].getName()).append('=');

                Object result = null;
                try {
                    // A missing class is ignored here, and the member prints as "null".
                    result = getReturnValueForEntry(clazz, annType, methods[i].getReturnType(), entry, methods[i].getName());
                } catch (ClassNotFoundException e) {}

                if (result != null && result.getClass().isArray()) {
                    output.append(getArrayValue(result));
                } else {
                    output.append(result);
                }
                
                if (i != methods.length - 1) {
                    output.append(", ");  //$NON-NLS-1$
                }
            }
            output.append(')');

            return output.toString();
        }

        private boolean compare(Object[] args) throws Throwable {
            if (args.length != 1) {
                return false;
            }
            
            // A null argument also fails this test.
            if (!(args[0] instanceof Annotation)) {
                return false;
            }
            
            if (!annType.equals(((Annotation)args[0]).annotationType())) {
                return false;
            }
                        
            /* compare each element value of this annotation
             * with the reflected value of the other annotation
             */
            Method[] methods = annType.getDeclaredMethods();
            
            for (int i = 0; i < methods.length; i++) {
                Object result1 = getReturnValueForEntry(clazz, annType, methods[i].getReturnType(), entry, methods[i].getName());
                methods[i].setAccessible(true);
                // The other side is read through its own accessor, so it may be any
                // implementation, not only a proxy of this handler. setAccessible lets a
                // non-public annotation type still be invoked.
                Object result2 = methods[i].invoke(args[0]);

                if (result1 != null && result2 != null) {
                	// Arrays are equal only if both hold the same element type and equal elements.
                	// Mixed types reach the final else and compare unequal. Object[] elements use
                	// their own equals, so nested annotations compare by value.
                	if (result1.getClass().isArray() && result2.getClass().isArray()) {
                    	if (result1 instanceof boolean[] && result2 instanceof boolean[]) {
                    		if (!Arrays.equals((boolean[])result1, (boolean[])result2)) {
                    			return false;
                    		}
                    	} else if (result1 instanceof char[] && result2 instanceof char[]) {
                    		if (!Arrays.equals((char[])result1, (char[])result2)) {
                    			return false;
                    		}
                    	} else if (result1 instanceof byte[] && result2 instanceof byte[]) {
                    		if (!Arrays.equals((byte[])result1, (byte[])result2)) {
                    			return false;
                    		}
                    	} else if (result1 instanceof short[] && result2 instanceof short[]) {
                    		if (!Arrays.equals((short[])result1, (short[])result2)) {
                    			return false;
                    		}
                    	} else if (result1 instanceof int[] && result2 instanceof int[]) {
                    		if (!Arrays.equals((int[])result1, (int[])result2)) {
                    			return false;
                    		}
                    	} else if (result1 instanceof float[] && result2 instanceof float[]) {
                    		if (!Arrays.equals((float[])result1, (float[])result2)) {
                    			return false;
                    		}
                    	} else if (result1 instanceof double[] && result2 instanceof double[]) {
                    		if (!Arrays.equals((double[])result1, (double[])result2)) {
                    			return false;
                    		}
                    	} else if (result1 instanceof long[] && result2 instanceof long[]) {
                    		if (!Arrays.equals((long[])result1, (long[])result2)) {
                    			return false;
                    		}
                    	} else if (result1 instanceof Object[] && result2 instanceof Object[]) {
                    		if (!Arrays.equals((Object[])result1, (Object[])result2)) {
                    			return false;
                    		}
                    	} else {
                    		return false;
                    	}
                    } else if (!result1.equals(result2)) {
                       return false;
                    }
                } else if (result1 != result2) {
                    return false;
                }
            }
            
            // An annotation type with no members equals any instance of the same type.
            return true;
        }
                
        private int getHashValue() throws Throwable {
            Method[] methods = annType.getDeclaredMethods();
            
            int hashCode = 0;
            for (int i = 0; i < methods.length; i++) {
                // Each member adds (127 * name hash) XOR value hash. For a member "a" (hash 97)
                // holding int 5: 97 * 127 = 12319, and 12319 ^ 5 = 12314.
                int tempHashCode = methods[i].getName().hashCode() * 127;
                Object result = getReturnValueForEntry(clazz, this.annType, methods[i].getReturnType(), entry, methods[i].getName());

                // A member with no value adds 0, including its name part.
                if (result == null) {
                    tempHashCode = 0;
                } else if (result.getClass().isArray()) {
                	if (result instanceof boolean[]) {
                		tempHashCode ^= Arrays.hashCode((boolean[])result);
                	} else if (result instanceof char[]) {
                		tempHashCode ^= Arrays.hashCode((char[])result);
                	} else if (result instanceof byte[]) {
                		tempHashCode ^= Arrays.hashCode((byte[])result);
                	} else if (result instanceof short[]) {
                		tempHashCode ^= Arrays.hashCode((short[])result);
                	} else if (result instanceof int[]) {
                		tempHashCode ^= Arrays.hashCode((int[])result);
                	} else if (result instanceof float[]) {
                		tempHashCode ^= Arrays.hashCode((float[])result);
                	} else if (result instanceof double[]) {
                		tempHashCode ^= Arrays.hashCode((double[])result);
                	} else if (result instanceof long[]) {
                		tempHashCode ^= Arrays.hashCode((long[])result);
                	} else if (result instanceof Object[]) {
                		tempHashCode ^= Arrays.hashCode((Object[])result);
                	}
                } else {
                	tempHashCode ^= result.hashCode();
                }

                // Members are summed, so the order getDeclaredMethods reports, which is not fixed,
                // cannot change the result. Int overflow just wraps.
                hashCode += tempHashCode;
            }

            return hashCode;
        }
        
        /**
         * Any array that is not a primitive array is taken as Object[]. This is only called with
         * arrays.
         */
        private String getArrayValue(Object obj) {
        	if (obj instanceof boolean[]) {
        		return getBooleanArrayData((boolean[])obj);
        	} else if (obj instanceof char[]) {
                return getCharArrayData((char[])obj);
        	} else if (obj instanceof byte[]) {
        		return getByteArrayData((byte[])obj);
        	} else if (obj instanceof short[]) {
        		return getShortArrayData((short[])obj);
        	} else if (obj instanceof int[]) {
        		return getIntArrayData((int[])obj);
        	} else if (obj instanceof float[]) {
        		return getFloatArrayData((float[])obj);
        	} else if (obj instanceof double[]) {
        		return getDoubleArrayData((double[])obj);
        	} else if (obj instanceof long[]) {
        		return getLongArrayData((long[])obj);
        	} else {
        		return getObjectArrayData((Object[])obj);
        	}
        }

        /**
         * Elements print through String.valueOf, so a null prints "null" and nested annotations
         * use their own toString. An empty array gives "[]".
         */
        private String getObjectArrayData(Object[] objects) {
            StringBuilder output = new StringBuilder(objects.length * 20);
            output.append('[');  //$NON-NLS-1$

            for (int i = 0; i < objects.length; i++) {
                output.append(objects[i]);
                if (i < objects.length-1) {
                    output.append(',');  //$NON-NLS-1$
                }
            }

            output.append(']'); //$NON-NLS-1$
            return output.toString();
        }

        private String getBooleanArrayData(boolean[] objects) {
        	// 2 + len * 6 is calculated on the assumption of the following:
        	// [true,false,false,...]
        	// the array braces are 2 characters plus longest boolean length 5 plus the space taken up by the comma separator 1
            StringBuilder output = new StringBuilder(2 + objects.length * 6);
            output.append('[');  //$NON-NLS-1$

            for (int i = 0; i < objects.length; i++) {
                output.append(objects[i]);
                if (i < objects.length-1) {
                    output.append(',');  //$NON-NLS-1$
                }
            }

            output.append(']'); //$NON-NLS-1$
            return output.toString();
        }

        private String getCharArrayData(char[] objects) {
        	// 2 + len * 4 is an estimate for the following form:
        	// [a,b,c,...]
        	// 2 characters for the square brackets plus room for each char and its comma separator
            StringBuilder output = new StringBuilder(2 + objects.length * 4);
            output.append('[');  //$NON-NLS-1$

            for (int i = 0; i < objects.length; i++) {
                output.append(objects[i]);
                if (i < objects.length-1) {
                    output.append(',');  //$NON-NLS-1$
                }
            }

            output.append(']'); //$NON-NLS-1$
            return output.toString();
        }

        private String getByteArrayData(byte[] objects) {
        	// 2 + len * 4 is an estimate for the following form:
        	// [127,-1,0,...]
        	// 2 characters for the square brackets plus room for each byte value and its comma separator
            StringBuilder output = new StringBuilder(2 + objects.length * 4);
            output.append('[');  //$NON-NLS-1$

            for (int i = 0; i < objects.length; i++) {
                output.append(objects[i]);
                if (i < objects.length-1) {
                    output.append(',');  //$NON-NLS-1$
                }
            }

            output.append(']'); //$NON-NLS-1$
            return output.toString();
        }

        private String getShortArrayData(short[] objects) {
        	// len * 6 is an estimate for the following form:
        	// [{S_MIN},{S_MAX},{S_MAX},...]
        	// {S_MIN} is the longest possible short to be printed : 6 characters
            StringBuilder output = new StringBuilder(objects.length * 6);
            output.append('[');  //$NON-NLS-1$

            for (int i = 0; i < objects.length; i++) {
                output.append(objects[i]);
                if (i < objects.length-1) {
                    output.append(',');  //$NON-NLS-1$
                }
            }

            output.append(']'); //$NON-NLS-1$
            return output.toString();
        }

        private String getIntArrayData(int[] objects) {
        	// len * 12 is an estimate for the following form:
        	// [{I_MIN},{I_MAX},{I_MAX},...]
        	// {I_MIN} is the longest possible int to be printed : 11 characters
            StringBuilder output = new StringBuilder(objects.length * 12);
            output.append('[');  //$NON-NLS-1$

            for (int i = 0; i < objects.length; i++) {
                output.append(objects[i]);
                if (i < objects.length-1) {
                    output.append(',');  //$NON-NLS-1$
                }
            }

            output.append(']'); //$NON-NLS-1$
            return output.toString();
        }

        private String getFloatArrayData(float[] objects) {
        	// len * 15 is an estimate for the following form:
        	// [{F_1},{F_2},{F_3},...]
        	// room for each printed float and its comma separator
            StringBuilder output = new StringBuilder(objects.length * 15);
            output.append('[');  //$NON-NLS-1$

            for (int i = 0; i < objects.length; i++) {
                output.append(objects[i]);
                if (i < objects.length-1) {
                    output.append(',');  //$NON-NLS-1$
                }
            }

            output.append(']'); //$NON-NLS-1$
            return output.toString();
        }

        private String getDoubleArrayData(double[] objects) {
        	// len * 20 is an estimate for the following form:
        	// [{D_1},{D_2},{D_3},...]
        	// room for each printed double and its comma separator
            StringBuilder output = new StringBuilder(objects.length * 20);
            output.append('[');  //$NON-NLS-1$

            for (int i = 0; i < objects.length; i++) {
                output.append(objects[i]);
                if (i < objects.length-1) {
                    output.append(',');  //$NON-NLS-1$
                }
            }

            output.append(']'); //$NON-NLS-1$
            return output.toString();
        }

        private String getLongArrayData(long[] objects) {
        	// len * 20 is an estimate for the following form:
        	// [{L_MIN},{L_MAX},{L_MAX},...]
        	// {L_MIN} is the longest possible long to be printed : 20 characters
            StringBuilder output = new StringBuilder(objects.length * 20);
            output.append('[');  //$NON-NLS-1$

            for (int i = 0; i < objects.length; i++) {
                output.append(objects[i]);
                if (i < objects.length-1) {
                    output.append(',');  //$NON-NLS-1$
                }
            }

            output.append(']'); //$NON-NLS-1$
            return output.toString();
        }

        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        	stream.defaultReadObject();
        	// After the default read, annType must still be an annotation type, or the stream is
        	// rejected.
        	if (!annType.isAnnotation()) {
        		throw new InvalidObjectException(Msg.getString("K0578", annType.getName())); //$NON-NLS-1$
        	}
        }
    }
}
