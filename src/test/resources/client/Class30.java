/**
 * Sample subclass whose main passes 185 to method12, which prints the class name, 185 and the
 * superclass name.
 */
public class Class30 extends Class3 {

    public Class3 aClass3_1 = this;

    public static void main(String[] args) {
        new Class30().method12(185);
    }

    public void method12(int i) {
        if (i == 185) {
            System.out.println(getClass().getName() + " " + i + " " + aClass3_1.getClass().getSuperclass().getName());
        }
    }
}
