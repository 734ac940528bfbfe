/*
 * Maps names to int ids as public static final fields, sorted by name in ASCII order, with values
 * that rise strictly along that order and skip numbers in places. Because the values only rise, no
 * two fields share one. Most fields are set where declared and so are compile-time constants that
 * javac copies into every class that reads them. The rest are declared blank and assigned in the
 * static block at the end, so reads of those go through this class at run time and trigger its
 * initialization.
 */
package zalvitia.client;

public final class ResourceIds {
    /**
     * From here through accessibility_custom_action_9 the values climb by exactly one: 33 names,
     * 2131296267 to 2131296299.
     */
    public static final int accessibility_action_clickable_span = 2131296267;
    public static final int accessibility_custom_action_0 = 2131296268;
    /**
     * Suffixes sort as text rather than as numbers, so _1 is followed by _10 to _19 and only then
     * by _2. The values follow that text order: _1 is 2131296269, _10 is 2131296270 and _2 is
     * 2131296280.
     */
    public static final int accessibility_custom_action_1 = 2131296269;
    public static final int accessibility_custom_action_10 = 2131296270;
    public static final int accessibility_custom_action_11 = 2131296271;
    public static final int accessibility_custom_action_12 = 2131296272;
    public static final int accessibility_custom_action_13 = 2131296273;
    public static final int accessibility_custom_action_14 = 2131296274;
    public static final int accessibility_custom_action_15 = 2131296275;
    public static final int accessibility_custom_action_16 = 2131296276;
    public static final int accessibility_custom_action_17 = 2131296277;
    public static final int accessibility_custom_action_18 = 2131296278;
    public static final int accessibility_custom_action_19 = 2131296279;
    public static final int accessibility_custom_action_2 = 2131296280;
    public static final int accessibility_custom_action_20 = 2131296281;
    public static final int accessibility_custom_action_21 = 2131296282;
    public static final int accessibility_custom_action_22 = 2131296283;
    public static final int accessibility_custom_action_23 = 2131296284;
    public static final int accessibility_custom_action_24 = 2131296285;
    public static final int accessibility_custom_action_25 = 2131296286;
    public static final int accessibility_custom_action_26 = 2131296287;
    public static final int accessibility_custom_action_27 = 2131296288;
    public static final int accessibility_custom_action_28 = 2131296289;
    public static final int accessibility_custom_action_29 = 2131296290;
    public static final int accessibility_custom_action_3 = 2131296291;
    public static final int accessibility_custom_action_30 = 2131296292;
    public static final int accessibility_custom_action_31 = 2131296293;
    public static final int accessibility_custom_action_4 = 2131296294;
    public static final int accessibility_custom_action_5 = 2131296295;
    public static final int accessibility_custom_action_6 = 2131296296;
    public static final int accessibility_custom_action_7 = 2131296297;
    public static final int accessibility_custom_action_8 = 2131296298;
    public static final int accessibility_custom_action_9 = 2131296299;
    /**
     * The run restarts after a gap: 2131296299 is followed by 2131296303, so no field here holds
     * 2131296300 to 2131296302.
     */
    public static final int action_bar = 2131296303;
    public static final int action_bar_activity_content = 2131296304;
    public static final int action_bar_container = 2131296305;
    public static final int action_bar_root = 2131296306;
    public static final int action_bar_spinner = 2131296307;
    public static final int action_bar_subtitle = 2131296308;
    public static final int action_bar_title = 2131296309;
    public static final int action_container = 2131296310;
    public static final int action_context_bar = 2131296311;
    public static final int action_divider = 2131296312;
    public static final int action_image = 2131296313;
    public static final int action_menu_divider = 2131296314;
    public static final int action_menu_presenter = 2131296315;
    public static final int action_mode_bar = 2131296316;
    public static final int action_mode_bar_stub = 2131296317;
    public static final int action_mode_close_button = 2131296318;
    public static final int action_text = 2131296319;
    public static final int actions = 2131296320;
    public static final int activity_chooser_view_content = 2131296321;
    public static final int add = 2131296322;
    public static final int alertTitle = 2131296325;
    public static final int async = 2131296339;
    public static final int blocking = 2131296358;
    public static final int buttonPanel = 2131296443;
    public static final int checkbox = 2131296474;
    public static final int checked = 2131296477;
    public static final int chronometer = 2131296478;
    public static final int content = 2131296512;
    public static final int contentPanel = 2131296513;
    public static final int custom = 2131296520;
    public static final int customPanel = 2131296521;
    public static final int decor_content_parent = 2131296526;
    public static final int default_activity_button = 2131296527;
    public static final int dialog_button = 2131296540;
    public static final int edit_query = 2131296570;
    public static final int expand_activities_button = 2131296586;
    public static final int expanded_menu = 2131296587;
    public static final int forever = 2131296619;
    public static final int group_divider = 2131296636;
    public static final int home = 2131296661;
    /**
     * Declared without a value and set in the static block to 2131296665, between home
     * (2131296661) and icon (2131296669), which keeps the overall order. As a blank final it is
     * not a constant expression, so it cannot be used as a switch case label.
     */
    public static final int horizontal_left;
    public static final int horizontal_linear;
    /**
     * Set to 2131296668, so 2131296667 is left unused between horizontal_linear and this field.
     */
    public static final int horizontal_right;
    public static final int icon = 2131296669;
    public static final int icon_group = 2131296670;
    public static final int image = 2131296675;
    public static final int info = 2131296715;
    public static final int italic = 2131296718;
    public static final int item_touch_helper_previous_elevation = 2131296720;
    /**
     * A blank final whose value, 2131296809, sits just below line1 (2131296812).
     */
    public static final int left_message_button;
    public static final int line1 = 2131296812;
    public static final int line3 = 2131296813;
    /**
     * listMode sorts before list_item because uppercase letters come before the underscore in
     * ASCII, and its value (2131296820) is likewise below list_item's (2131296823).
     */
    public static final int listMode = 2131296820;
    public static final int list_item = 2131296823;
    /**
     * meetusclient_web_view, message_text and message_view get 2131296853, 2131296855 and
     * 2131296856 in the static block. These bracket message (2131296854), so in-place and
     * static-block fields form one ordered sequence.
     */
    public static final int meetusclient_web_view;
    public static final int message = 2131296854;
    public static final int message_text;
    public static final int message_view;
    public static final int multiply = 2131296863;
    public static final int none = 2131296874;
    public static final int normal = 2131296875;
    public static final int notification_background = 2131296877;
    public static final int notification_main_column = 2131296878;
    public static final int notification_main_column_container = 2131296879;
    public static final int off = 2131296882;
    public static final int on = 2131296883;
    public static final int parentPanel = 2131296895;
    /**
     * Assigned 2131296924, directly below progress_circular at 2131296925.
     */
    public static final int progress_bar;
    public static final int progress_circular = 2131296925;
    public static final int progress_horizontal = 2131296926;
    public static final int radio = 2131296928;
    /**
     * Assigned 2131296940, between radio (2131296928) and right_icon (2131296950).
     */
    public static final int recycler_view;
    public static final int right_icon = 2131296950;
    /**
     * right_message_button, root_relative and root_view take 2131296951, 2131296955 and
     * 2131296956. These fall around right_side (2131296952).
     */
    public static final int right_message_button;
    public static final int right_side = 2131296952;
    public static final int root_relative;
    public static final int root_view;
    public static final int screen = 2131296965;
    public static final int scrollIndicatorDown = 2131296967;
    public static final int scrollIndicatorUp = 2131296968;
    public static final int scrollView = 2131296969;
    public static final int sdk_version_text = 2131296971;
    public static final int search_badge = 2131296973;
    public static final int search_bar = 2131296974;
    public static final int search_button = 2131296975;
    public static final int search_close_btn = 2131296976;
    public static final int search_edit_frame = 2131296977;
    public static final int search_go_btn = 2131296978;
    public static final int search_mag_icon = 2131296979;
    public static final int search_plate = 2131296980;
    public static final int search_src_text = 2131296981;
    public static final int search_voice_btn = 2131296982;
    public static final int select_dialog_listview = 2131296983;
    public static final int server_dev_join_tree_radio = 2131296986;
    public static final int server_dev_radio = 2131296987;
    public static final int server_production_domain_radio = 2131296988;
    public static final int server_production_radio = 2131296989;
    public static final int server_radio_group = 2131296990;
    public static final int shortcut = 2131296997;
    public static final int spacer = 2131297029;
    public static final int split_action_bar = 2131297031;
    public static final int src_atop = 2131297036;
    public static final int src_in = 2131297037;
    public static final int src_over = 2131297038;
    public static final int statistics_user_toast_group = 2131297093;
    public static final int statistics_user_toast_off = 2131297094;
    public static final int statistics_user_toast_on = 2131297095;
    public static final int submenuarrow = 2131297099;
    public static final int submit_area = 2131297101;
    public static final int tabMode = 2131297109;
    public static final int tag_accessibility_actions = 2131297110;
    public static final int tag_accessibility_clickable_spans = 2131297111;
    public static final int tag_accessibility_heading = 2131297112;
    public static final int tag_accessibility_pane_title = 2131297113;
    public static final int tag_screen_reader_focusable = 2131297114;
    public static final int tag_transition_group = 2131297115;
    public static final int tag_unhandled_key_event_manager = 2131297116;
    public static final int tag_unhandled_key_listeners = 2131297117;
    public static final int text = 2131297121;
    public static final int text2 = 2131297122;
    public static final int textSpacerNoButtons = 2131297123;
    public static final int textSpacerNoTitle = 2131297124;
    /**
     * Set to 2131297200. It sorts after textSpacerNoTitle (2131297124) because the underscore
     * follows uppercase S, and it stays below time (2131297207).
     */
    public static final int text_view;
    public static final int time = 2131297207;
    public static final int title = 2131297208;
    public static final int titleDividerNoCustom = 2131297210;
    public static final int title_template = 2131297211;
    public static final int token_delete_button = 2131297215;
    public static final int token_info_button = 2131297216;
    public static final int topPanel = 2131297218;
    public static final int unchecked = 2131297248;
    public static final int uniform = 2131297249;
    public static final int up = 2131297251;
    /**
     * The three vertical_ fields take 2131297256, 2131297257 and 2131297259, leaving 2131297258
     * unused.
     */
    public static final int vertical_bottom;
    public static final int vertical_linear;
    public static final int vertical_top;
    /**
     * Assigned 2131297278, just below wrap_content's 2131297284.
     */
    public static final int web_view;
    /**
     * The largest value in the class.
     */
    public static final int wrap_content = 2131297284;

    static {
        // Assigns the blank finals in the same name order as their declarations. Each must be
        // assigned exactly once here or compilation fails, and the block runs once, when the class
        // is initialized.
        horizontal_left = 2131296665;
        horizontal_linear = 2131296666;
        horizontal_right = 2131296668;
        left_message_button = 2131296809;
        meetusclient_web_view = 2131296853;
        message_text = 2131296855;
        message_view = 2131296856;
        progress_bar = 2131296924;
        recycler_view = 2131296940;
        right_message_button = 2131296951;
        root_relative = 2131296955;
        root_view = 2131296956;
        text_view = 2131297200;
        vertical_bottom = 2131297256;
        vertical_linear = 2131297257;
        vertical_top = 2131297259;
        web_view = 2131297278;
    }
}
