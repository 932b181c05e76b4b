package androidx.recyclerview;

public final class R {

  /**
   * Attribute reference for a theme-supplied default RecyclerView style.
   */
  public static final class attr {
    public static int recyclerViewStyle = 2130968814;
  }

  /**
   * Dimension resource ids for fast scroller thickness, margin and minimum scroll range.
   */
  public static final class dimen {
    public static int fastscroll_default_thickness = 2131165280;
  
    public static int fastscroll_margin = 2131165281;
  
    public static int fastscroll_minimum_range = 2131165282;
  }

  public static final class styleable {
    /**
     * Indexes 0 to 2 refer to the first three array entries, which belong to the android namespace;
     * library attributes follow from index 3.
     */
    public static int RecyclerView_android_clipToPadding = 1;
  
    public static int RecyclerView_android_descendantFocusability = 2;
  
    public static int RecyclerView_android_orientation = 0;
  
    public static int RecyclerView_fastScrollEnabled = 3;
  
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  
    public static int RecyclerView_layoutManager = 8;
  
    public static int RecyclerView_reverseLayout = 9;
  
    public static int RecyclerView_spanCount = 10;
  
    public static int RecyclerView_stackFromEnd = 11;
  
    /**
     * Each RecyclerView_* constant is an index into this array, e.g. RecyclerView_spanCount = 10
     * selects the entry at position 10, so the index constants and the array order must change
     * together.
     */
    public static int[] RecyclerView = new int[] { 
        16842948, 16842987, 16842993, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968758, 2130968815, 
        2130968828, 2130968834 };
  }
}
