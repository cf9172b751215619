/*
 * Builds alert dialogs shown as a bottom sheet: the constructor picks a dark or light dialog theme
 * from the activity state, and create() then reshapes the window.
 */
package com.talbelix.preview;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.talbelix.portal.R;

final class PhoneDialogBuilder extends AlertDialog.Builder {
    final PreviewActivity activity;
    PhoneDialogBuilder(PreviewActivity activity){super(new ContextThemeWrapper(activity,activity.state.dark?R.style.AlsDialogDark:R.style.AlsDialogLight));this.activity=activity;}
    /**
     * Width is the screen width less 12 dp, capped at 540 dp, with a 6 dp lift from the bottom.
     * The sheet animation applies only when the motion setting and system animators are both on,
     * and the window resizes for the keyboard. A null window skips all of this.
     */
    @Override public AlertDialog create(){AlertDialog dialog=super.create();Window w=dialog.getWindow();if(w!=null){w.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);w.setBackgroundDrawable(activity.shape(activity.surface,24,activity.line));w.setDimAmount(.62f);WindowManager.LayoutParams p=w.getAttributes();p.width=Math.min(activity.getResources().getDisplayMetrics().widthPixels-activity.dp(12),activity.dp(540));p.height=ViewGroup.LayoutParams.WRAP_CONTENT;p.y=activity.dp(6);w.setAttributes(p);if(activity.state.motion&&ValueAnimator.areAnimatorsEnabled())w.setWindowAnimations(R.style.AlsSheetAnimation);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}return dialog;}
}
