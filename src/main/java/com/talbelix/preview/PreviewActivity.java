/*
 * Builds the whole interface in code and rebuilds it from scratch on navigation, back presses and
 * body resizes. Screen, language, theme, form step, page and field values live in PreviewState,
 * which is restored from the saved bundle or seeded from intent extras on first launch. render
 * draws a header, an optional status line, a body column that live.render fills for the current
 * screen, and a bottom tab bar. Lifecycle, permission, activity-result and back events are
 * forwarded to LiveFeatures, and the builder helpers here (title, info, input, tile, pager,
 * actions) add views to the current body.
 */
package com.talbelix.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.talbelix.portal.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PreviewActivity extends Activity {
    /**
     * Outlives every rebuild; views are thrown away on each render, so anything that must persist,
     * such as typed field text, is written here.
     */
    public final PreviewState state = new PreviewState();
    LiveFeatures live;
    FrameLayout stage;
    LinearLayout root;
    LinearLayout header;
    LinearLayout body;
    LinearLayout bottom;
    TextView statusLine;
    Typeface regular, medium;
    /**
     * Reassigned by colors() at the start of each render from state.dark, so helpers read the
     * palette of the current theme; shape compares its fill against surface by value.
     */
    int gold, green, red, muted, background, surface, ink, line;
    final int navy = 0xFF0B101B, blue = 0xFF344964;
    /**
     * Key of the input last focused, taken from the focus listener or from a "field-" tag found in
     * render; starts empty.
     */
    String editingKey = "";
    /**
     * Filled by input on each render, keyed by field key; entries are overwritten when the same
     * key is drawn again and are not removed here.
     */
    final Map<String, String> fieldLabels = new HashMap<>();
    final Map<String, Integer> fieldTypes = new HashMap<>();
    /**
     * Last measured body size in dp; these defaults apply until the first layout pass, and
     * compact() and pageSize read them.
     */
    int bodyHeight = 530, bodyWidth = 360;
    /**
     * True while the IME inset is taller than the system bar inset, as computed in the insets
     * listener.
     */
    boolean keyboard = false;
    /**
     * Guards render against re-entry while the view tree is being rebuilt.
     */
    boolean rendering;
    /**
     * Read from the "capture" extra; when set, render skips the entry animation.
     */
    boolean captureMode;
    String error = "";

    @Override public void onCreate(Bundle bundle) {
        // Restore first so a recreated activity keeps its restored state; intent extras only seed
        // a fresh launch. Any lang value other than "en", including a missing one, selects Arabic,
        // and dark defaults to true.
        super.onCreate(bundle); state.restore(bundle);
        if (bundle == null) {
            String screen = getIntent().getStringExtra("screen");
            if (screen != null) state.screen = screen;
            state.arabic = !"en".equals(getIntent().getStringExtra("lang"));
            state.dark = getIntent().getBooleanExtra("dark", true);
        }
        captureMode = getIntent().getBooleanExtra("capture", false);
        // Content draws behind the system bars; the insets listener below pads root by hand
        // instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= 29) getWindow().setNavigationBarContrastEnforced(false);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        stage = new FrameLayout(this);
        stage.addView(root, new FrameLayout.LayoutParams(-1, -1)); setContentView(stage);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, inset) -> {
            Insets bars = inset.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = inset.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of bar and keyboard insets. Example: bars.bottom 48,
            // ime.bottom 300 gives open true and 300 px bottom padding, so content sits above the
            // keyboard.
            boolean open = ime.bottom > bars.bottom; view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Only a change in keyboard state acts: closing posts a rebuild after this pass
            // (except on symbol-search), while opening just hides the bottom bar without
            // rebuilding.
            if (open != keyboard) {
                keyboard = open;
                if (!open && !state.screen.equals("symbol-search")) root.post(() -> render(false));
                else if (open && bottom != null) bottom.setVisibility(View.GONE);
            }
            // Consuming the insets stops child views from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and up back goes through the dispatcher; older versions reach back()
            // through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        regular = getResources().getFont(R.font.als_regular); medium = getResources().getFont(R.font.als_medium);
        // live must exist before render, which calls live.status, live.render and reads
        // live.notice.
        live = new LiveFeatures(this); live.start(bundle); render(false);
    }
    @Override protected void onResume() { super.onResume(); if (live != null) live.resume(); }
    @Override protected void onPause() { if (live != null) live.pause(); super.onPause(); }
    @Override protected void onDestroy() { if (live != null) live.destroy(); super.onDestroy(); }

    @Override protected void onNewIntent(Intent notification) {
        // setIntent makes later getIntent calls see the new extras before live.resume runs.
        super.onNewIntent(notification); setIntent(notification);
        if (live != null) live.resume();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Push is enabled only for request code 611 with the first result granted; an empty result
        // array or a denial does nothing.
        if (request == 611
                && results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            live.enablePush();
        }
    }
    @Override protected void onSaveInstanceState(Bundle bundle) {
        // State and capture data are written before super saves the view hierarchy.
        state.save(bundle); if (live != null) live.saveCapture(bundle);
        super.onSaveInstanceState(bundle);
    }
    @Override public void onBackPressed() { back(); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Every activity result goes to live.picked without filtering by request code.
        super.onActivityResult(request, result, data); live.picked(request, result, data);
    }

    void back() {
        // Runs before live can intercept, so the profile password is dropped from state on every
        // back press on that screen.
        if (state.screen.equals("profile")) state.fields.remove("profile-password");
        // LiveFeatures gets the first chance; returning true consumes the press with no rebuild.
        if (live != null && live.back()) return;
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0); error = "";
        // Multi-step forms step back one step at a time; at step 0 the screen is popped instead.
        // welcome closes the activity without rendering.
        if (isForm() && state.step > 0) state.step--;
        else if ("welcome".equals(state.screen)) {
            finish();
            return;
        }
        else { state.pop(); error = ""; }
        render(true);
    }
    /**
     * Converts dp to pixels and rounds; at density 2.75, 16 dp gives 44 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    String t(String ar, String en) { return state.arabic ? ar : en; }
    /**
     * Cents to dollars with Locale.US so separators stay fixed in Arabic; 123456 gives
     * "$1,234.56".
     */
    String money(long cents) { return String.format(Locale.US, "$%,.2f", cents / 100.0); }
    /**
     * Compact layout applies when the body is under 480 dp tall or the font scale is above 1.2.
     */
    boolean compact() { return bodyHeight < 480 || getResources().getConfiguration().fontScale > 1.2f; }
    /**
     * Screens listed here get step-wise back handling and have no bottom tab bar.
     */
    boolean isForm() {
        return Arrays.asList("login", "register", "new-account", "deposit", "withdraw", "transfer",
                "support-compose", "verification", "tour", "ib-request", "ib-join", "ib-compose",
                "symbol-search", "ib-transfer").contains(state.screen);
    }
    /**
     * Hides the keyboard, records the screen in state, clears the error, lets live react, then
     * rebuilds with animation.
     */
    void go(String screen) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
        state.navigate(screen); error = ""; if (live != null) live.enter(); render(true);
    }

    void colors() {
        gold = state.dark ? 0xFFDCC49E : 0xFF826336; green = state.dark ? 0xFF72D3B6 : 0xFF14715E;
        red = state.dark ? 0xFFF299A9 : 0xFFB12F49; background = state.dark ? navy : 0xFFE8EDF3;
        surface = state.dark ? 0xFF171F2D : 0xFFF6F8FC; ink = state.dark ? 0xFFF0F4FB : 0xFF1B2A40;
        muted = state.dark ? 0xFF9DACC0 : 0xFF617187; line = state.dark ? 0xFF3A485D : 0xFFC5D2E1;
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, state.dark
                ? new int[]{0xFF18253A, background, 0xFF121A28} : new int[]{0xFFDCE7F2, background, 0xFFF5F7FA}));
        // Dark symbols on the clean day surface and light symbols on the dark surface.
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(!state.dark);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(!state.dark);
    }
    LinearLayout column() { LinearLayout out = new LinearLayout(this); out.setOrientation(LinearLayout.VERTICAL); return out; }
    LinearLayout row() { LinearLayout out = new LinearLayout(this); out.setGravity(Gravity.CENTER_VERTICAL); return out; }
    /**
     * A fill equal to surface is replaced by a theme gradient; any other fill stays flat. radius
     * is in dp and a stroke of 0 draws no border.
     */
    GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable out = new GradientDrawable(); out.setColor(fill);
        if (fill == surface) {
            out.setOrientation(GradientDrawable.Orientation.TL_BR);
            out.setColors(state.dark ? new int[]{0xFF2B374A, 0xFF1B2535, 0xFF182232}
                    : new int[]{0xFFFEFFFF, 0xFFEDF3F9, 0xFFE5EDF5});
        }
        out.setCornerRadius(dp(radius)); if (stroke != 0) out.setStroke(dp(1), stroke); return out;
    }
    /**
     * Starts from the surface shape for its border, then swaps in a high-contrast gradient;
     * primary buttons use it as their background.
     */
    GradientDrawable metal(int radius) {
        GradientDrawable out = shape(surface, radius, state.dark ? 0xFFE0E9F5 : 0xFF71859F);
        out.setOrientation(GradientDrawable.Orientation.TL_BR);
        out.setColors(state.dark ? new int[]{0xFFF3F7FB, 0xFFC6D0DF, 0xFFEEF2F8}
                : new int[]{0xFF203047, 0xFF344964, 0xFF233449});
        return out;
    }
    /**
     * Text direction follows the chosen language; bold selects the medium face instead of a
     * heavier style.
     */
    TextView text(String value, int sp, int color, boolean bold) {
        TextView out = new SafeTextView(this); out.setText(value); out.setTextSize(sp);
        out.setTextColor(color); out.setTypeface(bold ? medium : regular);
        out.setIncludeFontPadding(true);
        out.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        out.setTextDirection(state.arabic ? View.TEXT_DIRECTION_RTL
                : View.TEXT_DIRECTION_LTR);
        return out;
    }
    void add(LinearLayout parent, View child, int heightDp) {
        // Negative heights pass through as layout constants (-1 match parent, -2 wrap content);
        // positive values are dp and converted.
        parent.addView(child, new LinearLayout.LayoutParams(-1, heightDp < 0 ? heightDp : dp(heightDp)));
    }
    void gap(LinearLayout parent, int heightDp) { add(parent, new View(this), heightDp); }
    /**
     * Zero-height view with weight 1 that soaks up spare height, pushing later children to the
     * bottom of the column.
     */
    void fill(LinearLayout parent) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1)); }

    void weighted(LinearLayout parent, View child, int heightDp) {
        // Width 0 with weight 1 gives each weighted child an equal share of the row, with 3 dp on
        // each side.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(heightDp), 1);
        p.setMargins(dp(3), 0, dp(3), 0); parent.addView(child, p);
    }

    /**
     * Primary buttons use the metal background with contrasting text and icon; others use the
     * surface shape with ink text and a gold icon. The tag lets views be found by tag later.
     */
    View button(String label, String icon, boolean primary, String tag, Runnable action) {
        LinearLayout out = row(); out.setPadding(dp(12), 0, dp(12), 0); out.setGravity(Gravity.CENTER);
        int primaryText = state.dark ? 0xFF1C2A40 : 0xFFF0F5FF;
        int fg = primary ? primaryText : ink;
        GradientDrawable fill = primary ? metal(16) : shape(surface, 16, line);
        out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22D2D7DE), fill, null));
        out.setMinimumHeight(dp(48)); out.setClickable(true); out.setFocusable(true);
        out.setContentDescription(label); out.setTag(tag);
        // Haptic tap is played before the action runs.
        out.setOnClickListener(view -> { view.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP); action.run(); });
        if (icon != null) {
            out.addView(new LineIcon(this, icon, primary ? fg : gold), new LinearLayout.LayoutParams(dp(21), dp(21)));
            out.addView(new View(this), new LinearLayout.LayoutParams(dp(7), 1));
        }
        TextView textView = text(label, 14, fg, true); textView.setGravity(Gravity.CENTER); textView.setMaxLines(2);
        out.addView(textView, new LinearLayout.LayoutParams(0, -1, 1));
        return out;
    }

    View iconButton(String description, String icon, String tag, Runnable action) {
        FrameLayout out = new FrameLayout(this); out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22D2D7DE), shape(surface, 15, line), null));
        out.addView(new LineIcon(this, icon, ink), new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        out.setTag(tag); out.setContentDescription(description); out.setFocusable(true); out.setClickable(true);
        out.setOnClickListener(view -> action.run()); return out;
    }

    /**
     * Places the secondary button first and the primary one second, both sharing a 52 dp row.
     */
    void actions(String oneLabel, String twoLabel, String oneTag, String twoTag, Runnable one, Runnable two) {
        LinearLayout out = row();
        weighted(out, button(oneLabel, null, false, oneTag, one), 52);
        weighted(out, button(twoLabel, null, true, twoTag, two), 52);
        add(body, out, 52);
    }

    void title(String heading, String subtitle) {
        // Heading size and row height shrink in compact mode; an empty subtitle adds no row.
        add(body, text(heading, compact() ? 23 : 27, ink, true), compact() ? 35 : 42);
        if (!subtitle.isEmpty()) {
            TextView sub = text(subtitle, 13, muted, false); sub.setMaxLines(2);
            add(body, sub, compact() ? 35 : 40);
        }
        gap(body, compact() ? 7 : 12);
    }

    LinearLayout panel() {
        LinearLayout out = column(); out.setPadding(dp(16), dp(13), dp(16), dp(13));
        out.setBackground(shape(surface, 20, line)); return out;
    }

    void info(String label, String value) {
        LinearLayout out = row();
        TextView l = text(label, 13, muted, false), v = text(value, 15, ink, true);
        // The value is forced left-to-right so numbers and amounts keep their order inside an
        // Arabic layout.
        v.setTextDirection(View.TEXT_DIRECTION_LTR);
        out.addView(l, new LinearLayout.LayoutParams(0, dp(36), 1)); out.addView(v, new LinearLayout.LayoutParams(-2, dp(36)));
        add(body, out, 36);
    }

    void render(boolean animate) {
        // A render requested during a rebuild is dropped rather than queued.
        if (rendering) return;
        // Remember the focused field so it can be focused again after the rebuild.
        View focused = stage.findFocus();
        boolean editing = focused instanceof EditText;
        String focusTag = editing && focused.getTag() != null ? focused.getTag().toString() : null;
        // Strips the six-character "field-" prefix, so "field-amount" makes editingKey "amount".
        if (focusTag != null && focusTag.startsWith("field-")) editingKey = focusTag.substring(6);
        int selection = editing ? ((EditText) focused).getSelectionStart() : 0;
        rendering = true;
        colors();
        // Every view is discarded, so no view reference from an earlier render is valid after
        // this.
        root.removeAllViews();
        root.setLayoutDirection(state.arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        stage.setLayoutDirection(root.getLayoutDirection());
        header = row(); header.setPadding(dp(16), 0, dp(16), 0);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.als_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(shape(navy, 14, 0));
        // home and welcome show the logo; every other screen shows a back button, which uses the
        // "next" glyph in Arabic because the layout is mirrored.
        if (!Arrays.asList("home", "welcome").contains(state.screen)) {
            header.addView(iconButton(t("رجوع", "Back"), state.arabic ? "next" : "back", "nav-back", this::back),
                    new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else {
            header.addView(logo, new LinearLayout.LayoutParams(dp(50), dp(43)));
        }
        LinearLayout brand = column(); brand.setPadding(dp(10), 0, dp(8), 0);
        add(brand, text("ALS MARKETS", 14, ink, true), 30);
        add(brand, text(state.screen.equals("home") ? t("الرئيسية", "Home") : t("مساحة العميل", "CLIENT SPACE"),
                10, muted, false), 24);
        header.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        if (state.screen.equals("home")) {
            // Shown only on home; auto appearance mode uses the "history" icon, otherwise moon or
            // sun follows the current theme.
            View theme = iconButton(live.appearanceTitle(),
                    live.appearanceMode().equals("auto") ? "history" : state.dark ? "moon" : "sun", "theme-toggle",
                    live::showAppearance);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(48), dp(48));
            p.setMarginEnd(dp(8)); header.addView(theme, p);
        }
        // The accessibility label includes the unread count when it is above zero.
        View bell = iconButton(t("الإشعارات", "Notifications") + (state.unread > 0 ? " · " + state.unread : ""),
                "bell", "notifications", () -> go("notifications"));
        header.addView(bell, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams menu = new LinearLayout.LayoutParams(dp(48), dp(48)); menu.setMarginStart(dp(7));
        header.addView(iconButton(t("القائمة والحساب", "Menu and account"), "user", "more", () -> go("more")), menu);
        add(root, header, 56);
        statusLine = text(live.status(), 11, gold, false); statusLine.setGravity(Gravity.CENTER);
        // statusLine is always created but only attached while live has a notice or is busy.
        if (!live.notice.isEmpty() || live.busy) add(root, statusLine, 24);
        body = column(); body.setPadding(dp(17), dp(8), dp(17), dp(10));
        // Zero height with weight 1 lets the body take all height left after the header, status
        // line and bottom bar.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // Rebuild when the available body size changes noticeably, unless the user is typing.
        body.addOnLayoutChangeListener((view, left, top, right, bottomEdge, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Pixel bounds are converted to dp; differences of 4 dp or less are ignored, so 530 to
            // 533 keeps the layout while 530 to 470 can trigger a rebuild.
            int height = Math.round((bottomEdge - top) / getResources().getDisplayMetrics().density);
            int width = Math.round((right - left) / getResources().getDisplayMetrics().density);
            if (height > 0 && (Math.abs(height - bodyHeight) > 4 || Math.abs(width - bodyWidth) > 4)) {
                // The new size is stored even when the rebuild below is skipped, so the next
                // render uses it.
                bodyHeight = height; bodyWidth = width;
                if (!keyboard && !state.screen.equals("symbol-search")) {
                    if ((live == null || live.inputDialog == null || !live.inputDialog.isShowing())
                            && !(stage.findFocus() instanceof EditText)) {
                        // Posted so the rebuild runs after the current layout pass finishes.
                        body.post(() -> render(false));
                    }
                }
            }
        });
        // Screen content is added here, after the body is attached and before the bottom bar
        // exists.
        live.render(state.screen);
        bottom = row(); bottom.setPadding(dp(12), dp(6), dp(12), dp(6));
        bottom.setBackground(shape(surface, 22, line));
        String[] screens = {"home", "markets", "trade", "wallet", "more"};
        String[] arabicLabels = {"الرئيسية", "الأسواق", "التداول", "المحفظة", "حسابي"};
        String[] englishLabels = {"Home", "Markets", "Trade", "Wallet", "My account"};
        // The three arrays are parallel by index: screen key, Arabic label, English label.
        for (int index = 0; index < 5; index++) {
            String screen = screens[index];
            LinearLayout item = column(); item.setGravity(Gravity.CENTER);
            boolean selected = state.screen.equals(screen);
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22D2D7DE),
                    shape(selected ? state.dark ? 0xFF354256 : 0xFFDFE8F1 : surface, 16, 0), null));
            item.addView(new LineIcon(this, screen.equals("more") ? "menu" : screen, selected ? gold : muted),
                    new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView label = text(state.arabic ? arabicLabels[index] : englishLabels[index], 10, selected ? ink : muted, selected);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(25));
            p.topMargin = dp(0); item.addView(label, p);
            // The "more" tab is tagged "nav-more" so it does not share the header menu button's
            // "more" tag.
            item.setTag(screen.equals("more") ? "nav-more" : screen);
            item.setContentDescription(label.getText());
            item.setClickable(true); item.setFocusable(true);
            item.setOnClickListener(view -> go(screen));
            weighted(bottom, item, 55);
        }
        // The bar is built every time but attached only off form screens, off country, and while
        // the keyboard is closed.
        if (!isForm() && !state.screen.equals("country") && !keyboard) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(69));
            p.setMargins(dp(10), dp(4), dp(10), dp(6));
            root.addView(bottom, p);
        }
        // Animation also respects the user's motion preference and the system animator setting.
        if (animate && state.motion && !captureMode && ValueAnimator.areAnimatorsEnabled()) {
            body.setAlpha(.65f); body.setTranslationY(dp(6));
            body.animate().alpha(1f).translationY(0f).setDuration(140L).start();
        }
        rendering = false;
        // Focus is restored only while the keyboard is open; the saved selection is clamped to the
        // new text, so 8 on a 5-character field becomes 5.
        if (keyboard && focusTag != null) {
            View again = stage.findViewWithTag(focusTag);
            if (again instanceof EditText) {
                again.requestFocus();
                EditText edit = (EditText) again;
                edit.setSelection(Math.max(0, Math.min(selection, edit.length())));
            }
        }
    }

    View tile(String title, String subtitle, String icon, String tag, Runnable action) {
        LinearLayout out = row(); out.setPadding(dp(14), dp(2), dp(14), dp(2));
        out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18D2D7DE), shape(surface, 18, line), null));
        FrameLayout iconBox = new FrameLayout(this);
        iconBox.setBackground(shape(state.dark ? 0xFF2A384E : 0xFFE1EAF3, 13, 0));
        // The "instrument:" prefix is 11 characters; the rest is passed to InstrumentIcon, which
        // gets a larger 34 dp box.
        boolean instrument = icon.startsWith("instrument:");
        iconBox.addView(instrument ? new InstrumentIcon(this, icon.substring(11)) : new LineIcon(this, icon, gold),
                new FrameLayout.LayoutParams(dp(instrument ? 34 : 25), dp(instrument ? 34 : 25), Gravity.CENTER));
        out.addView(iconBox, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout texts = column(); texts.setPadding(dp(12), 0, dp(6), 0);
        TextView head = text(title, 15, ink, true); head.setMaxLines(2); texts.addView(head);
        if (!subtitle.isEmpty()) {
            gap(texts, 0);
            TextView sub = text(subtitle, 12, muted, false); sub.setMaxLines(2); texts.addView(sub);
        }
        out.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        // The trailing chevron swaps glyphs in Arabic so it points along the mirrored layout.
        out.addView(new LineIcon(this, state.arabic ? "back" : "next", muted), new LinearLayout.LayoutParams(dp(16), dp(16)));
        out.setTag(tag); out.setContentDescription(title + ". " + subtitle);
        out.setClickable(true); out.setFocusable(true);
        out.setOnClickListener(view -> action.run());
        return out;
    }

    int pageSize(int reservedHeight, int rowHeight) {
        // Rows that fit in the body after the reserved height, clamped to 1..6. Example:
        // bodyHeight 530, reserved 170, row 80 gives 4; a reserved height above bodyHeight gives
        // 1.
        return Math.max(1, Math.min(6, (bodyHeight - reservedHeight) / rowHeight));
    }

    void pager(int count, int size) {
        // Page count rounds up and the stored page is clamped into range. Example: 13 items at
        // size 6 gives 3 pages, and page 5 becomes 2; 0 items still gives 1 page.
        int pages = Math.max(1, (count + size - 1) / size); state.page = Math.max(0, Math.min(state.page, pages - 1));
        // The spacer pushes the pager row to the bottom of the body.
        fill(body); LinearLayout out = row();
        View prev = button(t("السابق", "Previous"), null, false, "page-prev", () -> { state.page--; render(false); });
        // Buttons at either end stay in the layout but are disabled and dimmed to 35 percent.
        prev.setEnabled(state.page > 0); prev.setAlpha(state.page > 0 ? 1f : .35f); weighted(out, prev, 48);
        TextView page = text((state.page + 1) + " / " + pages, 13, muted, false); page.setGravity(Gravity.CENTER);
        out.addView(page, new LinearLayout.LayoutParams(dp(53), dp(48)));
        View next = button(t("التالي", "Next"), null, false, "page-next", () -> { state.page++; render(false); });
        next.setEnabled(state.page + 1 < pages); next.setAlpha(state.page + 1 >= pages ? .35f : 1f); weighted(out, next, 48);
        gap(body, 8); add(body, out, 48);
    }

    /**
     * Registers the field's label and type, and seeds the text from state.value with hint as the
     * fallback.
     */
    EditText input(String key, String label, int inputType, String hint) {
        fieldLabels.put(key, label); fieldTypes.put(key, inputType);
        EditText edit = new EditText(this); edit.setSingleLine(true); edit.setIncludeFontPadding(true);
        edit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        edit.setTypeface(regular); edit.setTextSize(16); edit.setTextColor(ink); edit.setHintTextColor(muted);
        edit.setPadding(dp(14), 0, dp(14), 0); edit.setBackground(shape(surface, 14, line));
        // The resolved value is written to state at once, so fields holds it even if the user
        // never edits.
        edit.setInputType(inputType); String value = state.value(key, hint); state.fields.put(key, value); edit.setText(value);
        edit.setHint(label); edit.setTag("field-" + key);
        edit.setOnFocusChangeListener((view, focused) -> { if (focused) editingKey = key; });
        edit.setContentDescription(label); edit.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            // Every text change is copied into state so the value survives the next rebuild.
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) { state.fields.put(key, sequence.toString()); }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // Masking with TYPE_MASK_CLASS ignores variation and flag bits, so signed or decimal
        // numbers still match.
        int inputClass = inputType & android.text.InputType.TYPE_MASK_CLASS;
        if (inputClass == android.text.InputType.TYPE_CLASS_NUMBER
                || inputClass == android.text.InputType.TYPE_CLASS_PHONE) {
            // Keep numbers left-to-right even when the layout is Arabic.
            edit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            edit.setTextDirection(View.TEXT_DIRECTION_LTR);
            edit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            edit.setHorizontallyScrolling(false);
            edit.setMaxLines(1);
            // Numbers are edited through a custom dialog instead of the system keyboard.
            edit.setShowSoftInputOnFocus(false);
            // Being non-focusable, a tap fires the click listener and opens live.editNumber
            // instead of focusing, so render's focus restore never lands on these fields.
            edit.setFocusable(false);
            edit.setClickable(true);
            edit.setOnClickListener(view -> live.editNumber(key, label));
        }
        add(body, edit, 54); return edit;
    }
    /**
     * Static placeholder screen: title, artwork (smaller when compact), two text rows, and a home
     * button pushed to the bottom by fill.
     */
    void store() {
        title(t("متجر ALS","ALS Store"), t("قريباً، تجربة مكافآت جديدة","A new rewards experience is coming"));
        add(body,new BrandArt(this,false,gold), compact()?95:155); gap(body,20);
        add(body,text(t("لوتاتك في مكان واحد","Your traded lots in one place"),21,ink,true),44);
        add(body,text(t("تابع نشاطك، وترقّب تفاصيل المكافآت.","Track your activity and look out for rewards details."),15,muted,false),62);
        fill(body); add(body,button(t("العودة للرئيسية","Back to home"),"home",true,"home",()->go("home")),52);
    }

}
