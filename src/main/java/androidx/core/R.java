package androidx.core;

public final class R {

  /**
   * View-tag keys and accessibility action ids that ViewCompat, ViewGroupCompat and the
   * accessibility compat classes read (ViewPager and RecyclerView reach them).
   */
  public static final class id {
    public static int accessibility_action_clickable_span = 0x7f090300;

    public static int accessibility_custom_action_0 = 0x7f090301;

    public static int accessibility_custom_action_1 = 0x7f090302;

    public static int accessibility_custom_action_2 = 0x7f090303;

    public static int accessibility_custom_action_3 = 0x7f090304;

    public static int accessibility_custom_action_4 = 0x7f090305;

    public static int accessibility_custom_action_5 = 0x7f090306;

    public static int accessibility_custom_action_6 = 0x7f090307;

    public static int accessibility_custom_action_7 = 0x7f090308;

    public static int accessibility_custom_action_8 = 0x7f090309;

    public static int accessibility_custom_action_9 = 0x7f09030a;

    public static int accessibility_custom_action_10 = 0x7f09030b;

    public static int accessibility_custom_action_11 = 0x7f09030c;

    public static int accessibility_custom_action_12 = 0x7f09030d;

    public static int accessibility_custom_action_13 = 0x7f09030e;

    public static int accessibility_custom_action_14 = 0x7f09030f;

    public static int accessibility_custom_action_15 = 0x7f090310;

    public static int accessibility_custom_action_16 = 0x7f090311;

    public static int accessibility_custom_action_17 = 0x7f090312;

    public static int accessibility_custom_action_18 = 0x7f090313;

    public static int accessibility_custom_action_19 = 0x7f090314;

    public static int accessibility_custom_action_20 = 0x7f090315;

    public static int accessibility_custom_action_21 = 0x7f090316;

    public static int accessibility_custom_action_22 = 0x7f090317;

    public static int accessibility_custom_action_23 = 0x7f090318;

    public static int accessibility_custom_action_24 = 0x7f090319;

    public static int accessibility_custom_action_25 = 0x7f09031a;

    public static int accessibility_custom_action_26 = 0x7f09031b;

    public static int accessibility_custom_action_27 = 0x7f09031c;

    public static int accessibility_custom_action_28 = 0x7f09031d;

    public static int accessibility_custom_action_29 = 0x7f09031e;

    public static int accessibility_custom_action_30 = 0x7f09031f;

    public static int accessibility_custom_action_31 = 0x7f090320;

    public static int tag_accessibility_actions = 0x7f090321;

    public static int tag_accessibility_clickable_spans = 0x7f090322;

    public static int tag_accessibility_heading = 0x7f090323;

    public static int tag_accessibility_pane_title = 0x7f090324;

    public static int tag_on_apply_window_listener = 0x7f090325;

    public static int tag_on_receive_content_listener = 0x7f090326;

    public static int tag_on_receive_content_mime_types = 0x7f090327;

    public static int tag_screen_reader_focusable = 0x7f090328;

    public static int tag_state_description = 0x7f090329;

    public static int tag_transition_group = 0x7f09032a;

    public static int tag_unhandled_key_event_manager = 0x7f09032b;

    public static int tag_unhandled_key_listeners = 0x7f09032c;

    public static int tag_window_insets_animation_callback = 0x7f09032d;
  }
}
