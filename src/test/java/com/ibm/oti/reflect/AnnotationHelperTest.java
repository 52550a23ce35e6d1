/*
 * Exercises AnnotationHelper end to end. Fixture annotation types and an annotated Sample class
 * cover ordinary use, while ASM writes throwaway classes whose annotations name missing types or
 * types that break the annotation rules. Results are checked against the JVM's own
 * Class.getAnnotation where both exist. Every lookup goes through getDeclaredAnnotations with a
 * kind code, describe flattens results into order-sensitive strings, and error texts are rebuilt
 * through Msg, so the tests follow the catalogue's wording rather than literal text.
 */
package com.ibm.oti.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.oti.util.Msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.AnnotationFormatError;
import java.lang.annotation.IncompleteAnnotationException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.AccessibleObject;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import org.junit.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The jobs of AnnotationHelper, run as the class library runs them, with the VM stand-in loaded.
 */
public class AnnotationHelperTest {

    enum Color { RED, GREEN }

    /**
     * RUNTIME retention puts these in the class file's runtime-visible attributes, where lookups
     * find them. Leaf also serves as a label, because describe prints its value.
     */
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

    /**
     * Covers each element kind once as a single value and once as an array. d is the only member
     * with a default, and Sample never sets it, so its value must come from that default.
     */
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

    /**
     * ea is given one value without braces, which the compiler stores as a one-element array. ca
     * mixes a primitive class and an array class to test class-value loading.
     */
    @Kinds(i = 1, s = "x", c = Integer.class, e = Color.GREEN, n = @Leaf("y"), ia = {1, 2}, sa = {"a", "b"},
            ca = {int.class, String[].class}, ea = Color.RED, na = {@Leaf("z"), @Leaf("w")})
    @Leaf("class")
    static class Sample {
        // field and other differ only in Pair.a, so their annotations must compare unequal. bare
        // has no annotations and must yield an empty array.
        @Pair(a = 1, b = {"x", "y"}, n = @Leaf("z")) @Leaf("field") int field;
        @Pair(a = 2, b = {"x", "y"}, n = @Leaf("z")) int other;
        int bare;

        @Leaf("constructor") Sample() {
        }

        // Only the second parameter is annotated, so index 1 finds Leaf and index 0 finds nothing.
        @Leaf("method") void method(int none, @Leaf("parameter") int p) {
        }
    }

    // Types that break the annotation-type rules, each named by an entry of a class written with ASM.
    interface NotAnnotation extends Serializable {
    }

    interface WithParameter extends Annotation {
        int value(int x);
    }

    interface WithException extends Annotation {
        int value() throws Exception;
    }

    interface WithObject extends Annotation {
        Object value();
    }

    interface WithNestedArray extends Annotation {
        int[][] value();
    }

    /**
     * Redeclaring hashCode as a member clashes with a method that Annotation itself declares; the
     * test expects K0583 for it.
     */
    interface WithHashCode extends Annotation {
        int hashCode();
    }

    interface WithStatic extends Annotation {
        static int value() {
            return 0;
        }
    }

    /**
     * Loads a class written with ASM into a new folder, with a class-level entry for each type
     * descriptor, each holding classValue for member c unless it is null.
     */
    private static Class<?> holder(Type classValue, String... descriptors) throws Exception {
        // Flags 0 makes ASM compute neither stack sizes nor frames. That is enough here, because
        // the class gets no methods at all, not even a constructor.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "Holder", null, "java/lang/Object", null);
        for (String descriptor : descriptors) {
            // visible=true writes the runtime-visible attribute. Types are named only by
            // descriptor, so a type that cannot be loaded can still be written.
            AnnotationVisitor annotation = writer.visitAnnotation(descriptor, true);
            if (classValue != null) {
                // Only member c is ever set, so every other member of a written annotation must
                // come from a default or fail when it is read.
                annotation.visit("c", classValue);
            }
            annotation.visitEnd();
        }
        writer.visitEnd();
        Path folder = Files.createTempDirectory("holder");
        Files.write(folder.resolve("Holder.class"), writer.toByteArray());
        // Each call uses a new folder and loader, so the repeated name Holder never clashes. The
        // parent is the test's own loader, so descriptors of the nested test types resolve while
        // missing/Gone does not.
        return new URLClassLoader(new URL[] {folder.toUri().toURL()}, AnnotationHelperTest.class.getClassLoader()).loadClass("Holder");
    }

    private static Annotation[] ofHolder(Class<?> holder) {
        return AnnotationHelper.getDeclaredAnnotations(holder, AnnotationHelper.ANNOTATION_TYPE_CLASS, null);
    }

    /**
     * Round-trips through in-memory Java serialization; an exception thrown while writing or
     * reading reaches the caller.
     */
    private static Object copy(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Every lookup targets Sample. object is the Field, Method or Constructor that matches the
     * kind, or null for the class kind.
     */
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
            // Leaf annotations show their value, so a test can tell which element they came from;
            // others show their simple name. Order is kept.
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
        // Kinds comes before Leaf("class") because that is their declaration order on Sample.
        assertEquals("Kinds class", describe(ofClass()));
        assertEquals("Pair field", describe(declared(field, Sample.class.getDeclaredField("field"))));
        assertEquals("method", describe(declared(method, m)));
        assertEquals("constructor", describe(declared(method, Sample.class.getDeclaredConstructor())));
        // Index 1 is packed above the shift. Plain parameter means index 0, the unannotated first
        // parameter, which gives an empty array rather than null.
        assertEquals("parameter", describe(declared(parameter | 1 << AnnotationHelper.ANNOTATION_PARM_SHIFT, m)));
        assertEquals(0, declared(parameter, m).length);
        assertEquals(0, declared(field, Sample.class.getDeclaredField("bare")).length);
    }

    @Test
    public void elementValuesOfEachKindAndDefault() {
        // Kinds is declared first on Sample, so it is element 0.
        Kinds k = (Kinds) ofClass()[0];
        assertEquals(1, k.i());
        assertEquals("x", k.s());
        assertSame(Integer.class, k.c());
        assertSame(Color.GREEN, k.e());
        assertEquals("y", k.n().value());
        assertArrayEquals(new int[] {1, 2}, k.ia());
        assertArrayEquals(new String[] {"a", "b"}, k.sa());
        assertArrayEquals(new Class<?>[] {int.class, String[].class}, k.ca());
        // Written as the single value RED, but read back as the array {RED}.
        assertArrayEquals(new Color[] {Color.RED}, k.ea());
        assertEquals("z w", describe(k.na()));
        // Sample never sets d, so 7L can only come from the member's default.
        assertEquals(7L, k.d());
    }

    @Test
    public void annotationTypeIsTheAnnotationsType() {
        assertSame(Kinds.class, ofClass()[0].annotationType());
    }

    @Test
    public void annotationWhoseClassIsMissingIsLeftOut() throws Exception {
        // The middle entry names a type that no loader can find. It must be dropped while the
        // entries on either side keep their order.
        Class<?> holder = holder(null, Type.getDescriptor(Kinds.class), "Lmissing/Gone;", Type.getDescriptor(Pair.class));
        assertEquals("Kinds Pair", describe(ofHolder(holder)));
    }

    @Test
    public void improperAnnotationTypesAreRefusedWithTheCataloguesMessage() throws Exception {
        // Each case pairs a type with the message its lookup must produce. K0582 takes the
        // qualified member name and the binary name of the returned type, so int[][] appears as
        // [[I.
        Object[][] cases = {
            {NotAnnotation.class, Msg.getString("K0579", NotAnnotation.class.getName())},
            {WithParameter.class, Msg.getString("K0580", WithParameter.class.getName(), "value")},
            {WithException.class, Msg.getString("K0581", WithException.class.getName(), "value")},
            {WithObject.class, Msg.getString("K0582", WithObject.class.getName() + ".value", "java.lang.Object")},
            {WithNestedArray.class, Msg.getString("K0582", WithNestedArray.class.getName() + ".value", "[[I")},
            {WithHashCode.class, Msg.getString("K0583", WithHashCode.class.getName() + ".hashCode", "hashCode")},
            {WithStatic.class, Msg.getString("K0584", WithStatic.class.getName(), "value")},
        };
        for (Object[] c : cases) {
            // Each type gets its own Holder, so each error can come only from that type.
            Class<?> holder = holder(null, Type.getDescriptor((Class<?>) c[0]));
            assertEquals(c[1], assertThrows(AnnotationFormatError.class, () -> ofHolder(holder)).getMessage());
        }
    }

    @Test
    public void memberWithNeitherValueNorDefaultOrWithMissingClass() throws Exception {
        // Holder carries Kinds with only c set, and c names a class that does not exist.
        Kinds k = (Kinds) ofHolder(holder(Type.getType("Lmissing/Gone;"), Type.getDescriptor(Kinds.class)))[0];
        // The lookup itself succeeds. i has neither a value nor a default, so reading it throws;
        // c's class is missing, so reading it throws TypeNotPresentException naming missing.Gone.
        assertEquals("i", assertThrows(IncompleteAnnotationException.class, k::i).elementName());
        assertEquals("missing.Gone", assertThrows(TypeNotPresentException.class, k::c).typeName());
    }

    @Test
    public void toStringListsEachMember() throws Exception {
        String text = declared(AnnotationHelper.ANNOTATION_TYPE_FIELD, Sample.class.getDeclaredField("field"))[0].toString();
        String prefix = "@com.ibm.oti.reflect.AnnotationHelperTest.Pair(";
        assertTrue(text, text.startsWith(prefix) && text.endsWith(")"));
        // Members are compared as a set, so their order in toString does not matter. Arrays print
        // as [x,y] without spaces, and a nested annotation prints in full.
        Set<String> members = new HashSet<>(Arrays.asList(text.substring(prefix.length(), text.length() - 1).split(", ")));
        assertEquals(Set.of("a=1", "b=[x,y]", "n=@com.ibm.oti.reflect.AnnotationHelperTest.Leaf(value=z)"), members);
    }

    @Test
    public void equalsByTypeAndValuesAgainstAnyImplementation() throws Exception {
        Annotation kinds = ofClass()[0];
        // The JVM's own instance of the same annotation. Equality is checked in both directions
        // across the two implementations.
        Annotation jvms = Sample.class.getAnnotation(Kinds.class);
        int field = AnnotationHelper.ANNOTATION_TYPE_FIELD;
        Annotation pair = declared(field, Sample.class.getDeclaredField("field"))[0];
        assertTrue(kinds.equals(kinds));
        assertTrue(kinds.equals(jvms));
        assertTrue(jvms.equals(kinds));
        // Same type, but a is 1 on one and 2 on the other, so they must compare unequal.
        assertFalse(pair.equals(declared(field, Sample.class.getDeclaredField("other"))[0]));
        assertFalse(kinds.equals(pair));
        assertFalse(kinds.equals(null));
    }

    @Test
    public void hashCodeIsTheJvmsOwn() {
        // A hash equal to the JVM's means equal annotations from either implementation land in the
        // same hash bucket.
        assertEquals(Sample.class.getAnnotation(Kinds.class).hashCode(), ofClass()[0].hashCode());
    }

    @Test
    public void serializedAnnotationReadsBackEqualAndImproperHandlerIsRefused() throws Exception {
        Annotation kinds = ofClass()[0];
        // A deserialized copy must equal the original.
        assertEquals(kinds, copy(kinds));
        // A handler built directly for String, which is not an annotation type, must make copy
        // fail with InvalidObjectException carrying K0578 and the type's name.
        Object handler = new AnnotationHelper.AnnotationInvocationHandler(Sample.class, String.class, 0);
        assertEquals(Msg.getString("K0578", "java.lang.String"),
                assertThrows(InvalidObjectException.class, () -> copy(handler)).getMessage());
    }

    @Test
    public void defaultValueOfAMember() throws Exception {
        // d has a default, so it comes back boxed as 7L; i has none, so the answer is null.
        assertEquals(7L, AnnotationHelper.getDefaultReturnValueFromMethod(Kinds.class, long.class, Kinds.class.getDeclaredMethod("d")));
        assertNull(AnnotationHelper.getDefaultReturnValueFromMethod(Kinds.class, int.class, Kinds.class.getDeclaredMethod("i")));
    }
}
