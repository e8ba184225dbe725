package co.hashtap.showcaseview;

import android.widget.RelativeLayout;

/**
 * Public contract for a showcase overlay. Callers configure it with these setters, then call
 * show() and hide(). isShowing() and isHighlightTarget() read back that state.
 */
public interface ShowcaseViewApi {
    /**
     * Sets the style of the Showcase.
     *
     * @param style The style to apply
     */
    void setStyle(int style);

    /**
     * Sets whether the Showcase consumes touch events.
     *
     * @param blockTouches True to block, false to allow touches to go through
     */
    void setBlocksTouches(boolean blockTouches);

    /**
     * Set the text that appears on top of the Showcase.
     *
     * @param contentTitle The title text to be displayed
     */
    void setContentTitle(CharSequence contentTitle);

    /**
     * Set the details text that appears just beneath the content title
     *
     * @param detailsText The description text to be displays
     */
    void setContentText(CharSequence detailsText);

    /**
     * Set the position of the 'Next' text button
     *
     * @param layoutParams Only RelativeLayout position rules have any effect
     */
    void setNextButtonPosition(RelativeLayout.LayoutParams layoutParams);

    /**
     * Set the position of the close button
     *
     * @param layoutParams Only RelativeLayout position rules have any effect
     */
    void setCloseButtonPosition(RelativeLayout.LayoutParams layoutParams);

    /**
     * Sets whether clicking outside of this Showcase hides it.
     * <p>
     * Use {@link #setCloseButtonPosition(RelativeLayout.LayoutParams)} to adjust the position of the close button.
     *
     * @param hideOnTouchOutside True to hide, false otherwise
     */
    void setHideOnTouchOutside(boolean hideOnTouchOutside);

    /**
     * Whether to draw on the real center of the Target
     *
     * @param onTarget True to draw on the target, false to draw on the central edge
     */
    void setHighlightTarget(boolean onTarget);

    /**
     * Whether the Target is drawn on the real center of the Target
     * or on the central edge
     *
     * @return True if drawn on the Target center, false otherwise
     */
    boolean isHighlightTarget();

    /**
     * Draw ShowcaseView to the window
     */
    void show();

    /**
     * Hide the ShowcaseView
     */
    void hide();

    /**
     * Returns whether the Showcase is visible or not.
     *
     * @return True if visible, false otherwise
     */
    boolean isShowing();
}
