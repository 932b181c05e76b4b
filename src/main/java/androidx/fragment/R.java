package androidx.fragment;

public final class R {

  /**
   * View-tag keys that the fragment manager sets on fragment views and containers.
   */
  public static final class id {
    public static int fragment_container_view_tag = 0x7f090204;

    public static int special_effects_controller_view_tag = 0x7f090205;

    public static int visible_removing_fragment_view_tag = 0x7f090206;
  }

  /**
   * Attributes of the fragment and FragmentContainerView XML elements: android:name, android:id
   * and android:tag, in ascending attr id order; the index constants follow that order.
   */
  public static final class styleable {
    public static int[] Fragment = new int[] { 0x01010003, 0x010100d0, 0x010100d1 };

    public static int Fragment_android_name = 0;

    public static int Fragment_android_id = 1;

    public static int Fragment_android_tag = 2;

    public static int[] FragmentContainerView = new int[] { 0x01010003, 0x010100d1 };

    public static int FragmentContainerView_android_name = 0;

    public static int FragmentContainerView_android_tag = 1;
  }
}
