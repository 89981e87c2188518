/*
 * Renders a full-screen password overlay built in code over the activity and passes the user's
 * answer to a listener as encoded bytes. show(mode, dialog, name) rebuilds the stage every time;
 * mode 2 adds a confirmation field and mode 3 opens with an error message. respond() validates the
 * input, encodes it as windows-1251, sends it with the dialog id, and zeroes the buffer
 * afterwards. A pending flag blocks further submissions until show or hide resets it. While
 * active, the view forces adjust-resize soft input and pads its bottom by the keyboard overlap;
 * hide() restores the saved soft input mode.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class NativeLoginView extends FrameLayout {
    /**
     * The data array passed to response is zeroed as soon as the call returns, so an
     * implementation must copy anything it keeps. fallback runs after the overlay has already
     * hidden itself.
     */
    public interface Listener {
        void response(int dialog, boolean ok, byte[] data);
        void fallback();
    }

    private final Activity activity;
    private final Listener listener;
    private CineUi ui;
    private ScrollView formScroll;
    private TextView basic, submit, cancel, error;
    private EditText password, confirmation;
    /**
     * originalSoftInput is valid only while active, because it is captured on the transition from
     * inactive to active.
     */
    private int originalSoftInput, dialog, mode;
    // mode: 0 hidden, 2 create account, 3 retry after a wrong password, otherwise login
    private boolean pending;

    public NativeLoginView(Activity activity, Listener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        setVisibility(GONE);
        setClickable(true);
        activity.addContentView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // On API 30 and above the IME inset is read directly. Older versions estimate keyboard
        // height from the visible frame and treat 100 dp or less as no keyboard, such as a bar at
        // the screen edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setOnApplyWindowInsetsListener((view, insets) -> {
                setKeyboardInset(insets.getInsets(WindowInsets.Type.ime()).bottom);
                return insets;
            });
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect visible = new Rect();
                getWindowVisibleDisplayFrame(visible);
                int hidden = getResources().getDisplayMetrics().heightPixels - visible.bottom;
                setKeyboardInset(hidden <= dp(100) ? 0 : hidden);
            });
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public boolean isActive() {
        return mode != 0;
    }

    private EditText input(String hint, LinearLayout parent) {
        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setTextColor(CineUi.INK);
        // Field styling is sized through ui.px, so ui must exist before input() is called; show()
        // creates it first.
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(24));
        edit.setHintTextColor(0xFF8D897F);
        edit.setHint(hint);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edit.setTypeface(Typeface.DEFAULT);
        // The 64-character cap matches the upper bound respond() enforces, because windows-1251
        // encodes one byte per character.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        edit.setPadding(ui.px(20), 0, ui.px(20), 0);
        edit.setMinHeight(ui.px(64));
        edit.setBackground(ui.box(0xD214161C, 14, 0xFF77684A));
        edit.setOnFocusChangeListener((view, focused) ->
                edit.setBackground(ui.box(0xD214161C, 14,
                        focused ? CineUi.GOLD : 0xFF77684A)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        ui.add(parent, edit, 6);
        return edit;
    }

    public void show(int mode, int dialog, String name) {
        if (mode == 0) {
            hide();
            return;
        }
        // The mode is saved only on the first show, so re-showing with another mode does not
        // overwrite it with the adjust-resize set below.
        if (!isActive()) {
            originalSoftInput = activity.getWindow().getAttributes().softInputMode;
        }
        closeKeyboard();
        // Old fields are cleared before their references are replaced by the rebuilt form.
        wipe();
        this.mode = mode;
        this.dialog = dialog;
        pending = false;
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (ui == null) {
            ui = new CineUi(activity);
        }
        FrameLayout stage = ui.stage(this, "Thoát ×", () -> respond(false));
        // The cancel control is looked up by position, second to last child after stage() adds its
        // views, so this depends on that child order.
        cancel = (TextView) getChildAt(getChildCount() - 2);

        LinearLayout intro = new LinearLayout(activity);
        intro.setOrientation(LinearLayout.VERTICAL);
        ui.heading(intro,
                mode == 2 ? "HỒ SƠ NHẬP CẢNH" : "TÀI KHOẢN REBORN",
                mode == 2 ? "Tạo tài khoản" : "Chào mừng trở lại",
                mode == 2
                        ? "Mỗi người đều từng muốn làm lại từ đầu."
                        : "Ai cũng mang theo thứ muốn bỏ lại phía sau.");
        FrameLayout.LayoutParams introParams = new FrameLayout.LayoutParams(
                ui.px(560), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        introParams.leftMargin = ui.px(64);
        introParams.topMargin = ui.px(22);
        stage.addView(intro, introParams);

        formScroll = new ScrollView(activity);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                ui.px(540), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        scrollParams.rightMargin = ui.px(48);
        scrollParams.topMargin = ui.px(12);
        scrollParams.bottomMargin = ui.px(8);
        stage.addView(formScroll, scrollParams);

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setBackground(ui.box(0xB80A0C11, 22, 0x66E2B65A));
        form.setPadding(ui.px(20), ui.px(14), ui.px(20), ui.px(14));
        formScroll.addView(form, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView nameLabel = ui.text(name, 24, CineUi.INK, false);
        nameLabel.setGravity(Gravity.CENTER_VERTICAL);
        nameLabel.setMinHeight(ui.px(58));
        nameLabel.setPadding(ui.px(20), 0, ui.px(20), 0);
        nameLabel.setBackground(ui.box(0x99141820, 14, 0xFF77684A));
        ui.add(form, nameLabel, 0);

        // The reset leaves modes other than 2 with no confirmation field; respond and
        // setKeyboardInset check it for null.
        confirmation = null;
        ui.add(form, ui.text(mode == 2 ? "Mật khẩu (8–64 ký tự)" : "Mật khẩu",
                17, CineUi.SUB, false), 8);
        password = input("Nhập mật khẩu", form);
        if (mode == 2) {
            ui.add(form, ui.text("Nhập lại mật khẩu", 17, CineUi.SUB, false), 8);
            confirmation = input("Xác nhận", form);
        }
        // With two fields, the first field's Next moves focus and only the last field's Done
        // submits.
        if (confirmation != null) {
            password.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        (confirmation == null ? password : confirmation).setImeOptions(
                EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        (confirmation == null ? password : confirmation)
                .setOnEditorActionListener((view, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        respond(true);
                        return true;
                    }
                    return false;
                });

        // Mode 3 opens already showing a retry message in the error color; other modes show a
        // neutral note.
        error = ui.text(mode == 3 ? "Mật khẩu chưa đúng. Vui lòng thử lại."
                        : "Mật khẩu không được lưu trên máy.",
                16, mode == 3 ? CineUi.ERROR : CineUi.SUB, false);
        ui.add(form, error, 8);

        submit = ui.button(mode == 2 ? "TẠO TÀI KHOẢN →" : "ĐĂNG NHẬP →",
                true, () -> respond(true));
        ui.add(form, submit, 8);

        basic = ui.text("Giao diện cơ bản", 19, CineUi.GOLD, false);
        basic.setGravity(Gravity.CENTER);
        basic.setPadding(0, ui.px(10), 0, ui.px(4));
        ui.add(form, basic, 0);
        basic.setOnClickListener(view -> {
            // The fallback is ignored while a reply is pending, so the form cannot be abandoned
            // mid-request.
            if (!pending) {
                hide();
                listener.fallback();
            }
        });

        setVisibility(VISIBLE);
        bringToFront();
        // Requesting insets again makes the keyboard padding recompute for the newly built layout.
        requestApplyInsets();
    }

    private void setKeyboardInset(int inputBottom) {
        if (!isActive()) {
            return;
        }
        int screen = getResources().getDisplayMetrics().heightPixels;
        // The overlap is the keyboard height minus the part of the screen below this view. For
        // example, with a 2400 px screen, a 2300 px view and a 900 px IME, the padding is 900 −
        // 100 = 800.
        int overlap = Math.max(0, inputBottom - Math.max(0, screen - getHeight()));
        // If the padding is unchanged, the relayout and the scroll below are skipped.
        if (getPaddingBottom() == overlap) {
            return;
        }
        setPadding(0, 0, 0, overlap);
        // The scroll is posted so it runs after the new padding is laid out, bringing the focused
        // field into view.
        post(() -> {
            View target = confirmation != null && confirmation.hasFocus()
                    ? confirmation : password;
            if (target != null && target.hasFocus()) {
                target.requestRectangleOnScreen(new Rect(0, 0,
                        target.getWidth(), target.getHeight()), true);
            }
        });
    }

    private void respond(boolean accepted) {
        // Input is ignored when the overlay is hidden or a reply is already awaited, so each show
        // yields at most one response.
        if (!isActive() || pending) {
            return;
        }
        // A cancel sends ok=false with an empty byte array.
        String typed = accepted ? password.getText().toString() : "";
        Charset charset = Charset.forName("windows-1251");
        // Text that cannot be encoded in windows-1251 is rejected up front, because getBytes would
        // silently substitute characters.
        if (accepted && !charset.newEncoder().canEncode(typed)) {
            fail("Mật khẩu chứa ký tự không được game hỗ trợ.");
            return;
        }
        byte[] bytes = typed.getBytes(charset);
        // Length is measured in encoded bytes: account creation needs 8–64 and login needs 1–64,
        // so a 7-character password fails in mode 2.
        if (accepted && (bytes.length < (mode == 2 ? 8 : 1) || bytes.length > 64)) {
            Arrays.fill(bytes, (byte) 0);
            fail(mode == 2 ? "Mật khẩu cần từ 8 đến 64 ký tự."
                    : "Vui lòng nhập mật khẩu.");
            return;
        }
        if (accepted && mode == 2
                && !typed.equals(confirmation.getText().toString())) {
            Arrays.fill(bytes, (byte) 0);
            fail("Hai mật khẩu chưa trùng nhau.");
            return;
        }
        // pending is set before calling the listener, so a re-entrant submit is ignored, and the
        // controls stay disabled until the next show or hide.
        pending = true;
        closeKeyboard();
        wipe();
        submit.setEnabled(false);
        cancel.setEnabled(false);
        basic.setEnabled(false);
        error.setTextColor(CineUi.GOLD);
        error.setText("Đang chờ máy chủ...");
        try {
            listener.response(dialog, accepted, bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private void fail(String message) {
        error.setTextColor(CineUi.ERROR);
        error.setText(message);
    }

    private void wipe() {
        if (password != null) {
            password.getText().clear();
        }
        if (confirmation != null) {
            confirmation.getText().clear();
        }
    }

    private void closeKeyboard() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Returns true whenever the overlay is active, so the host consumes the back press even while
     * a reply is pending. It cancels only when nothing is pending.
     */
    public boolean back() {
        if (!isActive()) {
            return false;
        }
        if (!pending) {
            respond(false);
        }
        return true;
    }

    /**
     * Covering only toggles visibility and the keyboard; mode, pending state and typed text are
     * kept for when it is uncovered.
     */
    public void setCovered(boolean covered) {
        if (!isActive()) {
            return;
        }
        if (covered) {
            closeKeyboard();
        }
        setVisibility(covered ? GONE : VISIBLE);
        if (!covered) {
            bringToFront();
        }
    }

    public void hide() {
        closeKeyboard();
        wipe();
        // The mode is restored only when active, since originalSoftInput is set only on the first
        // show.
        if (mode != 0) {
            activity.getWindow().setSoftInputMode(originalSoftInput);
        }
        mode = 0;
        pending = false;
        setPadding(0, 0, 0, 0);
        setVisibility(GONE);
    }
}
