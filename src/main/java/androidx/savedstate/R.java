package androidx.savedstate;

public final class R {

  /**
   * View-tag key for the saved-state registry owner of a view tree.
   */
  public static final class id {
    public static int view_tree_saved_state_registry_owner = 0x7f090202;
  }
}
