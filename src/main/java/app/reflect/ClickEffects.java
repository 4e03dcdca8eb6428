/*
 * Reads a view's HwClickEffect styleable attributes into a new a_2 object. It can then turn such
 * an object into an HwAnimatedGradientDrawable, and the output of readClickEffectAttrs is the
 * usual input to createClickEffectDrawable. Each attribute read falls back to the value the a_2
 * object already holds, so attributes set nowhere keep that object's own values.
 */
package app.reflect;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.resources.StyleIds;
import app.resources.StyleableIds;

import com.hihonor.uikit.hwcommon.drawable.HwAnimatedGradientDrawable;

/**
 * Click 效果工具类
 * 
 * 功能：
 * - 读取点击效果自定义属性（颜色、透明度、缩放比例、圆角半径等）
 * - 创建点击效果Drawable
 */
public class ClickEffects {
    
    /**
     * 读取点击效果自定义属性
     * 从 StyleableIds.HwClickEffect TypedArray中提取完整的点击效果配置
     * 
     * @param context Context上下文
     * @param attrs AttributeSet属性集
     * @param defStyleAttr 默认样式资源ID
     * @return a_2 配置对象
     */
    public static com.hihonor.uikit.hwcommon.widget.a_2 readClickEffectAttrs(
            Context context, AttributeSet attrs, int defStyleAttr) {
        com.hihonor.uikit.hwcommon.widget.a_2 params = new com.hihonor.uikit.hwcommon.widget.a_2();
        
        // Without a theme, no attributes are read and the new a_2 object is returned as it was
        // built.
        Resources.Theme theme = context.getTheme();
        if (theme != null) {
            // Values come first from attrs, then from the style named by the defStyleAttr theme
            // attribute. The light click-effect style is used only when defStyleAttr is 0 or is
            // not found in the theme.
            TypedArray ta = theme.obtainStyledAttributes(attrs, 
                    StyleableIds.HwClickEffect,
                    defStyleAttr, 
                    StyleIds.Widget_Magic_HwClickEffectStyle_Light);
            
            // 读取所有自定义属性
            int color = ta.getColor(StyleableIds.HwClickEffect_hwClickEffectColor, params.b());
            params.h(color);
            
            float alpha = ta.getFloat(StyleableIds.HwClickEffect_hwClickEffectAlpha, params.a());
            params.g(alpha);
            
            float minRecScale = ta.getFloat(StyleableIds.HwClickEffect_hwClickEffectMinRecScale, params.e());
            params.k(minRecScale);
            
            float maxRecScale = ta.getFloat(StyleableIds.HwClickEffect_hwClickEffectMaxRecScale, params.d());
            params.j(maxRecScale);
            
            // getDimension resolves units such as dp to pixels, so a 4dp radius on a density of
            // 2.0 is stored as 8.0.
            float radius = ta.getDimension(StyleableIds.HwClickEffect_hwClickEffectCornerRadius, params.c());
            params.i(radius);
            
            boolean force = ta.getBoolean(StyleableIds.HwClickEffect_hwClickEffectForceDoScaleAnim, params.f());
            params.l(force);
            
            // Recycling must come after the last read, because the TypedArray can't be used
            // afterwards.
            ta.recycle();
        }
        
        return params;
    }
    
    /**
     * 创建点击效果Drawable
     * 
     * @param context Context
     * @param params a_2 配置对象
     * @return HwAnimatedGradientDrawable Drawable对象
     */
    public static HwAnimatedGradientDrawable createClickEffectDrawable(
            Context context, com.hihonor.uikit.hwcommon.widget.a_2 params) {
        // A null for either argument yields null instead of a drawable.
        if (context == null || params == null) {
            return null;
        }
        
        HwAnimatedGradientDrawable drawable = new HwAnimatedGradientDrawable(context);
        drawable.setColor(params.b());
        drawable.h(params.a());
        drawable.j(params.e());
        drawable.i(params.d());
        drawable.g(params.f());
        drawable.setCornerRadius(params.c());
        
        return drawable;
    }
}
