/*
 * Maps each dimension resource name to the int identifier that Android's Resources methods, such
 * as getDimension or getDimensionPixelSize, take as a key to look up the size held for the current
 * device configuration. Every value shares the same top two bytes, 0x7f06, and differs only in its
 * low 16 bits. Those low bits run from 0x0000 to 0x0113 without gaps, so the class holds 276
 * constants. The constants follow ASCII name order, and the ids climb with that order. The class
 * has no methods or mutable state; it only names numbers.
 */
package free.vpn.unblock.proxy.vpnpro;

/**
 * The class holds keys, not sizes: the pixel or scaled value behind each name lives in the
 * resource table and can differ by screen density or configuration. Because every member is
 * static, callers use R$dimen.name directly and never need an instance.
 */
public final class R$dimen {
    /**
     * Index 0x0000 marks the first entry, and each later line adds one, so a constant's low 16
     * bits equal its zero-based position in this list. Names with a leading capital letter come
     * first because uppercase letters sort before lowercase ones in ASCII. That is why BtnTextSize
     * and FeedbackBtnHeight come ahead of every abc_ name.
     */
    public static final int BtnTextSize=0x7f060000;
    public static final int FeedbackBtnHeight=0x7f060001;
    public static final int abc_action_bar_content_inset_material=0x7f060002;
    public static final int abc_action_bar_content_inset_with_nav=0x7f060003;
    /**
     * Each field is a public static final int set from a literal, so it is a compile-time
     * constant. Java copies the number into every class that reads it. A class compiled against an
     * older set of values keeps the old number until it is compiled again.
     */
    public static final int abc_action_bar_default_height_material=0x7f060004;
    public static final int abc_action_bar_default_padding_end_material=0x7f060005;
    public static final int abc_action_bar_default_padding_start_material=0x7f060006;
    public static final int abc_action_bar_elevation_material=0x7f060007;
    public static final int abc_action_bar_icon_vertical_padding_material=0x7f060008;
    public static final int abc_action_bar_overflow_padding_end_material=0x7f060009;
    public static final int abc_action_bar_overflow_padding_start_material=0x7f06000a;
    public static final int abc_action_bar_stacked_max_height=0x7f06000b;
    public static final int abc_action_bar_stacked_tab_max_width=0x7f06000c;
    public static final int abc_action_bar_subtitle_bottom_margin_material=0x7f06000d;
    public static final int abc_action_bar_subtitle_top_margin_material=0x7f06000e;
    /**
     * Worked position check: this is the sixteenth constant, index 15, and 15 is 0x0f, the low
     * bits shown here.
     */
    public static final int abc_action_button_min_height_material=0x7f06000f;
    public static final int abc_action_button_min_width_material=0x7f060010;
    public static final int abc_action_button_min_width_overflow_material=0x7f060011;
    public static final int abc_alert_dialog_button_bar_height=0x7f060012;
    public static final int abc_alert_dialog_button_dimen=0x7f060013;
    public static final int abc_button_inset_horizontal_material=0x7f060014;
    public static final int abc_button_inset_vertical_material=0x7f060015;
    public static final int abc_button_padding_horizontal_material=0x7f060016;
    public static final int abc_button_padding_vertical_material=0x7f060017;
    public static final int abc_cascading_menus_min_smallest_width=0x7f060018;
    public static final int abc_config_prefDialogWidth=0x7f060019;
    public static final int abc_control_corner_material=0x7f06001a;
    public static final int abc_control_inset_material=0x7f06001b;
    public static final int abc_control_padding_material=0x7f06001c;
    public static final int abc_dialog_corner_radius_material=0x7f06001d;
    public static final int abc_dialog_fixed_height_major=0x7f06001e;
    public static final int abc_dialog_fixed_height_minor=0x7f06001f;
    public static final int abc_dialog_fixed_width_major=0x7f060020;
    public static final int abc_dialog_fixed_width_minor=0x7f060021;
    public static final int abc_dialog_list_padding_bottom_no_buttons=0x7f060022;
    public static final int abc_dialog_list_padding_top_no_title=0x7f060023;
    public static final int abc_dialog_min_width_major=0x7f060024;
    public static final int abc_dialog_min_width_minor=0x7f060025;
    public static final int abc_dialog_padding_material=0x7f060026;
    public static final int abc_dialog_padding_top_material=0x7f060027;
    public static final int abc_dialog_title_divider_material=0x7f060028;
    /**
     * This dark/light pair reappears without the abc_ prefix as disabled_alpha_material_dark and
     * _light at 0x99 and 0x9a. They are separate constants with separate ids, so choosing the
     * prefixed or unprefixed name selects a different resource entry.
     */
    public static final int abc_disabled_alpha_material_dark=0x7f060029;
    public static final int abc_disabled_alpha_material_light=0x7f06002a;
    public static final int abc_dropdownitem_icon_width=0x7f06002b;
    public static final int abc_dropdownitem_text_padding_left=0x7f06002c;
    public static final int abc_dropdownitem_text_padding_right=0x7f06002d;
    public static final int abc_edit_text_inset_bottom_material=0x7f06002e;
    public static final int abc_edit_text_inset_horizontal_material=0x7f06002f;
    public static final int abc_edit_text_inset_top_material=0x7f060030;
    public static final int abc_floating_window_z=0x7f060031;
    public static final int abc_list_item_height_large_material=0x7f060032;
    public static final int abc_list_item_height_material=0x7f060033;
    public static final int abc_list_item_height_small_material=0x7f060034;
    public static final int abc_list_item_padding_horizontal_material=0x7f060035;
    public static final int abc_panel_menu_list_width=0x7f060036;
    public static final int abc_progress_bar_height_material=0x7f060037;
    public static final int abc_search_view_preferred_height=0x7f060038;
    public static final int abc_search_view_preferred_width=0x7f060039;
    public static final int abc_seekbar_track_background_height_material=0x7f06003a;
    public static final int abc_seekbar_track_progress_height_material=0x7f06003b;
    public static final int abc_select_dialog_padding_start_material=0x7f06003c;
    public static final int abc_switch_padding=0x7f06003d;
    /**
     * The abc_text_size_ run covers 0x3e to 0x4f, which is 18 entries. Within it,
     * "subtitle_material_toolbar" sorts before "title_material" because 's' comes before 't'.
     * "title_material" sorts before "title_material_toolbar" because a name that is a prefix of a
     * longer one comes first.
     */
    public static final int abc_text_size_body_1_material=0x7f06003e;
    public static final int abc_text_size_body_2_material=0x7f06003f;
    public static final int abc_text_size_button_material=0x7f060040;
    public static final int abc_text_size_caption_material=0x7f060041;
    public static final int abc_text_size_display_1_material=0x7f060042;
    public static final int abc_text_size_display_2_material=0x7f060043;
    public static final int abc_text_size_display_3_material=0x7f060044;
    public static final int abc_text_size_display_4_material=0x7f060045;
    public static final int abc_text_size_headline_material=0x7f060046;
    public static final int abc_text_size_large_material=0x7f060047;
    public static final int abc_text_size_medium_material=0x7f060048;
    public static final int abc_text_size_menu_header_material=0x7f060049;
    public static final int abc_text_size_menu_material=0x7f06004a;
    public static final int abc_text_size_small_material=0x7f06004b;
    public static final int abc_text_size_subhead_material=0x7f06004c;
    public static final int abc_text_size_subtitle_material_toolbar=0x7f06004d;
    public static final int abc_text_size_title_material=0x7f06004e;
    public static final int abc_text_size_title_material_toolbar=0x7f06004f;
    /**
     * Worked position example: two capitalised names plus 78 abc_ names come before this line, so
     * it is entry 80. In hex, 80 is 0x50, which matches the value. The about_us_ entries follow
     * every abc_ name because 'o' sorts after 'b' in the second letter.
     */
    public static final int about_us_app_copyright_text_size=0x7f060050;
    public static final int about_us_app_name_size=0x7f060051;
    public static final int about_us_app_version_code_size=0x7f060052;
    public static final int about_us_icon_size=0x7f060053;
    public static final int ac_rate_dialog_height=0x7f060054;
    public static final int ac_rate_height=0x7f060055;
    /**
     * A camelCase name that starts with a lowercase letter sorts among the other lowercase names
     * by its letters. baseMargin lands after ac_rate_height and before browser_actions because 'a'
     * comes before 'r'. It sits at index 86, 0x56. Only a leading capital moves an entry to the
     * front of the list.
     */
    public static final int baseMargin=0x7f060056;
    public static final int browser_actions_context_menu_max_width=0x7f060057;
    public static final int browser_actions_context_menu_min_padding=0x7f060058;
    public static final int btn_ad_install_height=0x7f060059;
    public static final int cardview_compat_inset_shadow=0x7f06005a;
    public static final int cardview_default_elevation=0x7f06005b;
    public static final int cardview_default_radius=0x7f06005c;
    public static final int center_ad_icon_width=0x7f06005d;
    public static final int center_ad_margin_left=0x7f06005e;
    /**
     * The compat_ entries come after center_ad_margin_left because "ce" sorts before "co". They
     * run from 0x5f to 0x63, five entries for button insets, padding and corner, then the two
     * notification icon limits at 0x64 and 0x65.
     */
    public static final int compat_button_inset_horizontal_material=0x7f06005f;
    public static final int compat_button_inset_vertical_material=0x7f060060;
    public static final int compat_button_padding_horizontal_material=0x7f060061;
    public static final int compat_button_padding_vertical_material=0x7f060062;
    public static final int compat_control_corner_material=0x7f060063;
    public static final int compat_notification_large_icon_max_height=0x7f060064;
    public static final int compat_notification_large_icon_max_width=0x7f060065;
    public static final int connect_ad_margin_top=0x7f060066;
    public static final int connect_layout_margin_bottom=0x7f060067;
    public static final int connect_margin_bottom=0x7f060068;
    public static final int connect_video_width=0x7f060069;
    public static final int connecting_progress_margint_bottom=0x7f06006a;
    public static final int design_appbar_elevation=0x7f06006b;
    public static final int design_bottom_navigation_active_item_max_width=0x7f06006c;
    public static final int design_bottom_navigation_active_item_min_width=0x7f06006d;
    public static final int design_bottom_navigation_active_text_size=0x7f06006e;
    public static final int design_bottom_navigation_elevation=0x7f06006f;
    public static final int design_bottom_navigation_height=0x7f060070;
    public static final int design_bottom_navigation_icon_size=0x7f060071;
    public static final int design_bottom_navigation_item_max_width=0x7f060072;
    public static final int design_bottom_navigation_item_min_width=0x7f060073;
    public static final int design_bottom_navigation_margin=0x7f060074;
    public static final int design_bottom_navigation_shadow_height=0x7f060075;
    public static final int design_bottom_navigation_text_size=0x7f060076;
    public static final int design_bottom_sheet_modal_elevation=0x7f060077;
    public static final int design_bottom_sheet_peek_height_min=0x7f060078;
    public static final int design_fab_border_width=0x7f060079;
    public static final int design_fab_elevation=0x7f06007a;
    public static final int design_fab_image_size=0x7f06007b;
    public static final int design_fab_size_mini=0x7f06007c;
    public static final int design_fab_size_normal=0x7f06007d;
    public static final int design_fab_translation_z_hovered_focused=0x7f06007e;
    public static final int design_fab_translation_z_pressed=0x7f06007f;
    public static final int design_navigation_elevation=0x7f060080;
    public static final int design_navigation_icon_padding=0x7f060081;
    public static final int design_navigation_icon_size=0x7f060082;
    public static final int design_navigation_item_horizontal_padding=0x7f060083;
    public static final int design_navigation_item_icon_padding=0x7f060084;
    public static final int design_navigation_max_width=0x7f060085;
    public static final int design_navigation_padding_bottom=0x7f060086;
    public static final int design_navigation_separator_vertical_padding=0x7f060087;
    public static final int design_snackbar_action_inline_max_width=0x7f060088;
    public static final int design_snackbar_background_corner_radius=0x7f060089;
    public static final int design_snackbar_elevation=0x7f06008a;
    public static final int design_snackbar_extra_spacing_horizontal=0x7f06008b;
    public static final int design_snackbar_max_width=0x7f06008c;
    public static final int design_snackbar_min_width=0x7f06008d;
    public static final int design_snackbar_padding_horizontal=0x7f06008e;
    public static final int design_snackbar_padding_vertical=0x7f06008f;
    public static final int design_snackbar_padding_vertical_2lines=0x7f060090;
    public static final int design_snackbar_text_size=0x7f060091;
    public static final int design_tab_max_width=0x7f060092;
    public static final int design_tab_scrollable_min_width=0x7f060093;
    public static final int design_tab_text_size=0x7f060094;
    public static final int design_tab_text_size_2line=0x7f060095;
    public static final int design_textinput_caption_translate_y=0x7f060096;
    /**
     * dimen_connect_progress_height follows the last design_ name because "des" sorts before "dim"
     * ('e' comes before 'i'). That makes it index 0x97, or 151.
     */
    public static final int dimen_connect_progress_height=0x7f060097;
    public static final int dimen_more_item_height=0x7f060098;
    public static final int disabled_alpha_material_dark=0x7f060099;
    public static final int disabled_alpha_material_light=0x7f06009a;
    public static final int fastscroll_default_thickness=0x7f06009b;
    public static final int fastscroll_margin=0x7f06009c;
    public static final int fastscroll_minimum_range=0x7f06009d;
    /**
     * flag_height (0x9e) and flag_width (0x9f) are both plain ints, and nothing in the type tells
     * them apart. Passing one where the other is meant still compiles but reads the other entry's
     * size.
     */
    public static final int flag_height=0x7f06009e;
    public static final int flag_width=0x7f06009f;
    public static final int fragment_vip_sku_item_height=0x7f0600a0;
    public static final int fragment_vip_sku_text_margin_left=0x7f0600a1;
    public static final int guide_snap_margin_top=0x7f0600a2;
    /**
     * The alpha names here sit in the same dimen id range as true lengths. The id only says which
     * entry to read, so the caller must choose the Resources method that fits the value stored in
     * the table.
     */
    public static final int highlight_alpha_material_colored=0x7f0600a3;
    public static final int highlight_alpha_material_dark=0x7f0600a4;
    public static final int highlight_alpha_material_light=0x7f0600a5;
    public static final int hint_alpha_material_dark=0x7f0600a6;
    public static final int hint_alpha_material_light=0x7f0600a7;
    public static final int hint_pressed_alpha_material_dark=0x7f0600a8;
    public static final int hint_pressed_alpha_material_light=0x7f0600a9;
    public static final int home_anim_btn_margin_bottom=0x7f0600aa;
    public static final int home_anim_image_margin=0x7f0600ab;
    public static final int home_full_ad_image_height=0x7f0600ac;
    public static final int home_full_ad_image_height_short=0x7f0600ad;
    public static final int item_touch_helper_max_drag_scroll_per_frame=0x7f0600ae;
    public static final int item_touch_helper_swipe_escape_max_velocity=0x7f0600af;
    public static final int item_touch_helper_swipe_escape_velocity=0x7f0600b0;
    public static final int location_margin_bottom=0x7f0600b1;
    public static final int margin_ac_rate=0x7f0600b2;
    public static final int more_item_text_size=0x7f0600b3;
    public static final int more_margin_start=0x7f0600b4;
    public static final int mtrl_bottomappbar_fabOffsetEndMode=0x7f0600b5;
    public static final int mtrl_bottomappbar_fab_cradle_margin=0x7f0600b6;
    public static final int mtrl_bottomappbar_fab_cradle_rounded_corner_radius=0x7f0600b7;
    public static final int mtrl_bottomappbar_fab_cradle_vertical_offset=0x7f0600b8;
    public static final int mtrl_bottomappbar_height=0x7f0600b9;
    public static final int mtrl_btn_corner_radius=0x7f0600ba;
    public static final int mtrl_btn_dialog_btn_min_width=0x7f0600bb;
    public static final int mtrl_btn_disabled_elevation=0x7f0600bc;
    public static final int mtrl_btn_disabled_z=0x7f0600bd;
    public static final int mtrl_btn_elevation=0x7f0600be;
    public static final int mtrl_btn_focused_z=0x7f0600bf;
    public static final int mtrl_btn_hovered_z=0x7f0600c0;
    public static final int mtrl_btn_icon_btn_padding_left=0x7f0600c1;
    public static final int mtrl_btn_icon_padding=0x7f0600c2;
    public static final int mtrl_btn_inset=0x7f0600c3;
    /**
     * This sits at index 0xc4, or 196, within the mtrl_btn_ group, which runs from 0xba to 0xcf in
     * alphabetical order of the part after the prefix.
     */
    public static final int mtrl_btn_letter_spacing=0x7f0600c4;
    public static final int mtrl_btn_padding_bottom=0x7f0600c5;
    public static final int mtrl_btn_padding_left=0x7f0600c6;
    public static final int mtrl_btn_padding_right=0x7f0600c7;
    public static final int mtrl_btn_padding_top=0x7f0600c8;
    public static final int mtrl_btn_pressed_z=0x7f0600c9;
    public static final int mtrl_btn_stroke_size=0x7f0600ca;
    public static final int mtrl_btn_text_btn_icon_padding=0x7f0600cb;
    public static final int mtrl_btn_text_btn_padding_left=0x7f0600cc;
    public static final int mtrl_btn_text_btn_padding_right=0x7f0600cd;
    public static final int mtrl_btn_text_size=0x7f0600ce;
    public static final int mtrl_btn_z=0x7f0600cf;
    public static final int mtrl_card_elevation=0x7f0600d0;
    public static final int mtrl_card_spacing=0x7f0600d1;
    public static final int mtrl_chip_pressed_translation_z=0x7f0600d2;
    public static final int mtrl_chip_text_size=0x7f0600d3;
    public static final int mtrl_fab_elevation=0x7f0600d4;
    public static final int mtrl_fab_translation_z_hovered_focused=0x7f0600d5;
    public static final int mtrl_fab_translation_z_pressed=0x7f0600d6;
    public static final int mtrl_navigation_elevation=0x7f0600d7;
    public static final int mtrl_navigation_item_horizontal_padding=0x7f0600d8;
    public static final int mtrl_navigation_item_icon_padding=0x7f0600d9;
    public static final int mtrl_snackbar_background_corner_radius=0x7f0600da;
    public static final int mtrl_snackbar_margin=0x7f0600db;
    public static final int mtrl_textinput_box_bottom_offset=0x7f0600dc;
    public static final int mtrl_textinput_box_corner_radius_medium=0x7f0600dd;
    public static final int mtrl_textinput_box_corner_radius_small=0x7f0600de;
    public static final int mtrl_textinput_box_label_cutout_padding=0x7f0600df;
    public static final int mtrl_textinput_box_padding_end=0x7f0600e0;
    public static final int mtrl_textinput_box_stroke_width_default=0x7f0600e1;
    public static final int mtrl_textinput_box_stroke_width_focused=0x7f0600e2;
    public static final int mtrl_textinput_outline_box_expanded_padding=0x7f0600e3;
    public static final int mtrl_toolbar_default_height=0x7f0600e4;
    /**
     * The notification_ entries run from 0xe5 to 0xf3, which is 15 constants. The shorter name
     * top_pad sorts before top_pad_large_text, so it takes 0xf2 and the longer name takes 0xf3.
     */
    public static final int notification_action_icon_size=0x7f0600e5;
    public static final int notification_action_text_size=0x7f0600e6;
    public static final int notification_big_circle_margin=0x7f0600e7;
    public static final int notification_content_margin_start=0x7f0600e8;
    public static final int notification_large_icon_height=0x7f0600e9;
    public static final int notification_large_icon_width=0x7f0600ea;
    public static final int notification_main_column_padding_top=0x7f0600eb;
    public static final int notification_media_narrow_margin=0x7f0600ec;
    public static final int notification_right_icon_size=0x7f0600ed;
    public static final int notification_right_side_padding_top=0x7f0600ee;
    public static final int notification_small_icon_background_padding=0x7f0600ef;
    public static final int notification_small_icon_size_as_large=0x7f0600f0;
    public static final int notification_subtext_size=0x7f0600f1;
    public static final int notification_top_pad=0x7f0600f2;
    public static final int notification_top_pad_large_text=0x7f0600f3;
    /**
     * The names from here to text_18sp are single-purpose layout sizes. Names such as
     * rate_us_magin_top must be spelled exactly as written, since the constant name is the only
     * handle a caller has to reach the entry.
     */
    public static final int quest_item_app_icon_width=0x7f0600f4;
    public static final int rate_padding_top=0x7f0600f5;
    public static final int rate_us_magin_top=0x7f0600f6;
    public static final int rate_width=0x7f0600f7;
    public static final int server_item_min_height=0x7f0600f8;
    public static final int setting_item_margin_left=0x7f0600f9;
    public static final int splash_action_margin_top=0x7f0600fa;
    public static final int splash_icon_margin_top=0x7f0600fb;
    public static final int splash_native_ad_image_height=0x7f0600fc;
    public static final int splash_progress_margin_top=0x7f0600fd;
    /**
     * tab_height is entry 254, 0xfe. It is the second-to-last entry whose low 16 bits fit within
     * 0x00ff.
     */
    public static final int tab_height=0x7f0600fe;
    /**
     * text_14sp takes 0xff (255). The next entry, text_18sp, moves to 0x100 (256), so its low bits
     * carry into a third hex digit. This still fits well inside the 16-bit entry field, which
     * allows up to 0xffff. The digits in these names do not change the ids; only their sort
     * position does.
     */
    public static final int text_14sp=0x7f0600ff;
    public static final int text_18sp=0x7f060100;
    /**
     * titleTextSize sorts after both text_ names because "ti" comes after "te". It sorts before
     * the tooltip_ block because 'i' comes before 'o'. That gives it 0x101.
     */
    public static final int titleTextSize=0x7f060101;
    /**
     * The tooltip_ block covers 0x102 to 0x109, which is eight entries.
     * precise_anchor_extra_offset comes before precise_anchor_threshold, and y_offset_non_touch
     * comes before y_offset_touch, both by plain letter order.
     */
    public static final int tooltip_corner_radius=0x7f060102;
    public static final int tooltip_horizontal_padding=0x7f060103;
    public static final int tooltip_margin=0x7f060104;
    public static final int tooltip_precise_anchor_extra_offset=0x7f060105;
    public static final int tooltip_precise_anchor_threshold=0x7f060106;
    public static final int tooltip_vertical_padding=0x7f060107;
    public static final int tooltip_y_offset_non_touch=0x7f060108;
    public static final int tooltip_y_offset_touch=0x7f060109;
    /**
     * The vip_ names fill the last ten slots, 0x10a to 0x113. Letter order places
     * vip_sub_info_item_height before vip_success_padding_left ('b' comes before 'c'). It also
     * places vip_item_margin_left_shadow before vip_item_margin_top ('l' comes before 't').
     */
    public static final int vip_ad_margintop=0x7f06010a;
    public static final int vip_content_margintop=0x7f06010b;
    public static final int vip_feature_margintop=0x7f06010c;
    public static final int vip_item_margin_left_shadow=0x7f06010d;
    public static final int vip_item_margin_top=0x7f06010e;
    public static final int vip_item_price_margin_right=0x7f06010f;
    public static final int vip_sub_info_item_height=0x7f060110;
    public static final int vip_success_padding_left=0x7f060111;
    public static final int vip_title_margintop=0x7f060112;
    /**
     * This is the final constant, at 0x113 = 275, so the list holds 276 ids. Each number is tied
     * to its name's spot in this sorted list, so other code should use the constant's name rather
     * than copy its hex value.
     */
    public static final int vip_video_margin_right=0x7f060113;
}
