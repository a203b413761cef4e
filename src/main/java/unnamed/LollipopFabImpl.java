package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Lollipop-specific FloatingActionButton implementation
 */
public class LollipopFabImpl extends a
{
    public LollipopFabImpl(FloatingActionButton view, ShadowDelegate shadowDelegate)
    {
        super(view, shadowDelegate);
    }

    @Override
    public boolean W()
    {
        return w.b() || !Y();
    }

    @Override
    public void r(Rect padding)
    {
        if (w.b())
        {
            super.r(padding);
        }
        else
        {
            if (Y())
            {
                padding.set(
                    0,
                    0,
                    0,
                    0
                );
            }
            else
            {
                // Half the gap between j and the size dimension goes on every side. For example,
                // 56 and 40 give 8; an odd gap truncates, so 57 and 40 also give 8.
                int horizontalPadding = (j - v.getSizeDimension()) / 2;
                padding.set(
                    horizontalPadding,
                    horizontalPadding,
                    horizontalPadding,
                    horizontalPadding
                );
            }
        }
    }

    @Override
    public boolean I()
    {
        return false;
    }

    @Override
    public void A()
    {
        c0();
    }

    @Override
    public void a0()
    {

    }

    @Override
    public void y()
    {

    }

    @Override
    public void S(ColorStateList csl)
    {
        if (c instanceof RippleDrawable)
        {
            ((RippleDrawable) c).setColor(fs.a(csl));
        }
        else
        {
            super.S(csl);
        }
    }

    @Override
    public void C(int[] state)
    {
        // Only on API 21 are elevation and translationZ set directly here; on other levels this
        // does nothing and D installs a StateListAnimator instead. Pressed takes precedence over
        // focused or hovered, and a disabled view gets zero for both.
        if (android.os.Build.VERSION.SDK_INT == 21)
        {
            if (v.isEnabled())
            {
                v.setElevation(g);
                if (v.isPressed())
                {
                    v.setTranslationZ(i);
                }
                else if (v.isFocused() || v.isHovered())
                {
                    v.setTranslationZ(h);
                }
                else
                {
                    v.setTranslationZ(0);
                }
            }
            else
            {
                v.setElevation(0);
                v.setTranslationZ(0);
            }
        }
    }

    @Override
    public void D(
        float elevation,
        float hoveredFocusedTranslationZ,
        float pressedTranslationZ
    )
    {
        final int version = android.os.Build.VERSION.SDK_INT;
        if (version == 21)
        {
            // API 21 gets no StateListAnimator; C sets the values directly there.
            v.refreshDrawableState();
        }
        else
        {
            // StateListAnimator runs the first entry whose state set matches. The order of the
            // addState calls below is therefore the match priority, and the last entry is the
            // fallback.
            StateListAnimator stateListAnimator = new StateListAnimator();

            // Animate translationZ to our pressed translationZ when pressed
            stateListAnimator.addState(
                a.D,
                createStateAnimator(
                    elevation,
                    pressedTranslationZ
                )
            );
            stateListAnimator.addState(
                a.E,
                createStateAnimator(
                    elevation,
                    hoveredFocusedTranslationZ
                )
            );
            stateListAnimator.addState(
                a.F,
                createStateAnimator(
                    elevation,
                    hoveredFocusedTranslationZ
                )
            );
            stateListAnimator.addState(
                a.G,
                createStateAnimator(
                    elevation,
                    hoveredFocusedTranslationZ
                )
            );

            // Animate translationZ to 0dp for all other state sets
            AnimatorSet set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            animators.add(ObjectAnimator.ofFloat(
                v,
                "elevation",
                elevation
            ).setDuration(0));

            // On API 22 to 24 the sequence first animates translationZ to its current value for
            // 100 ms, then drops it to 0, so this state takes 200 ms there and 100 ms elsewhere.
            // That value is read when D runs, not when the state is entered.
            if (version >= 22 && version <= 24)
            {
                animators.add(ObjectAnimator.ofFloat(
                    v,
                    View.TRANSLATION_Z,
                    v.getTranslationZ()
                ).setDuration(100));
            }
            animators.add(ObjectAnimator.ofFloat(
                v,
                View.TRANSLATION_Z,
                0
            ).setDuration(100));

            set.playSequentially(animators.toArray(new Animator[0]));
            set.setInterpolator(a.C);
            stateListAnimator.addState(
                a.H,
                set
            );

            // Animate everything to 0 in any other state
            stateListAnimator.addState(
                a.I,
                createStateAnimator(
                    0,
                    0
                )
            );

            v.setStateListAnimator(stateListAnimator);
        }

        if (W())
        {
            c0();
        }
    }

    @Override
    public float m()
    {
        // Returns elevation alone; translationZ added by the state animators is not included.
        return v.getElevation();
    }

    /**
     * Elevation jumps at once (duration 0) while translationZ moves to its target over 100 ms;
     * both start together.
     */
    public final Animator createStateAnimator(
        float elevation,
        float translationZ
    )
    {
        AnimatorSet set = new AnimatorSet();

        // Animate elevation and translationZ to our values
        set.play(
            ObjectAnimator
                .ofFloat(
                    v,
                    "elevation",
                    elevation
                )
                .setDuration(0))
            .with(ObjectAnimator.ofFloat(
                v,
                View.TRANSLATION_Z,
                translationZ
            ).setDuration(100));

        set.setInterpolator(a.C);
        return set;
    }

}
