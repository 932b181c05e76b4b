package androidx.lifecycle.runtime;

/**
 * Resource id used as a tag key when storing a lifecycle owner on a view tree.
 */
public final class R$id {
  public static int view_tree_lifecycle_owner = 2131296590;
}
