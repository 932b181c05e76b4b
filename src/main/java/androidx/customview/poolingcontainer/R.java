package androidx.customview.poolingcontainer;

public final class R {

  /**
   * View-tag keys that RecyclerView's pooling container support sets on views.
   */
  public static final class id {
    public static int is_pooling_container_tag = 0x7f090207;

    public static int pooling_container_listener_holder_tag = 0x7f090208;
  }
}
