// Stand-in for Minecraft's SoundEvents (class_3417): the sounds the quiz plays, named by their fields.
package net.minecraft;

public class class_3417 {
    public static final class_3414 field_14627 = new class_3414("field_14627");
    public static final class_6880<class_3414> field_14622 = new class_6880<>(new class_3414("field_14622"));
    public static final class_3414 field_14709 = new class_3414("field_14709");
    public static final class_3414 field_19152 = new class_3414("field_19152");
    public static final class_3414 field_15008 = new class_3414("field_15008");
}
