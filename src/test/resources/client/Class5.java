/**
 * Sample source whose int field, jump labels and dollar-typed field the rules use.
 */
public class Class5 {

    public static int anInt7;
    public static Class3$Inner aClass3$Inner_1;

    public static void method3(int i)
    {
        if(i < 0) goto _L1; else goto _L2
_L1:
        anInt7 = 0;
_L2:
        anInt7 = i;
    }
}
