/*
 * Drives the login and character screens of the SAMP activity and checks the bytes they send back
 * to the engine. The login test walks validation, a windows-1251 submit, cancel by Back and the
 * fallback button. state builds the engine's character-state bytes, and packet decodes the 52-byte
 * reply that lastPacket recovers from printed hex. The character tests cover the list, creator,
 * error and house steps, refusal of malformed states, and how answers pick an origin.
 */
package com.meldarex.mobile.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.meldarex.mobile.game.ui.NativeCharacterView;
import com.meldarex.mobile.game.ui.NativeLoginView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String CREATE = "TẠO TÀI KHOẢN →";
    @Rule
    public final Engine engine = new Engine();

    private static boolean back(SAMP samp) {
        // Sends a Back key down through SAMP.onKeyDown, which asks the character view and then the
        // login view before the activity's own handling.
        return samp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loginFormSendsWindows1251OrEmpty() throws Exception {
        SAMP samp = Engine.start();
        Engine.fromEngine(() -> samp.showLogin(2, 7, "Player_One"));
        NativeLoginView login = Engine.views(samp.getWindow().getDecorView(), NativeLoginView.class).get(0);
        List<EditText> fields = Engine.views(login, EditText.class);
        // ngắn has Vietnamese letters that windows-1251 cannot hold; that error shows even though
        // the text is also under 8 characters, so the charset check comes before the length check.
        fields.get(0).setText("ngắn");
        fields.get(1).setText("ngắn");
        Engine.click(login, CREATE);
        assertNotNull(Engine.text(login, "Mật khẩu chứa ký tự không được game hỗ trợ."));
        fields.get(0).setText("abc");
        Engine.click(login, CREATE);
        assertNotNull(Engine.text(login, "Mật khẩu cần từ 8 đến 64 ký tự."));
        fields.get(0).setText("пароль123");
        fields.get(1).setText("пароль124");
        Engine.click(login, CREATE);
        assertNotNull(Engine.text(login, "Hai mật khẩu chưa trùng nhau."));
        assertTrue(engine.lines("samp login").isEmpty());

        fields.get(1).setText("пароль123");
        Engine.click(login, CREATE);
        StringBuilder hex = new StringBuilder();
        for (byte value : "пароль123".getBytes(Charset.forName("windows-1251"))) {
            hex.append(String.format("%02x", value & 0xff));
        }
        // пароль123 is six Cyrillic letters and three digits, one windows-1251 byte each, hence
        // bytes=9.
        assertEquals("samp loginResponse dialog=7 ok=1 bytes=9 hex=" + hex, engine.lines("samp login").get(0));
        // Back is consumed after the submit but sends no second response.
        assertTrue(back(samp));
        assertEquals(1, engine.lines("samp login").size());

        Engine.fromEngine(() -> samp.showLogin(3, 8, "Player_One"));
        assertNotNull(Engine.text(login, "Mật khẩu chưa đúng. Vui lòng thử lại."));
        // Covering hides the login view with GONE; once it is uncovered, Back cancels dialog 8
        // with ok=0 and no bytes.
        Engine.fromEngine(() -> samp.setCovered(true));
        assertEquals(View.GONE, login.getVisibility());
        Engine.fromEngine(() -> samp.setCovered(false));
        assertTrue(back(samp));
        assertEquals("samp loginResponse dialog=8 ok=0 bytes=0 hex=", engine.lines("samp login").get(1));

        Engine.fromEngine(() -> samp.showLogin(1, 9, "Player_One"));
        // The fallback button sends loginFallback and deactivates the view, after which Back sends
        // nothing more.
        Engine.click(login, "Giao diện cơ bản");
        assertEquals("samp loginFallback", engine.lines("samp login").get(2));
        assertFalse(login.isActive());
        back(samp);
        assertEquals(3, engine.lines("samp login").size());
    }

    /** The engine's 131-byte state. */
    static byte[] state(int mode, int ready, int house, String name, int error) {
        // Little-endian layout: magic int at 0, version 2 at 4, mode at 5, an int at 6, ready at
        // 11, house at 12, shorts 180 and 72 at 14 and 16, a listed name at 22, the player name at
        // 72, a date at 97 and the error code at 108; other bytes stay zero.
        ByteBuffer b = ByteBuffer.allocate(NativeCharacterView.STATE_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x53434252).put((byte) 2).put((byte) mode).putInt(0x0A0B0C0D).put((byte) 0)
                .put((byte) ready).put((byte) house).put((byte) 1).putShort((short) 180).putShort((short) 72);
        b.position(22);
        b.put("Old_Timer".getBytes(StandardCharsets.US_ASCII));
        b.position(72);
        b.put(name.getBytes(StandardCharsets.US_ASCII));
        b.position(97);
        b.put("01/01/2000".getBytes(StandardCharsets.US_ASCII));
        b.put(108, (byte) error);
        return b.array();
    }

    private static void packet(byte[] packet, int action, int value, int weight) {
        ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        // Reply layout: 52 bytes holding the same magic, version 1, the state's int from offset 6
        // at 5, action at 9, value at 10, 1 at 11, 180 at 12, the weight as an unsigned short at
        // 14, and the name at 16 with byte 40 zero.
        assertEquals(52, packet.length);
        assertEquals(0x53434252, b.getInt());
        assertEquals(1, b.get());
        assertEquals(0x0A0B0C0D, b.getInt());
        assertEquals(action, b.get());
        assertEquals(value, b.get());
        assertEquals(1, b.get());
        assertEquals(180, b.getShort());
        assertEquals(weight, b.getShort() & 0xffff);
        assertEquals("Ten_Ho", new String(packet, 16, 6, StandardCharsets.US_ASCII));
        assertEquals(0, packet[16 + 24]);
    }

    /** From the creator's first step: past the look step, then one answer to each memory question. */
    private static void toSummary(View view, String... answers) {
        Engine.click(view, "Tiếp tục");
        Engine.click(view, "Tiếp tục");
        for (String answer : answers) {
            Engine.click(view, answer);
        }
    }

    @Test
    public void characterFlowSendsPackets() throws Exception {
        SAMP samp = Engine.start();
        Engine.fromEngine(() -> samp.showCharacter(state(1, 1, 0, "Ten_Ho", 0)));
        NativeCharacterView view = Engine.views(samp.getWindow().getDecorView(), NativeCharacterView.class).get(0);
        // The list shows the listed name; the create-new row takes clicks on the label's parent,
        // not the label, and sends action 1 with value 1.
        assertNotNull(Engine.text(view, "Old_Timer"));
        ((View) Engine.text(view, "Tạo nhân vật mới").getParent()).performClick();
        packet(engine.lastPacket(), 1, 1, 72);

        Engine.fromEngine(() -> samp.showCharacter(state(2, 1, 0, "Ten_Ho", 0)));
        toSummary(view, "Một giảng đường, và một giấc mơ không vừa nó.", "Cuốn sổ ghi chép dở dang.",
                "Một bài hát có người hát theo.");
        assertNotNull(Engine.text(view, "Xuất thân: Sinh viên bỏ học"));
        Engine.click(view, "Bắt đầu hành trình");
        // In the expected weight, + binds before << and << before |, so 72 | (113 << 8) = 72 + 28
        // 928 = 29 000, low byte 72 and high byte 113.
        packet(engine.lastPacket(), 5, 0, 72 | (2 + 1 + 2 * 5 + 4 * 25) << 8);

        // Error 6 returns the creator to step 1 of 6 with the taken-name message; error 7 moves it
        // to step 6.
        Engine.fromEngine(() -> samp.showCharacter(state(2, 1, 0, "Ten_Ho", 6)));
        assertNotNull(Engine.text(view, "HỒ SƠ NHẬP CẢNH  ·  1 / 6"));
        assertNotNull(Engine.text(view, "Tên nhân vật đã có người sử dụng."));
        Engine.fromEngine(() -> samp.showCharacter(state(2, 1, 0, "Ten_Ho", 7)));
        assertNotNull(Engine.text(view, "HỒ SƠ NHẬP CẢNH  ·  6 / 6"));

        Engine.fromEngine(() -> samp.showCharacter(state(3, 1, 0, "Ten_Ho", 0)));
        int sent = engine.lines("samp characterAction").size();
        // The no-house choice sends nothing; the start button then sends action 3 with value 1.
        Engine.click(view, "CHƯA CÓ NHÀ");
        assertEquals(sent, engine.lines("samp characterAction").size());
        Engine.click(view, "BẮT ĐẦU →");
        packet(engine.lastPacket(), 3, 1, 72);

        Engine.fromEngine(() -> samp.showCharacter(state(1, 1, 0, "Ten_Ho", 0)));
        // Back on the list screen is consumed and sends action 7.
        assertTrue(back(samp));
        packet(engine.lastPacket(), 7, 0, 72);
    }

    @Test
    public void characterStateAndOriginRules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<byte[]> sent = new ArrayList<>();
        NativeCharacterView view = new NativeCharacterView(activity, sent::add);
        byte[] good = state(2, 0, 0, "Ten_Ho", 0);
        byte[] magic = good.clone();
        magic[0] ^= 1;
        byte[] version = good.clone();
        version[4] = 1;
        // Each of these is refused and leaves the view inactive: one byte short, a changed magic,
        // version 1 and mode 4.
        for (byte[] bad : new byte[][] {new byte[130], magic, version, state(4, 0, 0, "Ten_Ho", 0)}) {
            view.show(bad);
            assertFalse(view.isActive());
        }
        view.show(good);
        toSummary(view, "Một sân khấu nhỏ, vài người nghe.", "Chiếc cân tay và vài đồng lẻ.",
                "Một nghề mình tự chọn.");
        // One vote each: the tie goes to the lowest origin.
        assertNotNull(Engine.text(view, "Xuất thân: Người bán hàng rong"));
        Engine.click(view, "Quay lại");
        Engine.click(view, "Một bài hát có người hát theo.");
        // Changing the last answer changes the origin, and choosing answers sends no packet.
        assertNotNull(Engine.text(view, "Xuất thân: Nghệ sĩ lang thang"));
        assertTrue(sent.isEmpty());
        // Mode 0 deactivates the view; a fresh mode 2 state starts the creator over without the
        // previous origin.
        view.show(state(0, 0, 0, "", 0));
        assertFalse(view.isActive());
        view.show(state(2, 0, 0, "", 0));
        assertNull(Engine.text(view, "Xuất thân: Nghệ sĩ lang thang"));
        // With an empty name, Continue sends nothing and shows the form hint; picking the female
        // option then sends a packet with action 6 and weight bytes 72, 0.
        Engine.click(view, "Tiếp tục");
        assertTrue(sent.isEmpty());
        assertNotNull(Engine.text(view, "Hãy nhập tên, ngày sinh dd/mm/yyyy và chọn giới tính."));
        Engine.click(view, "Nữ");
        assertEquals(6, sent.get(0)[9]);
        assertArrayEquals(new byte[] {72, 0}, new byte[] {sent.get(0)[14], sent.get(0)[15]});
    }
}
