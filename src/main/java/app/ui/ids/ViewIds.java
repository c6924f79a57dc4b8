/*
 * Holds 221 named int constants and no methods. The values rise strictly from top to bottom, so
 * every name has its own value. Most are compile-time constants, which the compiler copies into
 * the code that uses them, so reading them never initializes this class. Six fields are blank
 * finals set in the static block: decrement, increment, message, seekbar, seekbar_value_label and
 * subtitle. Those six are not constant variables, so they cannot be switch case labels, and each
 * read goes to the field at run time, which first initializes the class.
 */
package app.ui.ids;

/**
 * No constructor is declared, so the compiler adds a public no-argument one, but instances carry
 * no state and fields are read through the class name.
 */
public final class ViewIds {
    /**
     * First and smallest value. The 33 fields from here through accessibility_custom_action_9 take
     * the gap-free run 2131230732 to 2131230764.
     */
    public static final int accessibility_action_clickable_span = 2131230732;
    /**
     * Custom-action values follow the string order of the names, not the numeric order of the
     * suffix, so a value cannot be computed as the _0 value plus the index.
     */
    public static final int accessibility_custom_action_0 = 2131230733;
    public static final int accessibility_custom_action_1 = 2131230734;
    public static final int accessibility_custom_action_10 = 2131230735;
    public static final int accessibility_custom_action_11 = 2131230736;
    public static final int accessibility_custom_action_12 = 2131230737;
    public static final int accessibility_custom_action_13 = 2131230738;
    public static final int accessibility_custom_action_14 = 2131230739;
    public static final int accessibility_custom_action_15 = 2131230740;
    public static final int accessibility_custom_action_16 = 2131230741;
    public static final int accessibility_custom_action_17 = 2131230742;
    public static final int accessibility_custom_action_18 = 2131230743;
    public static final int accessibility_custom_action_19 = 2131230744;
    /**
     * Worked example of the string order: _2 is 2131230745, eleven above _1 at 2131230734 rather
     * than one, because _10 to _19 sit between them.
     */
    public static final int accessibility_custom_action_2 = 2131230745;
    public static final int accessibility_custom_action_20 = 2131230746;
    public static final int accessibility_custom_action_21 = 2131230747;
    public static final int accessibility_custom_action_22 = 2131230748;
    public static final int accessibility_custom_action_23 = 2131230749;
    public static final int accessibility_custom_action_24 = 2131230750;
    public static final int accessibility_custom_action_25 = 2131230751;
    public static final int accessibility_custom_action_26 = 2131230752;
    public static final int accessibility_custom_action_27 = 2131230753;
    public static final int accessibility_custom_action_28 = 2131230754;
    public static final int accessibility_custom_action_29 = 2131230755;
    public static final int accessibility_custom_action_3 = 2131230756;
    public static final int accessibility_custom_action_30 = 2131230757;
    public static final int accessibility_custom_action_31 = 2131230758;
    public static final int accessibility_custom_action_4 = 2131230759;
    public static final int accessibility_custom_action_5 = 2131230760;
    public static final int accessibility_custom_action_6 = 2131230761;
    public static final int accessibility_custom_action_7 = 2131230762;
    public static final int accessibility_custom_action_8 = 2131230763;
    public static final int accessibility_custom_action_9 = 2131230764;
    /**
     * 2131230765 is skipped, so the run ending at 2131230764 does not continue here. Names that
     * are adjacent need not have adjacent values.
     */
    public static final int action0 = 2131230766;
    public static final int action_bar = 2131230767;
    public static final int action_bar_activity_content = 2131230768;
    public static final int action_bar_container = 2131230769;
    public static final int action_bar_root = 2131230770;
    public static final int action_bar_spinner = 2131230771;
    public static final int action_bar_subtitle = 2131230772;
    public static final int action_bar_title = 2131230773;
    public static final int action_container = 2131230774;
    public static final int action_context_bar = 2131230775;
    public static final int action_divider = 2131230776;
    public static final int action_image = 2131230777;
    public static final int action_menu_divider = 2131230778;
    public static final int action_menu_presenter = 2131230779;
    public static final int action_mode_bar = 2131230780;
    public static final int action_mode_bar_stub = 2131230781;
    public static final int action_mode_close_button = 2131230782;
    public static final int action_text = 2131230783;
    public static final int actions = 2131230784;
    public static final int activity_chooser_view_content = 2131230785;
    public static final int add = 2131230786;
    public static final int address = 2131230787;
    public static final int alertTitle = 2131230788;
    /**
     * Values 2131230789 and 2131230790 are skipped. Gaps like this recur, so a value plus one is
     * not always another declared field.
     */
    public static final int anim_duration = 2131230791;
    public static final int anim_listener = 2131230792;
    public static final int anim_type = 2131230793;
    public static final int async = 2131230795;
    public static final int blocking = 2131230801;
    public static final int bottom = 2131230802;
    public static final int buttonPanel = 2131230804;
    public static final int cancel_action = 2131230806;
    public static final int checkBox_dont_show_again = 2131230812;
    public static final int checkbox = 2131230813;
    public static final int checked = 2131230814;
    public static final int chronometer = 2131230817;
    /**
     * The eight color buttons and the three color_picker and color_select fields after them take
     * the gap-free run 2131230822 to 2131230832.
     */
    public static final int color1_button = 2131230822;
    public static final int color2_button = 2131230823;
    public static final int color3_button = 2131230824;
    public static final int color4_button = 2131230825;
    public static final int color5_button = 2131230826;
    public static final int color6_button = 2131230827;
    public static final int color7_button = 2131230828;
    public static final int color8_button = 2131230829;
    public static final int color_picker = 2131230830;
    public static final int color_picker_frame = 2131230831;
    public static final int color_select_button = 2131230832;
    public static final int content = 2131230836;
    public static final int contentPanel = 2131230837;
    public static final int crop_center = 2131230839;
    public static final int custom = 2131230840;
    public static final int customPanel = 2131230841;
    public static final int decor_content_parent = 2131230845;
    /**
     * Blank final whose value, 2131230846, is set in the static block. It still fits the ascending
     * order, between 2131230845 above and 2131230847 below.
     */
    public static final int decrement;
    public static final int default_activity_button = 2131230847;
    public static final int dialog_button = 2131230854;
    public static final int dummy_radiobutton = 2131230860;
    public static final int edit_query = 2131230861;
    public static final int end = 2131230863;
    public static final int end_padder = 2131230864;
    public static final int expand_activities_button = 2131230868;
    public static final int expanded_menu = 2131230869;
    public static final int forever = 2131230879;
    /**
     * frame_circle2_button sorts before frame_circle_button because the character 2 precedes the
     * underscore in string order, and their values 2131230880 and 2131230881 follow that order.
     */
    public static final int frame_circle2_button = 2131230880;
    public static final int frame_circle_button = 2131230881;
    public static final int frame_cross_button = 2131230882;
    public static final int frame_cross_circle2_button = 2131230883;
    public static final int frame_cross_circle_button = 2131230884;
    public static final int frame_cross_quarter_button = 2131230885;
    public static final int frame_frame_button = 2131230886;
    public static final int frame_type_circle = 2131230887;
    public static final int frame_type_circle2 = 2131230888;
    public static final int frame_type_cross_circle = 2131230889;
    public static final int frame_type_cross_circle2 = 2131230890;
    public static final int frame_type_cross_full = 2131230891;
    public static final int frame_type_cross_quarter = 2131230892;
    public static final int frame_type_frame = 2131230893;
    public static final int frame_type_none = 2131230894;
    public static final int group_divider = 2131230897;
    public static final int has_divider = 2131230899;
    public static final int home = 2131230902;
    public static final int horizontal = 2131230904;
    public static final int icon = 2131230905;
    public static final int icon_frame = 2131230906;
    public static final int icon_group = 2131230907;
    public static final int image = 2131230909;
    /**
     * Blank final set to 2131230911, between image at 2131230909 and info at 2131230913.
     */
    public static final int increment;
    public static final int info = 2131230913;
    public static final int input = 2131230914;
    public static final int italic = 2131230917;
    public static final int item_touch_helper_previous_elevation = 2131230918;
    public static final int keep_aspect = 2131230919;
    public static final int left = 2131230924;
    public static final int line1 = 2131230925;
    public static final int line3 = 2131230926;
    public static final int line_width_seekbar = 2131230927;
    public static final int line_width_textview = 2131230928;
    public static final int listMode = 2131230932;
    public static final int list_item = 2131230933;
    public static final int media_actions = 2131230936;
    public static final int mediastorephotoadapter = 2131230937;
    /**
     * Blank final set to 2131230938. The next value, multiply at 2131230969, leaves the widest gap
     * in the class: the 30 values from 2131230939 to 2131230968 are unused.
     */
    public static final int message;
    public static final int multiply = 2131230969;
    public static final int name = 2131230970;
    public static final int none = 2131230976;
    public static final int normal = 2131230977;
    public static final int notification_background = 2131230978;
    public static final int notification_main_column = 2131230979;
    public static final int notification_main_column_container = 2131230980;
    public static final int off = 2131230981;
    public static final int on = 2131230982;
    public static final int parentPanel = 2131230990;
    public static final int position = 2131230997;
    public static final int progress_circular = 2131230999;
    public static final int progress_horizontal = 2131231000;
    public static final int radio = 2131231001;
    public static final int recycler_view = 2131231005;
    public static final int right = 2131231006;
    public static final int right_icon = 2131231007;
    public static final int right_side = 2131231008;
    /**
     * The scale fields, the four radio fields and screen take the gap-free run 2131231017 to
     * 2131231024.
     */
    public static final int scale_inch = 2131231017;
    public static final int scale_mm = 2131231018;
    public static final int scale_none = 2131231019;
    public static final int scale_type_inch_radiobutton = 2131231020;
    public static final int scale_type_mm_radiobutton = 2131231021;
    public static final int scale_type_non_radiobutton = 2131231022;
    public static final int scale_type_radiogroup = 2131231023;
    public static final int screen = 2131231024;
    public static final int scrollIndicatorDown = 2131231026;
    public static final int scrollIndicatorUp = 2131231027;
    public static final int scrollView = 2131231028;
    public static final int search_badge = 2131231030;
    public static final int search_bar = 2131231031;
    public static final int search_button = 2131231032;
    public static final int search_close_btn = 2131231033;
    public static final int search_edit_frame = 2131231034;
    public static final int search_go_btn = 2131231035;
    public static final int search_mag_icon = 2131231036;
    public static final int search_plate = 2131231037;
    public static final int search_src_text = 2131231038;
    public static final int search_voice_btn = 2131231039;
    /**
     * Blank final set to 2131231040, which falls inside the gap-free run 2131231030 to 2131231045
     * that spans the search fields through select_dialog_listview.
     */
    public static final int seekbar;
    public static final int seekbar_value = 2131231041;
    /**
     * Blank final set to 2131231042, between seekbar_value at 2131231041 and select1 at
     * 2131231043.
     */
    public static final int seekbar_value_label;
    public static final int select1 = 2131231043;
    public static final int select2 = 2131231044;
    public static final int select_dialog_listview = 2131231045;
    public static final int shortcut = 2131231051;
    public static final int single1 = 2131231056;
    public static final int single2 = 2131231057;
    public static final int spacer = 2131231065;
    public static final int spinner = 2131231066;
    public static final int split = 2131231068;
    public static final int split_action_bar = 2131231069;
    public static final int src_atop = 2131231072;
    public static final int src_in = 2131231073;
    public static final int src_over = 2131231074;
    public static final int start = 2131231076;
    public static final int status_bar_latest_event_content = 2131231080;
    public static final int stretch_to_fit = 2131231082;
    public static final int submenuarrow = 2131231083;
    public static final int submit_area = 2131231084;
    /**
     * Last of the six blank finals, set to 2131231085. 2131231086 is then skipped before
     * switchWidget at 2131231087.
     */
    public static final int subtitle;
    public static final int switchWidget = 2131231087;
    public static final int tabMode = 2131231088;
    /**
     * The eight tag_ fields take the consecutive values 2131231089 to 2131231096.
     */
    public static final int tag_accessibility_actions = 2131231089;
    public static final int tag_accessibility_clickable_spans = 2131231090;
    public static final int tag_accessibility_heading = 2131231091;
    public static final int tag_accessibility_pane_title = 2131231092;
    public static final int tag_screen_reader_focusable = 2131231093;
    public static final int tag_transition_group = 2131231094;
    public static final int tag_unhandled_key_event_manager = 2131231095;
    public static final int tag_unhandled_key_listeners = 2131231096;
    public static final int text = 2131231100;
    public static final int text2 = 2131231101;
    public static final int textSpacerNoButtons = 2131231103;
    public static final int textSpacerNoTitle = 2131231104;
    public static final int thumbnail = 2131231113;
    public static final int time = 2131231114;
    public static final int title = 2131231115;
    public static final int titleDividerNoCustom = 2131231116;
    public static final int title_template = 2131231117;
    public static final int top = 2131231119;
    public static final int topPanel = 2131231120;
    public static final int unchecked = 2131231127;
    public static final int uniform = 2131231128;
    public static final int up = 2131231130;
    public static final int vertical = 2131231139;
    /**
     * Last and largest value, 2131231146, seven above vertical at 2131231139.
     */
    public static final int wrap_content = 2131231146;

    static {
        // Runs once, when the class is initialized. Each value fills the slot its field's position
        // leaves in the ascending sequence, so the table stays sorted by value.
        decrement = 2131230846;
        increment = 2131230911;
        message = 2131230938;
        seekbar = 2131231040;
        seekbar_value_label = 2131231042;
        subtitle = 2131231085;
    }
}
