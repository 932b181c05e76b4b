package androidx.core;

public final class R {

  /**
   * View-tag keys of ViewCompat: the accessibility custom action ids its class initializer reads, and
   * the tag under which it keeps a view's accessibility actions (ViewPager2 sets them).
   */
  public static final class id {
    public static int accessibility_custom_action_0 = 0x7f090210;

    public static int accessibility_custom_action_1 = 0x7f090211;

    public static int accessibility_custom_action_2 = 0x7f090212;

    public static int accessibility_custom_action_3 = 0x7f090213;

    public static int accessibility_custom_action_4 = 0x7f090214;

    public static int accessibility_custom_action_5 = 0x7f090215;

    public static int accessibility_custom_action_6 = 0x7f090216;

    public static int accessibility_custom_action_7 = 0x7f090217;

    public static int accessibility_custom_action_8 = 0x7f090218;

    public static int accessibility_custom_action_9 = 0x7f090219;

    public static int accessibility_custom_action_10 = 0x7f09021a;

    public static int accessibility_custom_action_11 = 0x7f09021b;

    public static int accessibility_custom_action_12 = 0x7f09021c;

    public static int accessibility_custom_action_13 = 0x7f09021d;

    public static int accessibility_custom_action_14 = 0x7f09021e;

    public static int accessibility_custom_action_15 = 0x7f09021f;

    public static int accessibility_custom_action_16 = 0x7f090220;

    public static int accessibility_custom_action_17 = 0x7f090221;

    public static int accessibility_custom_action_18 = 0x7f090222;

    public static int accessibility_custom_action_19 = 0x7f090223;

    public static int accessibility_custom_action_20 = 0x7f090224;

    public static int accessibility_custom_action_21 = 0x7f090225;

    public static int accessibility_custom_action_22 = 0x7f090226;

    public static int accessibility_custom_action_23 = 0x7f090227;

    public static int accessibility_custom_action_24 = 0x7f090228;

    public static int accessibility_custom_action_25 = 0x7f090229;

    public static int accessibility_custom_action_26 = 0x7f09022a;

    public static int accessibility_custom_action_27 = 0x7f09022b;

    public static int accessibility_custom_action_28 = 0x7f09022c;

    public static int accessibility_custom_action_29 = 0x7f09022d;

    public static int accessibility_custom_action_30 = 0x7f09022e;

    public static int accessibility_custom_action_31 = 0x7f09022f;

    public static int tag_accessibility_actions = 0x7f090230;
  }
}
