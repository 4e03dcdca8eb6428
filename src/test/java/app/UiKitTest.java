/*
 * Runs Robolectric tests over the UI kit helpers: reading click effect attributes and building
 * their drawable, layering a hover effect over a view's background, inflating a gradient colour,
 * and logging errors with and without a cause.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.LinearGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiKitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theClickEffectTakesTheViewsAttributesThenTheLightStyle() {
        // An attribute set with only hwClickEffectColor; the first asserts expect 0xFF00FF00 and
        // 0.9, and with no attribute set at all the expected value is 0x1A000000.
        a_2 effect = ClickEffects.readClickEffectAttrs(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hwClickEffectColor, "#FF00FF00").build(), 0);
        assertEquals(0xFF00FF00, effect.b());
        assertEquals(0.9f, effect.e(), 0f);
        assertEquals(0x1A000000, ClickEffects.readClickEffectAttrs(app, null, 0).b());

        HwAnimatedGradientDrawable drawable = ClickEffects.createClickEffectDrawable(app, effect);
        // In the pressed state the drawable is expected at full alpha, 255; a null context yields
        // no drawable at all.
        drawable.setState(new int[] {android.R.attr.state_pressed});
        assertEquals(255, drawable.getAlpha());
        assertNull(ClickEffects.createClickEffectDrawable(null, effect));
    }

    @Test
    public void theHoverEffectGoesOnceOverAnEnabledViewsBackground() {
        View view = new View(app);
        view.setBackground(new ColorDrawable(0xFFFFFFFF));
        HoverEffects.applyHoverEffect(view, 8f);
        Drawable hover = view.getBackground();
        // A second call must leave the very same background in place, a two-layer LayerDrawable,
        // with the view tagged under isHoverEnabled.
        HoverEffects.applyHoverEffect(view, 8f);
        assertSame(hover, view.getBackground());
        assertEquals(2, ((LayerDrawable) hover).getNumberOfLayers());
        assertEquals(Boolean.TRUE, view.getTag(MiscIds.isHoverEnabled));

        View disabled = new View(app);
        disabled.setEnabled(false);
        // A disabled view is expected to get no background; the pointer icon call with zero
        // arguments is expected to return the system default icon.
        HoverEffects.applyDefaultHoverEffect(disabled);
        assertNull(disabled.getBackground());
        assertEquals(PointerIcon.getSystemIcon(app, PointerIcon.TYPE_DEFAULT), HoverEffects.getVendorAnimationIcon(view, 0, 0, 0, 0));
    }

    @Test
    public void aGradientColourInflatesToAShaderAndAnythingElseToNull() {
        // hn_gradient is expected to inflate to a linear gradient that draws and has no states,
        // while a layout resource inflates to null.
        HnComplexColorCompat color = HnComplexColorCompat.inflate(app.getResources(), R.color.hn_gradient, app.getTheme());
        assertTrue(color.getShader() instanceof LinearGradient);
        assertTrue(color.isGradient() && color.willDraw() && !color.isStateful());
        assertNull(HnComplexColorCompat.inflate(app.getResources(), R.layout.fido, app.getTheme()));
    }

    @Test
    public void errorsAreLoggedWithAndWithoutTheirCause() {
        IllegalStateException cause = new IllegalStateException("boom");
        HnLogger2.logError("UiKitTest", "plain");
        HnLogger2.logErrorWithCause("UiKitTest", "caused", cause);
        // ShadowLog keeps the entries in order: the plain one carries the "Error HnLogger : "
        // prefix and no throwable, and the second keeps its cause.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UiKitTest");
        assertEquals("Error HnLogger : plain", logs.get(0).msg);
        assertNull(logs.get(0).throwable);
        assertSame(cause, logs.get(1).throwable);
    }
}
