package com.norrator.base;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Edge-to-edge helpers for API 36 and above: a colored status-bar filler and inset handling for
 * the content and a bottom bar. All methods do nothing below API 36.
 */
public abstract class SystemBarUtils {

    /** Fill the status-bar strip with {@code color}. No-op below API 36. */
    public static void fillStatusBar( Activity activity, int color )
    {
        fillStatusBarWithInsets(activity, color, true);
    }

    /**
     * Fill the status-bar strip and pad the content by the system insets. When
     * {@code includeBottomInset} is false the content gets no bottom padding.
     */
    public static void fillStatusBarWithInsets(
            Activity activity,
            int color,
            boolean includeBottomInset
    )
    {
        // Below API 36 nothing is added or changed, so callers need no version check of their own.
        if (android.os.Build.VERSION.SDK_INT < 36) return;

        ViewGroup decorView = (ViewGroup)activity.getWindow()
                .getDecorView();
        View contentView =
                activity.findViewById(android.R.id.content);

        // Status-bar filler view in the given color.
        View statusBarView = new View(activity);
        statusBarView.setBackgroundColor(color);
        // Each call adds another filler view to the decor. Its height starts at 0, so the strip
        // stays invisible until the inset callback below sets it.
        decorView.addView(statusBarView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // Pad the content container by the insets; the bottom only if requested.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            // Left, top and right always follow the insets; only the bottom depends on
            // includeBottomInset.
            v.setPadding(bars.left, bars.top, bars.right,
                    includeBottomInset ? bars.bottom : 0);
            return insets;
        });

        // Size the filler to the top inset.
        ViewCompat.setOnApplyWindowInsetsListener(statusBarView, (v, insets) -> {
            int top = insets.getInsets(
                    WindowInsetsCompat.Type.statusBars()
                            | WindowInsetsCompat.Type.displayCutout())
                    .top;
            android.view.ViewGroup.LayoutParams lp =
                    v.getLayoutParams();
            // Assigning only on change keeps setLayoutParams, which requests a new layout, from
            // running on every inset pass.
            if (lp.height != top) {
                lp.height = top;
                v.setLayoutParams(lp);
            }
            return insets;
        });

        // Turn off the light appearance on the window's insets controller.
        WindowCompat.getInsetsController(activity.getWindow(), contentView)
                .setAppearanceLightStatusBars(false);
    }

    /**
     * Keep a bottom bar above the bottom system inset by adjusting its bottom margin, and reset the
     * content view's ConstraintLayout constraints. No-op below API 36.
     */
    public static void pinToBottomInset(View contentView, View bottomView) {
        if (android.os.Build.VERSION.SDK_INT < 36) return;
        android.view.ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        // Constraints change only for this params type; any other layout params are left
        // untouched.
        if (lp instanceof androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams ccl =
                    (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) lp;
            ccl.bottomToTop = -1;
            ccl.bottomToBottom = 0;
            contentView.setLayoutParams(ccl);
        }
        // Raises bottomView to the top of its parent's z-order so that content drawn beneath it
        // cannot cover it.
        bottomView.bringToFront();
        ViewCompat.setOnApplyWindowInsetsListener(bottomView, (v, insets) -> {
            int gestureBottom = insets.getInsets(
                    WindowInsetsCompat.Type.systemGestures()).bottom;
            android.view.ViewGroup.MarginLayoutParams mlp =
                    (android.view.ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // This uses the same change-only guard as the filler height, so there is no layout
            // request on every pass.
            if (mlp.bottomMargin != gestureBottom) {
                mlp.bottomMargin = gestureBottom;
                v.setLayoutParams(mlp);
            }
            return insets;
        });
    }
}
