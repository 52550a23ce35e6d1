/*
 * Stand-in for the Java VM's part of AnnotationHelper, called from annotation_natives.c: it reads the
 * runtime-visible annotations from the class files, each from its own class's loader, with ASM. An
 * entry is the index of a parsed annotation in this class's table and stays good for the JVM's life.
 */
package vmstub;

import com.ibm.oti.reflect.AnnotationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public final class AnnotationNatives {

    private static final List<AnnotationNode> entries = new ArrayList<>();
    private static final Map<AnnotationNode, Integer> indexes = new IdentityHashMap<>();

    private static final ClassValue<ClassNode> classFiles = new ClassValue<ClassNode>() {
        @Override
        protected ClassNode computeValue(Class<?> type) {
            // Reads the class file again as a resource through the class's own loader, so a class
            // defined from bytes that have no matching resource, such as a proxy or hidden class,
            // fails here, unlike the VM, which reads annotations from the data it keeps for every
            // loaded class.
            try (InputStream in = type.getResourceAsStream('/' + type.getName().replace('.', '/') + ".class")) {
                ClassNode file = new ClassNode();
                new ClassReader(in).accept(file, ClassReader.SKIP_CODE);
                return file;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    static long[] getAnnotationEntries(Class<?> containingClass, int type, Object object) {
        List<AnnotationNode> annotations = annotations(classFiles.get(containingClass), type, object);
        if (annotations == null || annotations.isEmpty()) {
            return null;
        }
        return annotations.stream().mapToLong(AnnotationNatives::entry).toArray();
    }

    static String getAnnotationClassNameForEntry(long entry) {
        return Type.getType(annotation(entry).desc).getClassName();
    }

    static Object getReturnValueForEntry(Class<?> containingClass, Class<?> annotationClass, Class<?> expectedReturnClass,
            long entry, String methodName) throws ClassNotFoundException {
        List<Object> values = annotation(entry).values;
        for (int i = 0; values != null && i < values.size(); i += 2) {
            if (values.get(i).equals(methodName)) {
                return convert(values.get(i + 1), expectedReturnClass, containingClass);
            }
        }
        return defaultValue(annotationClass, expectedReturnClass, methodName);
    }

    static Object getDefaultReturnValueFromMethod(Class<?> annotationClass, Class<?> expectedReturnClass,
            Object methodReference) throws ClassNotFoundException {
        return defaultValue(annotationClass, expectedReturnClass, ((Method) methodReference).getName());
    }

    private static List<AnnotationNode> annotations(ClassNode file, int type, Object object) {
        switch (type & ((1 << AnnotationHelper.ANNOTATION_PARM_SHIFT) - 1)) {
        case AnnotationHelper.ANNOTATION_TYPE_CLASS:
            return file.visibleAnnotations;
        case AnnotationHelper.ANNOTATION_TYPE_FIELD:
            Field field = (Field) object;
            for (FieldNode f : file.fields) {
                if (f.name.equals(field.getName()) && f.desc.equals(Type.getDescriptor(field.getType()))) {
                    return f.visibleAnnotations;
                }
            }
            return null;
        case AnnotationHelper.ANNOTATION_TYPE_METHOD:
            return method(file, object).visibleAnnotations;
        case AnnotationHelper.ANNOTATION_TYPE_PARAMETER:
            List<AnnotationNode>[] parameters = method(file, object).visibleParameterAnnotations;
            int index = type >>> AnnotationHelper.ANNOTATION_PARM_SHIFT;
            return parameters == null || index >= parameters.length ? null : parameters[index];
        default:
            return null;
        }
    }

    /** The method's or constructor's entry in its class file. */
    private static MethodNode method(ClassNode file, Object object) {
        String name = object instanceof Method ? ((Method) object).getName() : "<init>";
        String desc = object instanceof Method ? Type.getMethodDescriptor((Method) object)
                : Type.getConstructorDescriptor((Constructor<?>) object);
        for (MethodNode m : file.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    /** The default of member name in annotationClass's class file, or null where it has none. */
    private static Object defaultValue(Class<?> annotationClass, Class<?> expected, String name) throws ClassNotFoundException {
        for (MethodNode m : classFiles.get(annotationClass).methods) {
            if (m.name.equals(name) && m.desc.startsWith("()") && m.annotationDefault != null) {
                return convert(m.annotationDefault, expected, annotationClass);
            }
        }
        return null;
    }

    /** Turns a value as ASM reads it into one of the expected type; classes load through context's loader. */
    private static Object convert(Object value, Class<?> expected, Class<?> context) throws ClassNotFoundException {
        if (value instanceof List) {
            List<?> values = (List<?>) value;
            Object array = Array.newInstance(expected.getComponentType(), values.size());
            for (int i = 0; i < values.size(); i++) {
                Array.set(array, i, convert(values.get(i), expected.getComponentType(), context));
            }
            return array;
        } else if (value instanceof Type) {
            try {
                // A method type's return type loads any type, primitives, void and arrays too.
                return MethodType.fromMethodDescriptorString("()" + ((Type) value).getDescriptor(), context.getClassLoader()).returnType();
            } catch (TypeNotPresentException e) {
                throw new ClassNotFoundException(((Type) value).getClassName(), e);
            }
        } else if (value instanceof String[]) {
            return enumConstant(expected, ((String[]) value)[1]);
        } else if (value instanceof AnnotationNode) {
            return AnnotationHelper.getAnnotation(context, entry((AnnotationNode) value));
        }
        return value;
    }

    /** AnnotationHelper's own getEnumFromValue, through which the VM finds an enum constant. */
    private static final Method getEnumFromValue;

    static {
        try {
            getEnumFromValue = AnnotationHelper.class.getDeclaredMethod("getEnumFromValue", Class.class, String.class);
            getEnumFromValue.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Object enumConstant(Class<?> type, String name) {
        try {
            return getEnumFromValue.invoke(null, type, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized long entry(AnnotationNode annotation) {
        return indexes.computeIfAbsent(annotation, a -> {
            entries.add(a);
            return entries.size() - 1;
        });
    }

    private static synchronized AnnotationNode annotation(long entry) {
        return entries.get((int) entry);
    }
}
