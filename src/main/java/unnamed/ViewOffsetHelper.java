package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Keeps a view shifted by a chosen offset from the position it had at its last layout.
 */
public class ViewOffsetHelper {

    public final View view;

    public int layoutTop;
    public int layoutLeft;
    public int topAndBottomOffset;
    public int leftAndRightOffset;

    public boolean topAndBottomEnabled = true;
    public boolean leftAndRightEnabled = true;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    /**
     * Moves by the gap between the wanted offset and the current shift, so repeated calls do not
     * add up. For example, layoutTop 10, top now 15 and offset 8 move it by 3, to top 18.
     */
    public void applyOffsets() {
        ViewCompat.offsetTopAndBottom(view,
                topAndBottomOffset - (view.getTop() - layoutTop));
        ViewCompat.offsetLeftAndRight(view,
                leftAndRightOffset - (view.getLeft() - layoutLeft));
    }


    /**
     * Must run after every layout and before applyOffsets; otherwise offsets are measured from a
     * stale base.
     */
    public void onViewLayout() {
        // Now grab the intended top
        layoutTop = view.getTop();
        layoutLeft = view.getLeft();
    }

    /**
     * Set the top and bottom offset for this {@link ViewOffsetHelper}'s view.
     *
     * @param offset the offset in pixels to set
     * @return true if the offset has changed
     */
    public boolean setTopAndBottomOffset(int offset) {
        // While this axis is disabled, new offsets are ignored and false is returned.
        if (topAndBottomEnabled && this.topAndBottomOffset != offset) {
            this.topAndBottomOffset = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    /**
     * Set the left and right offset for this {@link ViewOffsetHelper}'s view.
     *
     * @param offset the offset in pixels to set
     * @return true if the offset has changed
     */
    public boolean setLeftAndRightOffset(int offset) {
        if (leftAndRightEnabled && this.leftAndRightOffset != offset) {
            this.leftAndRightOffset = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    public int getTopAndBottomOffset() {
        return topAndBottomOffset;
    }

}
