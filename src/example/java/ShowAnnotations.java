/*
 * Walks each class named on the command line with reflection and asks AnnotationHelper about every
 * element it finds, passing the class, a kind code and the element itself (null for the class).
 * show prints one line per annotation, so an element without annotations prints nothing.
 */
import com.ibm.oti.reflect.AnnotationHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;

/**
 * The example: does the class library's part and no more. For each class named on the command line
 * it prints, through AnnotationHelper, the annotations of the class, of its fields, of its methods
 * and constructors and of their parameters.
 */
public class ShowAnnotations {

    public static void main(String[] args) throws ClassNotFoundException {
        for (String name : args) {
            // The one-argument Class.forName uses the caller's loader and initializes the class; a
            // name it cannot find ends the whole run with ClassNotFoundException.
            Class<?> c = Class.forName(name);
            show(name, AnnotationHelper.getDeclaredAnnotations(c, AnnotationHelper.ANNOTATION_TYPE_CLASS, null));
            for (Field f : c.getDeclaredFields()) {
                show(f.toString(), AnnotationHelper.getDeclaredAnnotations(c, AnnotationHelper.ANNOTATION_TYPE_FIELD, f));
            }
            for (Executable[] executables : new Executable[][] {c.getDeclaredMethods(), c.getDeclaredConstructors()}) {
                for (Executable e : executables) {
                    show(e.toString(), AnnotationHelper.getDeclaredAnnotations(c, AnnotationHelper.ANNOTATION_TYPE_METHOD, e));
                    for (int i = 0; i < e.getParameterCount(); i++) {
                        // The parameter index is packed above ANNOTATION_PARM_SHIFT, and << binds
                        // tighter than |, so index 1 gives ANNOTATION_TYPE_PARAMETER | (1 <<
                        // ANNOTATION_PARM_SHIFT).
                        show(e + " parameter " + i, AnnotationHelper.getDeclaredAnnotations(c,
                                AnnotationHelper.ANNOTATION_TYPE_PARAMETER | i << AnnotationHelper.ANNOTATION_PARM_SHIFT, e));
                    }
                }
            }
        }
    }

    private static void show(String element, Annotation[] annotations) {
        for (Annotation a : annotations) {
            System.out.println(element + ": " + a);
        }
    }
}
