package unnamed;

import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.b;

/**
 * Copies its own visibility and/or elevation onto the widgets it refers to in the parent
 * ConstraintLayout.
 */
public abstract class ConstraintVisibilityHelper extends b {
    public boolean applyVisibility = false;
    public boolean applyElevation = false;

    @Override
    public void i(ConstraintLayout container) {
        h(container);
    }

    @Override
    public void m(AttributeSet attrs) {
        super.m(attrs);

        // Each flag is set only if its attribute appears in XML. Without either attribute, the
        // widgets are never touched.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, LayoutStyleable.layoutAttrs);
            final int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = a.getIndex(i);
                if (attr == LayoutStyleable.layoutVisibility) {
                    applyVisibility = true;
                } else if (attr == LayoutStyleable.layoutElevation) {
                    applyElevation = true;
                }
            }
            // TypedArray must be recycled once read.
            a.recycle();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (applyVisibility || applyElevation) {
            // find widgets in the parent and set their visibilities
            ViewParent parent = getParent();

            if (parent instanceof ConstraintLayout) {
                ConstraintLayout layout = (ConstraintLayout) parent;
                int visibility = getVisibility();
                float elevation = 0;
                // Elevation exists from API 21 only; below that it stays 0, so no elevation is
                // passed on.
                if (Build.VERSION.SDK_INT >= 21) {
                    elevation = getElevation();
                }
                for (int i = 0; i < c; i++) {
                    int id = b[i];
                    View view = layout.l(id);
                    if (view != null) {
                        if (applyVisibility) {
                            view.setVisibility(visibility);
                        }
                        if (applyElevation && elevation > 0) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                // Adds to the widget's current translationZ rather than replacing
                                // it, so each attach raises it by the elevation again.
                                view.setTranslationZ(view.getTranslationZ() + elevation);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setElevation(float elevation) {
        super.setElevation(elevation);
        g();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        g();
    }

    /**
     * Intentionally does nothing.
     */
    public void measure(ConstraintLayoutState parent, int widthMode, int heightMode) {
    }

    protected ConstraintVisibilityHelper() {
        super(null);
    }
}
