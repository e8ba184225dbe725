package co.hashtap.showcaseview;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 */

public final class R {
    
    public static final class attr {
        public static int showcaseViewStyle=0x7f010000;
        public static int sv_backgroundColor=0x7f010001;
        public static int sv_buttonBackgroundColor=0x7f010004;
        public static int sv_buttonForegroundColor=0x7f010005;
        public static int sv_buttonText=0x7f010006;
        public static int sv_detailTextAppearance=0x7f010007;
        public static int sv_detailTextColor=0x7f010002;
        public static int sv_showcaseColor=0x7f010009;
        public static int sv_tintButtonColor=0x7f01000a;
        public static int sv_titleTextAppearance=0x7f010008;
        public static int sv_titleTextColor=0x7f010003;
    }
    
    
    public static final class color {
        public static int accent=0x7f040000;
        public static int black_overlay=0x7f040001;
        public static int error=0x7f040002;
        public static int follower_text_background=0x7f040003;
        public static int item_activated_color=0x7f040004;
        public static int item_border_color=0x7f040005;
        public static int item_default_color=0x7f040006;
        public static int item_pressed_color=0x7f040007;
        public static int primary=0x7f040008;
        public static int primary_dark=0x7f040009;
        public static int tag_highlight=0x7f04000a;
        public static int text_primary=0x7f04000b;
        public static int text_secondary=0x7f04000c;
        public static int whitesmoke_dark=0x7f04000d;
    }
    
    
    public static final class dimen {
        public static int action_bar_offset=0x7f050000;
        public static int button_margin=0x7f050001;
        public static int showcase_radius=0x7f050002;
        public static int showcase_radius_highlight=0x7f050003;
        public static int showcase_radius_inner=0x7f050004;
        public static int showcase_radius_outer=0x7f050005;
        public static int text_padding=0x7f050006;
    }
    
    
    public static final class drawable {
        public static int btn_cling_normal=0x7f020000;
        public static int btn_cling_pressed=0x7f020001;
        public static int button=0x7f020002;
        public static int button_normal=0x7f020003;
        public static int clickable_background=0x7f020004;
        public static int cling=0x7f020005;
        public static int cling_bleached=0x7f020006;
        public static int cling_button_bg=0x7f020007;
        public static int hand=0x7f020008;
        public static int ic_fa_times=0x7f020009;
    }
    
    
    public static final class id {
        public static int body=0x7f060004;
        public static int control=0x7f060008;
        public static int scrollView=0x7f060005;
        public static int showcase=0x7f060003;
        public static int showcase_button=0x7f060000;
        public static int showcase_sub_text=0x7f060001;
        public static int showcase_title_text=0x7f060002;
        public static int sv_close=0x7f060009;
        public static int sv_next=0x7f06000a;
        public static int sv_text=0x7f060007;
        public static int sv_title=0x7f060006;
    }
    
    
    public static final class layout {
        public static int handy=0x7f030000;
        public static int showcase_button=0x7f030001;
        public static int showcase_view=0x7f030002;
    }
    
    
    public static final class string {
        public static int ok=0x7f070000;
    }
    
    
    public static final class style {
        public static int ShowcaseButton=0x7f080000;
        public static int ShowcaseView=0x7f080001;
        public static int ShowcaseView_Light=0x7f080002;
        public static int TextAppearance_ShowcaseView_Detail=0x7f080003;
        public static int TextAppearance_ShowcaseView_Detail_Light=0x7f080004;
        public static int TextAppearance_ShowcaseView_Title=0x7f080005;
        public static int TextAppearance_ShowcaseView_Title_Light=0x7f080006;
    }
    
    
    public static final class styleable {
        /** Attributes that can be used with a CustomTheme.
         <p>Includes the following attributes:</p>
         <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #CustomTheme_showcaseViewStyle co.hashtap.showcaseview:showcaseViewStyle}</code></td><td></td></tr>
         </table>
         @see #CustomTheme_showcaseViewStyle
         */
        public static final int[] CustomTheme={
            0x7f010000
        };
        /**
         * <p>This symbol is the offset where the {@link R.attr#showcaseViewStyle}
         * attribute's value can be found in the {@link #CustomTheme} array.
         *
         */
        public static int CustomTheme_showcaseViewStyle=0;
        /** Attributes that can be used with a ShowcaseView.
         <p>Includes the following attributes:</p>
         <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #ShowcaseView_sv_backgroundColor co.hashtap.showcaseview:sv_backgroundColor}</code></td><td>The color of the background "blocker"</td></tr>
          <tr><td><code>{@link #ShowcaseView_sv_detailTextColor co.hashtap.showcaseview:sv_detailTextColor}</code></td><td>The detail text color of the showcase view.</td></tr>
          <tr><td><code>{@link #ShowcaseView_sv_titleTextColor co.hashtap.showcaseview:sv_titleTextColor}</code></td><td>The title text color of the showcase view.</td></tr>
          <tr><td><code>{@link #ShowcaseView_sv_buttonBackgroundColor co.hashtap.showcaseview:sv_buttonBackgroundColor}</code></td><td>The background color of the button.</td></tr>
          <tr><td><code>{@link #ShowcaseView_sv_buttonForegroundColor co.hashtap.showcaseview:sv_buttonForegroundColor}</code></td><td>The foreground color of the button.</td></tr>
          <tr><td><code>{@link #ShowcaseView_sv_buttonText co.hashtap.showcaseview:sv_buttonText}</code></td><td>The text that will be displayed on the button.</td></tr>
          <tr><td><code>{@link #ShowcaseView_sv_detailTextAppearance co.hashtap.showcaseview:sv_detailTextAppearance}</code></td><td>The text appearance of the showcase view description.</td></tr>
          <tr><td><code>{@link #ShowcaseView_sv_titleTextAppearance co.hashtap.showcaseview:sv_titleTextAppearance}</code></td><td>The text appearance of the showcase view title.</td></tr>
          <tr><td><code>{@link #ShowcaseView_sv_showcaseColor co.hashtap.showcaseview:sv_showcaseColor}</code></td><td>The color of the showcase content "blocker".</td></tr>
          <tr><td><code>{@link #ShowcaseView_sv_tintButtonColor co.hashtap.showcaseview:sv_tintButtonColor}</code></td><td>To tint the button color or not.</td></tr>
         </table>
         @see #ShowcaseView_sv_backgroundColor
         @see #ShowcaseView_sv_detailTextColor
         @see #ShowcaseView_sv_titleTextColor
         @see #ShowcaseView_sv_buttonBackgroundColor
         @see #ShowcaseView_sv_buttonForegroundColor
         @see #ShowcaseView_sv_buttonText
         @see #ShowcaseView_sv_detailTextAppearance
         @see #ShowcaseView_sv_titleTextAppearance
         @see #ShowcaseView_sv_showcaseColor
         @see #ShowcaseView_sv_tintButtonColor
         */
        public static final int[] ShowcaseView={
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
            0x7f010009, 0x7f01000a
        };
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_backgroundColor}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: The color of the background "blocker"
         *
         */
        public static int ShowcaseView_sv_backgroundColor=0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_buttonBackgroundColor}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: The background color of the button.
         *
         */
        public static int ShowcaseView_sv_buttonBackgroundColor=3;
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_buttonForegroundColor}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: The foreground color of the button.
         *
         */
        public static int ShowcaseView_sv_buttonForegroundColor=4;
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_buttonText}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: The text that will be displayed on the button.
         *
         */
        public static int ShowcaseView_sv_buttonText=5;
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_detailTextAppearance}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: The text appearance of the showcase view description.
         *
         */
        public static int ShowcaseView_sv_detailTextAppearance=6;
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_detailTextColor}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: The detail text color of the showcase view.
         *
         */
        public static int ShowcaseView_sv_detailTextColor=1;
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_showcaseColor}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: The color of the showcase content "blocker".
         *
         */
        public static int ShowcaseView_sv_showcaseColor=8;
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_tintButtonColor}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: To tint the button color or not.
         *
         */
        public static int ShowcaseView_sv_tintButtonColor=9;
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_titleTextAppearance}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: The text appearance of the showcase view title.
         *
         */
        public static int ShowcaseView_sv_titleTextAppearance=7;
        /**
         * <p>This symbol is the offset where the {@link R.attr#sv_titleTextColor}
         * attribute's value can be found in the {@link #ShowcaseView} array.
         *
         * <p>Description: The title text color of the showcase view.
         *
         */
        public static int ShowcaseView_sv_titleTextColor=2;
    }
}
