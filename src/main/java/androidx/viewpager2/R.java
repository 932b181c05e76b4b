package androidx.viewpager2;

public final class R {

  /**
   * The ViewPager2 attribute that it reads: android:orientation.
   */
  public static final class styleable {
    public static int[] ViewPager2 = new int[] { 0x010100c4 };

    public static int ViewPager2_android_orientation = 0;
  }
}
