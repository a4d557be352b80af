/**
 * Smallest sample class: one static int field, also used as a superclass.
 */
public class Class3 {

    public static int anInt42 = 3;
}
