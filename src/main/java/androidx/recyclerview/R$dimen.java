package androidx.recyclerview;

/**
 * Dimension resource ids for fast scroller thickness, margin and minimum scroll range.
 */
public final class R$dimen {
  public static int fastscroll_default_thickness = 2131165280;
  
  public static int fastscroll_margin = 2131165281;
  
  public static int fastscroll_minimum_range = 2131165282;
}
