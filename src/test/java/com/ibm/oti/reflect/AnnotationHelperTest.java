package com.ibm.oti.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.AccessibleObject;
import java.util.StringJoiner;

import org.junit.Test;

/**
 * The jobs of AnnotationHelper, run as the class library runs them, with the VM stand-in loaded.
 */
public class AnnotationHelperTest {

    enum Color { RED, GREEN }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Leaf {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Pair {
        int a();
        String[] b();
        Leaf n();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Kinds {
        int i();
        String s();
        Class<?> c();
        Color e();
        Leaf n();
        int[] ia();
        String[] sa();
        Class<?>[] ca();
        Color[] ea();
        Leaf[] na();
        long d() default 7L;
    }

    @Kinds(i = 1, s = "x", c = Integer.class, e = Color.GREEN, n = @Leaf("y"), ia = {1, 2}, sa = {"a", "b"},
            ca = {int.class, String[].class}, ea = Color.RED, na = {@Leaf("z"), @Leaf("w")})
    @Leaf("class")
    static class Sample {
        @Pair(a = 1, b = {"x", "y"}, n = @Leaf("z")) @Leaf("field") int field;
        @Pair(a = 2, b = {"x", "y"}, n = @Leaf("z")) int other;
        int bare;

        @Leaf("constructor") Sample() {
        }

        @Leaf("method") void method(int none, @Leaf("parameter") int p) {
        }
    }

    private static Annotation[] declared(int type, AccessibleObject object) {
        return AnnotationHelper.getDeclaredAnnotations(Sample.class, type, object);
    }

    private static Annotation[] ofClass() {
        return declared(AnnotationHelper.ANNOTATION_TYPE_CLASS, null);
    }

    /** Each annotation by its Leaf value, or else by its type's simple name. */
    private static String describe(Annotation[] annotations) {
        StringJoiner names = new StringJoiner(" ");
        for (Annotation a : annotations) {
            names.add(a instanceof Leaf ? ((Leaf) a).value() : a.annotationType().getSimpleName());
        }
        return names.toString();
    }

    @Test
    public void declaredAnnotationsOfEachKindOfElementInClassFileOrder() throws Exception {
        int parameter = AnnotationHelper.ANNOTATION_TYPE_PARAMETER;
        int method = AnnotationHelper.ANNOTATION_TYPE_METHOD;
        int field = AnnotationHelper.ANNOTATION_TYPE_FIELD;
        AccessibleObject m = Sample.class.getDeclaredMethod("method", int.class, int.class);
        assertEquals("Kinds class", describe(ofClass()));
        assertEquals("Pair field", describe(declared(field, Sample.class.getDeclaredField("field"))));
        assertEquals("method", describe(declared(method, m)));
        assertEquals("constructor", describe(declared(method, Sample.class.getDeclaredConstructor())));
        assertEquals("parameter", describe(declared(parameter | 1 << AnnotationHelper.ANNOTATION_PARM_SHIFT, m)));
        assertEquals(0, declared(parameter, m).length);
        assertEquals(0, declared(field, Sample.class.getDeclaredField("bare")).length);
    }

    @Test
    public void elementValuesOfEachKindAndDefault() {
        Kinds k = (Kinds) ofClass()[0];
        assertEquals(1, k.i());
        assertEquals("x", k.s());
        assertSame(Integer.class, k.c());
        assertSame(Color.GREEN, k.e());
        assertEquals("y", k.n().value());
        assertArrayEquals(new int[] {1, 2}, k.ia());
        assertArrayEquals(new String[] {"a", "b"}, k.sa());
        assertArrayEquals(new Class<?>[] {int.class, String[].class}, k.ca());
        assertArrayEquals(new Color[] {Color.RED}, k.ea());
        assertEquals("z w", describe(k.na()));
        assertEquals(7L, k.d());
    }

    @Test
    public void annotationTypeIsTheAnnotationsType() {
        assertSame(Kinds.class, ofClass()[0].annotationType());
    }
}
