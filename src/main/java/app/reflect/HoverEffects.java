/*
 * Gives views a hover highlight: a rounded fill drawable, shown only in the enabled and hovered
 * states, is layered over the view's existing background. The fill color is chosen by the
 * night-mode bits of the configuration. The applyHoverEffect chain passes a radius, a color and
 * optional bounds down to applyHoverEffectWithBounds, which acts once per view, guarded by a
 * Boolean tag stored under MiscIds.isHoverEnabled. Separately, animated pointer icons are looked
 * up by reflection, and a global setting reports whether cursor animation is on.
 */
package app.reflect;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.PointerIcon;
import android.view.View;

import java.lang.reflect.Field;

import app.resources.MiscIds;

/**
 * Hover 效果工具类
 * 
 * 功能：
 * - 为View添加hover背景效果
 * - 创建hover状态的绘制背景
 * - 获取鼠标动画指针图标
 */
public class HoverEffects {
    
    /**
     * 获取动画指针图标
     * 通过反射调用getAnimateIcon方法，失败时返回默认系统图标
     * 
     * @param view 目标View
     * @param fieldName PointerIcon中图标类型常量的字段名
     * @param scaleFactor 缩放比例
     * @return PointerIcon对象
     */
    private static PointerIcon loadAnimatedIcon(View view, String fieldName, float scaleFactor,
                                         int resId, int xHotspot, int yHotspot, int animationArg) {
        // The type constant is looked up by name through reflection, so a platform whose
        // PointerIcon lacks the field gets the default system icon instead of an error.
        int typeId;
        try {
            Field typeField = PointerIcon.class.getField(fieldName);
            typeId = (Integer) typeField.get(null);
        } catch (Exception e) {
            return PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_DEFAULT);
        }

        Class<?>[] paramTypes = {
            View.class, int.class, float.class,
            int.class, int.class, int.class, int.class
        };

        Object iconResult = ReflectionHelper.invokeMethod(
            null,
            "getAnimateIcon",
            paramTypes,
            new Object[]{view, typeId, scaleFactor, resId, xHotspot, yHotspot, animationArg},
            PointerIcon.class
        );

        // Only a result that is a PointerIcon is returned; anything else, null included, leads to
        // the default icon.
        if (iconResult instanceof PointerIcon) {
            return (PointerIcon) iconResult;
        }
        return PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_DEFAULT);
    }

    /**
     * Returns false when the tag already holds Boolean.TRUE, so a view is styled only once;
     * otherwise it sets the tag and returns true. A later call with another radius or color
     * therefore changes nothing.
     */
    private static boolean claimHoverTag(View target) {
        Object tagValue = target.getTag(MiscIds.isHoverEnabled);
        if (tagValue instanceof Boolean && (Boolean) tagValue) {
            return false;
        }
        target.setTag(MiscIds.isHoverEnabled, Boolean.TRUE);
        return true;
    }

    /**
     * 获取 TYPE_VENDOR_ANIMATION 类型的动画指针图标
     */
    public static PointerIcon getVendorAnimationIcon(View view, int resId, int xHotspot, int yHotspot,
                                                     int animationArg) {
        return loadAnimatedIcon(view, "TYPE_VENDOR_ANIMATION", 1.0f, resId, xHotspot, yHotspot, animationArg);
    }
    
    /**
     * 根据当前主题获取hover填充颜色
     * - 深色模式：约5%白色
     * - 浅色模式：约3%黑色
     * - 未定义：约5%白色
     */
    public static int getThemeDependentColor(Context context) {
        // Masking uiMode keeps only the night bits, so values other than yes and no, such as
        // undefined, reach the final return.
        int uiMode = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (uiMode == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            return 0x0DFFFFFF;
        }
        if (uiMode == android.content.res.Configuration.UI_MODE_NIGHT_NO) {
            return 0x07000000;
        }
        return 0x0DFFFFFF;
    }
    
    /**
     * 根据当前主题获取高亮颜色
     * - 深色模式：约15%白色
     * - 其他模式：约8%黑色
     * 
     * @param context Context上下文
     * @return 高亮颜色值
     */
    public static int getHighlightColor(Context context) {
        // Unlike getThemeDependentColor, an undefined night mode here gets the dark overlay that
        // light themes use.
        int uiMode = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (uiMode == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            return 0x26FFFFFF;  // 深色模式：约15%白色
        }
        return 0x14000000;      // 其他模式：约8%黑色
    }
    
    /**
     * 创建小部件Hover Drawable
     * 
     * @param context Context
     * @param radius 圆角半径（像素）
     * @param fillColor 填充颜色
     * @param bgRect 自定义背景边界（可为null）
     * @return StateListDrawable
     */
    public static StateListDrawable createHoverDrawable(Context context, float radius, 
                                                        int fillColor, Rect bgRect) {
        return createHoverDrawableWithFlag(context, radius, fillColor, bgRect, false);
    }

    /**
     * 创建hover状态使用的StateListDrawable
     *
     * @param context 用于解析资源的Context
     * @param cornerRadius hover区域的圆角半径
     * @param color hover状态填充色
     * @param touchRect 可选的自定义边界
     * @param useTransparentStart 传给hover drawable的开关
     */
    public static StateListDrawable createHoverDrawableWithFlag(Context context, float cornerRadius,
                                                                 int color, Rect touchRect,
                                                                 boolean useTransparentStart) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        com.hihonor.uikit.hwcommon.drawable.a_2 bubbleDrawable =
            new com.hihonor.uikit.hwcommon.drawable.a_2(context, cornerRadius, color);
        bubbleDrawable.a(useTransparentStart);
        bubbleDrawable.b(touchRect);
        // The drawable is registered for the enabled-and-hovered state only, and with no other
        // state added, the StateListDrawable draws nothing while the view is not hovered or is
        // disabled.
        stateListDrawable.addState(new int[]{
            android.R.attr.state_enabled,
            android.R.attr.state_hovered
        }, bubbleDrawable);
        // Fade durations are in milliseconds: the highlight fades in over 100 ms on hover and out
        // over 50 ms when hover ends.
        stateListDrawable.setEnterFadeDuration(100);
        stateListDrawable.setExitFadeDuration(50);
        return stateListDrawable;
    }
    
    /**
     * 检查系统鼠标动画设置是否开启
     * 通过 Settings.Global 中的 cursor_animation 判断
     * 
     * @param context Context
     * @return true表示已开启，false表示已关闭
     */
    public static boolean isCursorAnimationEnabled(Context context) {
        // A null context reports false, and a missing setting reads as the default 1, so it counts
        // as enabled.
        if (context == null) {
            return false;
        }
        return android.provider.Settings.Global.getInt(
            context.getContentResolver(), "cursor_animation", 1) == 1;
    }

    /**
     * 为View应用默认hover效果
     * 
     * @param targetView 目标View
     */
    public static void applyDefaultHoverEffect(View targetView) {
        // The default radius is 8dp converted to pixels; on a density of 3.0 it becomes 24 px.
        float defaultRadius = 8f * targetView.getContext().getResources()
            .getDisplayMetrics().density;
        applyHoverEffect(targetView, defaultRadius);
    }
    
    /**
     * 应用hover效果到View
     * 
     * @param view 目标View
     * @param radius 圆角半径
     */
    public static void applyHoverEffect(View view, float radius) {
        int fillColor = getThemeDependentColor(view.getContext());
        applyHoverEffectWithColor(view, radius, fillColor);
    }
    
    /**
     * 应用hover效果到View（支持自定义颜色）
     * 
     * @param view 目标View
     * @param radius 圆角半径
     * @param fillColor 填充颜色
     */
    public static void applyHoverEffectWithColor(View view, float radius, int fillColor) {
        applyHoverEffectWithBounds(view, radius, fillColor, null);
    }
    
    /**
     * 应用hover效果到View（支持自定义背景边界）
     * 
     * @param view 目标View
     * @param radius 圆角半径
     * @param fillColor 填充颜色
     * @param bgRect 自定义背景边界（可为null）
     */
    public static void applyHoverEffectWithBounds(View view, float radius, int fillColor, Rect bgRect) {
        // Disabled views are skipped, and because the tag is claimed only after this check, such a
        // view can still get the effect once it is enabled.
        if (view == null || !view.isEnabled()) {
            return;
        }
        if (!claimHoverTag(view)) {
            return;
        }
        // Bounds may be null here, and applyHoverEffectWithColor always passes null; on this path
        // the transparent-start flag is always false.
        Drawable hoverDrawable = createHoverDrawable(view.getContext(), radius, 
                                                      fillColor, bgRect);
        setHoverBackground(view, hoverDrawable);
    }
    
    /**
     * 将Drawable设置为View的背景（合并已有背景）
     * 
     * @param view 目标View
     * @param drawable 要设置的Drawable
     */
    public static void setHoverBackground(View view, Drawable drawable) {
        // If either argument is null, the background is left untouched.
        if (view != null && drawable != null) {
            // 保存原始背景
            android.graphics.drawable.Drawable bgOrigin = view.getBackground();
            
            // 先清空背景
            view.setBackground(null);
            
            // 确保原始背景可见
            if (bgOrigin != null) {
                // Detaching the old background from the view can leave it hidden, so it is made
                // visible again before it is reused as a layer.
                bgOrigin.setVisible(true, false);
            }
            
            android.graphics.drawable.Drawable[] drawables;
            if (bgOrigin == null) {
                drawables = new android.graphics.drawable.Drawable[] {drawable};
            } else {
                // Layers draw in array order, so the hover fill is painted over the original
                // background. Each call wraps the current background again, so repeated calls nest
                // LayerDrawables.
                drawables = new android.graphics.drawable.Drawable[] {bgOrigin, drawable};
            }
            
            view.setBackground(new android.graphics.drawable.LayerDrawable(drawables));
        }
    }
}
