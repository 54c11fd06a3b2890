/*
 * Defines the same drawable ids as DrawableIds for the common_google_signin_btn,
 * common_full_open_on_phone and googleg fields only, as static final int compile-time constants.
 */
package external.google.signin.buttons.resources;

public final class SignInDrawableIds {

    /**
     * Each value in this class equals the value of the field of the same name in DrawableIds, so a
     * change to one class leaves the other unchanged.
     */
    public static final int common_full_open_on_phone = 2131230838;

    public static final int common_google_signin_btn_icon_dark = 2131230839;

    public static final int common_google_signin_btn_icon_dark_focused = 2131230840;

    public static final int common_google_signin_btn_icon_dark_normal = 2131230841;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230842;

    public static final int common_google_signin_btn_icon_disabled = 2131230843;

    public static final int common_google_signin_btn_icon_light = 2131230844;

    public static final int common_google_signin_btn_icon_light_focused = 2131230845;

    public static final int common_google_signin_btn_icon_light_normal = 2131230846;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131230847;

    /**
     * The text entries continue the icon entries' numbering without a break, starting at
     * 2131230848.
     */
    public static final int common_google_signin_btn_text_dark = 2131230848;

    public static final int common_google_signin_btn_text_dark_focused = 2131230849;

    public static final int common_google_signin_btn_text_dark_normal = 2131230850;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131230851;

    public static final int common_google_signin_btn_text_disabled = 2131230852;

    public static final int common_google_signin_btn_text_light = 2131230853;

    public static final int common_google_signin_btn_text_light_focused = 2131230854;

    public static final int common_google_signin_btn_text_light_normal = 2131230855;

    public static final int common_google_signin_btn_text_light_normal_background = 2131230856;

    /**
     * The googleg values are 2131230865 and 2131230866, skipping the numbers between them and
     * 2131230856 above.
     */
    public static final int googleg_disabled_color_18 = 2131230865;

    public static final int googleg_standard_color_18 = 2131230866;

}
