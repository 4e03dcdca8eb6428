/*
 * Maps names to fixed int identifiers in three runs of consecutive values: 2131099738 to 741, 749
 * to 930, and 946 to 953. Every value is distinct, and within each run the values follow the
 * alphabetical order of the names. Most fields are compile-time constants that are copied into
 * callers when they compile. The eight hndialog fields are blank finals that the static block
 * sets, so they are read from this class at run time.
 */
package app.resources;

public final class DimenIds {
    /**
     * The run starts at 2131099738, and these four take 738 to 741; the next value used here is
     * 2131099749, so 742 to 748 are not assigned in this class.
     */
    public static final int download_bar_height = 2131099738;
    public static final int download_bar_item_icon_size = 2131099739;
    public static final int download_bar_item_min_text = 2131099740;
    public static final int download_bar_item_text = 2131099741;
    /**
     * The eight hndialog fields get no value here and are filled in the static block, so they are
     * not constant expressions. They can't serve as switch case labels, and other classes read
     * them at run time instead of having the number copied in. Their values, 2131099749 to
     * 2131099756, follow the same alphabetical order as these lines, from button_height_small at
     * 749 to title_height_small at 756.
     */
    public static final int hndialog_button_height_small;
    public static final int hndialog_button_vertical_margin_small;
    public static final int hndialog_card_margin_increase;
    public static final int hndialog_card_padding_decrease;
    public static final int hndialog_horizontal_padding_decrease;
    public static final int hndialog_small_height;
    public static final int hndialog_small_width;
    public static final int hndialog_title_height_small;
    /**
     * The literal constants resume at 2131099757, right after the last hndialog value, so the run
     * from 749 upward has no gap.
     */
    public static final int hnhover_default_corner_radius = 2131099757;
    /**
     * Five click-effect entries take 758 to 762 in name order: alpha_magic, then corner_radius,
     * then the max and min scale entries, with other_alpha last.
     */
    public static final int hwclickeffic_default_alpha_magic = 2131099758;
    public static final int hwclickeffic_default_corner_radius_magic = 2131099759;
    public static final int hwclickeffic_default_max_rec_scale_magic = 2131099760;
    public static final int hwclickeffic_default_min_rec_scale_magic = 2131099761;
    public static final int hwclickeffic_other_alpha_magic = 2131099762;
    public static final int hwcommon_focused_path_padding = 2131099763;
    /**
     * The three line spacings are ordered l, m, s by name, giving 764, 765 and 766, so the id
     * order says nothing about which spacing is larger.
     */
    public static final int linespacing_l = 2131099764;
    public static final int linespacing_m = 2131099765;
    public static final int linespacing_s = 2131099766;
    /**
     * The corner radius group holds 38 constants, 2131099767 to 2131099804, one apart in name
     * order; for example button is 769, button_large is 770 and button_small is 771.
     */
    public static final int magic_corner_radius_badge = 2131099767;
    public static final int magic_corner_radius_banner = 2131099768;
    public static final int magic_corner_radius_button = 2131099769;
    public static final int magic_corner_radius_button_large = 2131099770;
    public static final int magic_corner_radius_button_small = 2131099771;
    public static final int magic_corner_radius_card = 2131099772;
    public static final int magic_corner_radius_checkbox = 2131099773;
    public static final int magic_corner_radius_chips = 2131099774;
    public static final int magic_corner_radius_clicked = 2131099775;
    public static final int magic_corner_radius_dialog = 2131099776;
    public static final int magic_corner_radius_floatingcapsule_large = 2131099777;
    public static final int magic_corner_radius_floatingcapsule_medium = 2131099778;
    public static final int magic_corner_radius_floatingcapsule_small = 2131099779;
    public static final int magic_corner_radius_grid = 2131099780;
    public static final int magic_corner_radius_icon = 2131099781;
    public static final int magic_corner_radius_inputbox = 2131099782;
    public static final int magic_corner_radius_large = 2131099783;
    public static final int magic_corner_radius_launchercard_large = 2131099784;
    public static final int magic_corner_radius_launchercard_medium = 2131099785;
    public static final int magic_corner_radius_launchercard_small = 2131099786;
    public static final int magic_corner_radius_launchercard_xsmall = 2131099787;
    public static final int magic_corner_radius_listcard = 2131099788;
    public static final int magic_corner_radius_mark = 2131099789;
    public static final int magic_corner_radius_mediums = 2131099790;
    public static final int magic_corner_radius_notification = 2131099791;
    public static final int magic_corner_radius_popwindow = 2131099792;
    public static final int magic_corner_radius_progressbar = 2131099793;
    public static final int magic_corner_radius_segmentedpickeractivateditem = 2131099794;
    public static final int magic_corner_radius_segmentedpickerbg = 2131099795;
    public static final int magic_corner_radius_small = 2131099796;
    public static final int magic_corner_radius_subtab = 2131099797;
    public static final int magic_corner_radius_switchbar = 2131099798;
    public static final int magic_corner_radius_textclickeffect = 2131099799;
    public static final int magic_corner_radius_toast = 2131099800;
    public static final int magic_corner_radius_toggle = 2131099801;
    public static final int magic_corner_radius_tooltips = 2131099802;
    public static final int magic_corner_radius_xlarge = 2131099803;
    public static final int magic_corner_radius_xsmal = 2131099804;
    /**
     * The dimens group has 43 values, 2131099805 to 2131099847; card_end, card_middle and
     * card_start sort before default_bottom_fixed, so the card entries come first at 805 to 807.
     */
    public static final int magic_dimens_card_end = 2131099805;
    public static final int magic_dimens_card_middle = 2131099806;
    public static final int magic_dimens_card_start = 2131099807;
    public static final int magic_dimens_default_bottom_fixed = 2131099808;
    public static final int magic_dimens_default_bottom_flexible = 2131099809;
    public static final int magic_dimens_default_end = 2131099810;
    public static final int magic_dimens_default_start = 2131099811;
    public static final int magic_dimens_default_top = 2131099812;
    public static final int magic_dimens_dialog_bottom = 2131099813;
    public static final int magic_dimens_dialog_end = 2131099814;
    public static final int magic_dimens_dialog_start = 2131099815;
    /**
     * A numbered variant sorts straight after its base name, so element_horizontal_large is 816,
     * large_2 is 817, and middle follows at 818.
     */
    public static final int magic_dimens_element_horizontal_large = 2131099816;
    public static final int magic_dimens_element_horizontal_large_2 = 2131099817;
    public static final int magic_dimens_element_horizontal_middle = 2131099818;
    public static final int magic_dimens_element_horizontal_middle_2 = 2131099819;
    public static final int magic_dimens_element_horizontal_small = 2131099820;
    public static final int magic_dimens_element_horizontal_xlarge = 2131099821;
    public static final int magic_dimens_element_horizontal_xsmall = 2131099822;
    public static final int magic_dimens_element_horizontal_xxlarge = 2131099823;
    public static final int magic_dimens_element_vertical_large = 2131099824;
    public static final int magic_dimens_element_vertical_large_2 = 2131099825;
    public static final int magic_dimens_element_vertical_middle = 2131099826;
    public static final int magic_dimens_element_vertical_middle_2 = 2131099827;
    public static final int magic_dimens_element_vertical_small = 2131099828;
    public static final int magic_dimens_element_vertical_xlarge = 2131099829;
    public static final int magic_dimens_element_vertical_xsmall = 2131099830;
    public static final int magic_dimens_element_vertical_xxlarge = 2131099831;
    public static final int magic_dimens_listcard_middle = 2131099832;
    public static final int magic_dimens_listcard_padding_bottom = 2131099833;
    public static final int magic_dimens_listcard_padding_end = 2131099834;
    public static final int magic_dimens_listcard_padding_start = 2131099835;
    public static final int magic_dimens_listcard_padding_top = 2131099836;
    public static final int magic_dimens_max_end = 2131099837;
    public static final int magic_dimens_max_start = 2131099838;
    public static final int magic_dimens_notification_end = 2131099839;
    public static final int magic_dimens_notification_start = 2131099840;
    public static final int magic_dimens_text_horizontal = 2131099841;
    public static final int magic_dimens_text_margin_fifth = 2131099842;
    public static final int magic_dimens_text_margin_fourth = 2131099843;
    public static final int magic_dimens_text_margin_primary = 2131099844;
    public static final int magic_dimens_text_margin_secondary = 2131099845;
    public static final int magic_dimens_text_margin_tertiary = 2131099846;
    public static final int magic_dimens_text_vertical = 2131099847;
    /**
     * The alpha entries come in triples of base, _dark and _translucent at three consecutive
     * values, e.g. disabled_alpha 848, _dark 849, _translucent 850. The same pattern repeats for
     * divider, highlight_bg, listcard_highlight_bg, normal_bg, the four content alphas and
     * tips_bg.
     */
    public static final int magic_disabled_alpha = 2131099848;
    public static final int magic_disabled_alpha_dark = 2131099849;
    public static final int magic_disabled_alpha_translucent = 2131099850;
    public static final int magic_divider_alpha = 2131099851;
    public static final int magic_divider_alpha_dark = 2131099852;
    public static final int magic_divider_alpha_translucent = 2131099853;
    public static final int magic_highlight_bg_alpha = 2131099854;
    public static final int magic_highlight_bg_alpha_dark = 2131099855;
    public static final int magic_highlight_bg_alpha_translucent = 2131099856;
    /**
     * These two single entries sit between the highlight_bg and listcard triples because
     * horizontal sorts between those names: bolded_divider_height is 857 and divider_height is
     * 858.
     */
    public static final int magic_horizontal_bolded_divider_height = 2131099857;
    public static final int magic_horizontal_divider_height = 2131099858;
    public static final int magic_listcard_highlight_bg_alpha = 2131099859;
    public static final int magic_listcard_highlight_bg_alpha_dark = 2131099860;
    public static final int magic_listcard_highlight_bg_alpha_translucent = 2131099861;
    /**
     * Twelve master text entries use 862 to 873 in name order: body, caption, display 1 to 5,
     * subtitle, then title. The primary set below has the same layout, with its content alpha
     * triple placed among them.
     */
    public static final int magic_master_body_1 = 2131099862;
    public static final int magic_master_body_2 = 2131099863;
    public static final int magic_master_caption_1 = 2131099864;
    public static final int magic_master_caption_2 = 2131099865;
    public static final int magic_master_display_1 = 2131099866;
    public static final int magic_master_display_2 = 2131099867;
    public static final int magic_master_display_3 = 2131099868;
    public static final int magic_master_display_4 = 2131099869;
    public static final int magic_master_display_5 = 2131099870;
    public static final int magic_master_subtitle = 2131099871;
    public static final int magic_master_title_1 = 2131099872;
    public static final int magic_master_title_2 = 2131099873;
    public static final int magic_normal_bg_alpha = 2131099874;
    public static final int magic_normal_bg_alpha_dark = 2131099875;
    public static final int magic_normal_bg_alpha_translucent = 2131099876;
    public static final int magic_primary_body_1 = 2131099877;
    public static final int magic_primary_body_2 = 2131099878;
    public static final int magic_primary_caption_1 = 2131099879;
    public static final int magic_primary_caption_2 = 2131099880;
    /**
     * The primary content alpha triple lands at 881 to 883, between caption_2 at 880 and display_1
     * at 884, because the name order decides each value, not grouping by purpose.
     */
    public static final int magic_primary_content_alpha = 2131099881;
    public static final int magic_primary_content_alpha_dark = 2131099882;
    public static final int magic_primary_content_alpha_translucent = 2131099883;
    public static final int magic_primary_display_1 = 2131099884;
    public static final int magic_primary_display_2 = 2131099885;
    public static final int magic_primary_display_3 = 2131099886;
    public static final int magic_primary_display_4 = 2131099887;
    public static final int magic_primary_display_5 = 2131099888;
    public static final int magic_primary_subtitle = 2131099889;
    public static final int magic_primary_title_1 = 2131099890;
    public static final int magic_primary_title_2 = 2131099891;
    /**
     * The quaternary, secondary and tertiary content alphas follow at 892 to 900, again ordered by
     * name and not by rank.
     */
    public static final int magic_quaternary_content_alpha = 2131099892;
    public static final int magic_quaternary_content_alpha_dark = 2131099893;
    public static final int magic_quaternary_content_alpha_translucent = 2131099894;
    public static final int magic_secondary_content_alpha = 2131099895;
    public static final int magic_secondary_content_alpha_dark = 2131099896;
    public static final int magic_secondary_content_alpha_translucent = 2131099897;
    public static final int magic_tertiary_content_alpha = 2131099898;
    public static final int magic_tertiary_content_alpha_dark = 2131099899;
    public static final int magic_tertiary_content_alpha_translucent = 2131099900;
    /**
     * The 22 text sizes take 901 to 922; the unnumbered caption at 906 comes before caption1 at
     * 907, and headline1 to headline8 fill 909 to 916.
     */
    public static final int magic_text_size_body1 = 2131099901;
    public static final int magic_text_size_body2 = 2131099902;
    public static final int magic_text_size_body3 = 2131099903;
    public static final int magic_text_size_button1 = 2131099904;
    public static final int magic_text_size_button2 = 2131099905;
    public static final int magic_text_size_caption = 2131099906;
    public static final int magic_text_size_caption1 = 2131099907;
    public static final int magic_text_size_chart1 = 2131099908;
    public static final int magic_text_size_headline1 = 2131099909;
    public static final int magic_text_size_headline2 = 2131099910;
    public static final int magic_text_size_headline3 = 2131099911;
    public static final int magic_text_size_headline4 = 2131099912;
    public static final int magic_text_size_headline5 = 2131099913;
    public static final int magic_text_size_headline6 = 2131099914;
    public static final int magic_text_size_headline7 = 2131099915;
    public static final int magic_text_size_headline8 = 2131099916;
    public static final int magic_text_size_overline = 2131099917;
    public static final int magic_text_size_space_large = 2131099918;
    public static final int magic_text_size_space_short = 2131099919;
    public static final int magic_text_size_subtitle1 = 2131099920;
    public static final int magic_text_size_subtitle2 = 2131099921;
    public static final int magic_text_size_subtitle3 = 2131099922;
    public static final int magic_tips_bg_alpha = 2131099923;
    public static final int magic_tips_bg_alpha_dark = 2131099924;
    public static final int magic_tips_bg_alpha_translucent = 2131099925;
    /**
     * The margin sizes are in name order, so xl at 929 comes before xs at 930 and the ids don't
     * rise with size; margin_xs at 2131099930 ends the long run.
     */
    public static final int margin_l = 2131099926;
    public static final int margin_m = 2131099927;
    public static final int margin_s = 2131099928;
    public static final int margin_xl = 2131099929;
    public static final int margin_xs = 2131099930;
    /**
     * The padding values restart at 2131099946, sixteen past margin_xs, so no constant here uses
     * 931 to 945; an id can't be found by counting from margin_xs across this jump.
     */
    public static final int padding_l = 2131099946;
    public static final int padding_m = 2131099947;
    public static final int padding_s = 2131099948;
    public static final int padding_xl = 2131099949;
    public static final int padding_xs = 2131099950;
    /**
     * The three radii end the class at 951 to 953, right after padding_xs at 950.
     */
    public static final int radius_l = 2131099951;
    public static final int radius_m = 2131099952;
    public static final int radius_s = 2131099953;

    static {
        // Each blank final must be assigned exactly once here, or the class won't compile. The
        // assignments run in a different order from the declarations, which doesn't matter because
        // none of them reads another field. Reading any of these from outside first runs this
        // block, so callers get the assigned values and not the default 0.
        hndialog_small_width = 2131099755;
        hndialog_button_height_small = 2131099749;
        hndialog_title_height_small = 2131099756;
        hndialog_card_margin_increase = 2131099751;
        hndialog_card_padding_decrease = 2131099752;
        hndialog_horizontal_padding_decrease = 2131099753;
        hndialog_button_vertical_margin_small = 2131099750;
        hndialog_small_height = 2131099754;
    }

}
