package androidx.lifecycle.runtime;

public final class R {

  /**
   * Resource id used as a tag key when storing a lifecycle owner on a view tree.
   */
  public static final class id {
    public static int view_tree_lifecycle_owner = 2131296590;
  }
}
