package com.hihonor.fido2.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

/**
 * Fingerprint view in the dialog for accessibility
 */
public class Fido2FpDialogLayout extends RelativeLayout {
    /**
     * Constructor of Fido2FpDialogLayout
     *
     * @param context Context
     * @param attrs Attribute
     */
    public Fido2FpDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor of Fido2FpDialogLayout
     *
     * @param context Context
     * @param attrs Attribute
     * @param defStyleAttr Default style attribute
     */
    public Fido2FpDialogLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return true;
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return true;
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }
}
