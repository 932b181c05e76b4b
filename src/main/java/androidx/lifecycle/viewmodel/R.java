package androidx.lifecycle.viewmodel;

public final class R {

  /**
   * View-tag key for the view-model store owner of a view tree.
   */
  public static final class id {
    public static int view_tree_view_model_store_owner = 0x7f090203;
  }
}
