package androidx.activity;

public final class R {

  /**
   * View-tag keys that ComponentActivity sets on its content view tree.
   */
  public static final class id {
    public static int report_drawn = 0x7f090200;

    public static int view_tree_on_back_pressed_dispatcher_owner = 0x7f090201;
  }
}
