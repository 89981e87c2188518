/*
 * Builds the game's letterboxed, gold-on-dark menu views in code, sizing everything from one
 * screen-derived scale factor. The constructor measures the display once, and px() and text()
 * apply that scale to every margin, radius and font size. stage() clears a host FrameLayout, draws
 * top and bottom bars, a brand label and a help chip, and returns an inner frame for screen
 * content. heading(), add(), button() and option() then fill vertical LinearLayouts inside that
 * frame.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CineUi {
    static final int GOLD = 0xFFDEB256;
    static final int INK = 0xFFF6F0E4;
    static final int SUB = 0xFFCCC2AE;
    static final int ERROR = 0xFFFF8D80;
    /**
     * Bar heights are in design units and only become pixels through px(), so stage() and any
     * layout that must clear the bars should scale them the same way.
     */
    static final int TOP_BAR = 46;
    static final int BOTTOM_BAR = 30;

    private final Activity activity;
    private final float scale;

    CineUi(Activity activity) {
        this.activity = activity;
        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // The scale fits a 1280 by 590 design into the real screen by its tighter axis. For
        // example, 2560x1440 gives min(2.0, 2.44) = 2.0, so px(30) returns 60.
        scale = Math.min(Math.max(m.widthPixels, m.heightPixels) / 1280f, Math.min(m.widthPixels, m.heightPixels) / 590f);
    }

    int px(float dp) { return Math.round(dp * scale); }

    TextView text(String value, float size, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(value);
        // Unit 0 is raw pixels, so text follows the layout scale instead of the user's font-size
        // setting.
        t.setTextSize(0, size * scale);
        t.setTextColor(color);
        t.setTypeface(Typeface.create(bold ? "sans-serif-condensed" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    GradientDrawable box(int color, float r, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(px(r));
        // The stroke is at least 1 pixel, so the border still shows when the scale is small.
        if (stroke != 0) d.setStroke(Math.max(1, px(2)), stroke);
        return d;
    }

    TextView button(String label, boolean primary, Runnable click) {
        TextView b = text(label, 25, primary ? INK : SUB, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(30), 0, px(30), 0);
        b.setMinHeight(px(68));
        // With a null mask, the ripple is clipped to the rounded box under it.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFE4A8),
                box(primary ? 0x40DEB256 : 0x66000000, 34,
                        primary ? GOLD : 0xFF6F6A60), null));
        b.setOnClickListener(v -> click.run());
        return b;
    }

    /**
     * The background is replaced rather than toggled, so callers re-run this with the new state
     * whenever the selection changes.
     */
    void option(View row, boolean selected) {
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFE4A8),
                box(selected ? 0x4DDEB256 : 0x8C14171E, 14,
                        selected ? GOLD : 0xFF4D525A), null));
    }

    void add(LinearLayout p, View v, float top) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each row spans the column
        // and the top gap scales.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = px(top);
        p.addView(v, lp);
    }

    void heading(LinearLayout p, String eyebrow, String title, String subtitle) {
        TextView brand = text(eyebrow, 17, GOLD, true);
        brand.setLetterSpacing(.3f);
        add(p, brand, 0);
        add(p, text(title, 46, INK, true), 2);
        View line = new View(activity);
        line.setBackgroundColor(GOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(150), Math.max(2, px(3)));
        lp.topMargin = px(4);
        p.addView(line, lp);
        // An empty subtitle skips the line, and a null subtitle throws.
        if (!subtitle.isEmpty()) add(p, text(subtitle, 20, SUB, false), 8);
    }

    FrameLayout stage(FrameLayout parent, String help, Runnable helpClick) {
        // Clearing the frame first lets stage() rebuild a screen on the same host without stacking
        // old chrome.
        parent.removeAllViews();
        parent.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE6070A10, 0x9910161F, 0x33101820}));

        View top = new View(activity); top.setBackgroundColor(0xFF000000);
        parent.addView(top, new FrameLayout.LayoutParams(-1, px(TOP_BAR), Gravity.TOP));
        View bottom = new View(activity); bottom.setBackgroundColor(0xFF000000);
        parent.addView(bottom, new FrameLayout.LayoutParams(-1, px(BOTTOM_BAR), Gravity.BOTTOM));

        TextView brand = text("GTA REBORN   ·   LOS SANTOS ROLEPLAY", 18, GOLD, true);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, px(TOP_BAR), Gravity.TOP | Gravity.LEFT);
        bp.leftMargin = px(64);
        parent.addView(brand, bp);

        TextView h = text(help, 19, SUB, true);
        h.setGravity(Gravity.CENTER);
        h.setPadding(px(22), 0, px(22), 0);
        h.setBackground(box(0x55000000, 12, 0xFF6F6A60));
        h.setOnClickListener(v -> helpClick.run());
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-2, px(38), Gravity.TOP | Gravity.RIGHT);
        hp.topMargin = px(4);
        hp.rightMargin = px(48);
        parent.addView(h, hp);

        FrameLayout content = new FrameLayout(activity);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -1);
        // The margins equal the bar heights, so content added last sits between the bars rather
        // than under them.
        cp.topMargin = px(TOP_BAR);
        cp.bottomMargin = px(BOTTOM_BAR);
        parent.addView(content, cp);
        return content;
    }
}
