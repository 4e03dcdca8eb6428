/*
 * Runs under Robolectric on the test application and prints what each UI-kit helper returns for
 * input built here, so the printed lines, not assertions, show the behaviour. Click-effect
 * attributes become an a_2 holder that then seeds the press drawable. One View goes through the
 * hover helper twice before its background and tag are read. Nothing is asserted, so the run fails
 * only if a call or a cast throws.
 */
package host;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.PointerIcon;
import android.view.View;

import app.logging.HnLogger2;
import app.reflect.ClickEffects;
import app.reflect.HoverEffects;
import app.resources.MiscIds;

import com.hihonor.hnasm.R;
import com.hihonor.uikit.hniconvectordrawable.widget.HnComplexColorCompat;
import com.hihonor.uikit.hwcommon.drawable.HwAnimatedGradientDrawable;
import com.hihonor.uikit.hwcommon.widget.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example of the UI-kit calls (not one of the tests): each call on input made here,
 * and what it gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class UiKitExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any lookup: the inflation below passes app.getTheme(), and styled-attribute
        // reads through this context resolve against the same theme.
        app.setTheme(android.R.style.Theme_DeviceDefault_Light);

        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hwClickEffectColor, "#FF00FF00")
                .addAttribute(R.attr.hwClickEffectCornerRadius, "4px").build();
        a_2 effect = ClickEffects.readClickEffectAttrs(app, attrs, 0);
        // The getters follow the stub's order: b is the colour, a the alpha, e and d the min and
        // max scales, c the corner and f the force flag. %08X prints a colour of 0xFF00FF00 as
        // FF00FF00.
        System.out.printf("click effect: color %08X, alpha %s, scale %s..%s, corner %spx, force %s%n",
                effect.b(), effect.a(), effect.e(), effect.d(), effect.c(), effect.f());
        HwAnimatedGradientDrawable pressed = ClickEffects.createClickEffectDrawable(app, effect);
        // In the stub drawable, pressing sets the alpha to Math.round(pressedAlpha * 255): 255 for
        // the default 1f, or 128 for 0.5f. Before this call the alpha is 0.
        pressed.setState(new int[] {android.R.attr.state_pressed});
        System.out.println("click drawable: alpha when pressed " + pressed.getAlpha());

        View view = new View(app);
        view.setBackground(new ColorDrawable(0xFFFFFFFF));
        HoverEffects.applyDefaultHoverEffect(view);
        HoverEffects.applyDefaultHoverEffect(view);
        // The cast throws ClassCastException unless the helper left a LayerDrawable as the
        // background. getTag gives null if that key was never set.
        System.out.println("hover: background layers " + ((LayerDrawable) view.getBackground()).getNumberOfLayers()
                + ", marked " + view.getTag(MiscIds.isHoverEnabled));
        PointerIcon icon = HoverEffects.getVendorAnimationIcon(view, 0, 0, 0, 0);
        System.out.println("hover: vendor pointer icon is the default " + icon.equals(PointerIcon.getSystemIcon(app, PointerIcon.TYPE_DEFAULT)));
        System.out.printf("hover: theme colour %08X, highlight %08X%n", HoverEffects.getThemeDependentColor(app),
                HoverEffects.getHighlightColor(app));

        HnComplexColorCompat color = HnComplexColorCompat.inflate(app.getResources(), R.color.hn_gradient, app.getTheme());
        System.out.println("complex colour: gradient " + color.isGradient() + " (" + color.getShader().getClass().getSimpleName()
                + "), stateful " + color.isStateful() + ", draws " + color.willDraw());

        ShadowLog.clear();
        HnLogger2.logError("UiKitExample", "no cause");
        HnLogger2.logErrorWithCause("UiKitExample", "with a cause", new IllegalStateException("boom"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UiKitExample")) {
            // Throwable.toString gives the class and the message, for example
            // java.lang.IllegalStateException: boom.
            System.out.println("log: " + item.msg + (item.throwable == null ? "" : " / " + item.throwable));
        }
    }
}
