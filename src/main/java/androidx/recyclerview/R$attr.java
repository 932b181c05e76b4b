package androidx.recyclerview;

/**
 * Attribute reference for a theme-supplied default RecyclerView style.
 */
public final class R$attr {
  public static int recyclerViewStyle = 2130968814;
}
