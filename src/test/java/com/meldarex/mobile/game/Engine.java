/*
 * JUnit rule plus helpers for driving the SAMP activity in tests. While a test runs, System.out is
 * captured so the engine's printed lines can be searched with lines and lastPacket; afterwards the
 * capture is restored and replayed. fromEngine mimics calls from the engine thread, and views,
 * text and click find and press widgets by their text.
 */
package com.meldarex.mobile.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts SAMP as startGame's intent does and reads what the engine stand-in printed. */
final class Engine extends ExternalResource {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Override
    protected void before() {
        // Autoflush puts each println into the buffer as it happens.
        System.setOut(new PrintStream(printed, true));
    }

    static SAMP start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SAMP.class)
                .putExtra("samp.nickname", "Player_One").putExtra("samp.host", "launcher.example")
                .putExtra("samp.port", 7777);
        return Robolectric.buildActivity(SAMP.class, intent).setup().get();
    }

    /** Runs a call as the engine does, from its own thread, then lets the UI thread catch up. */
    static void fromEngine(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        // runOnUiThread from a background thread only posts to the main looper, so idling here
        // runs those posts before the test checks the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's lines that start with prefix, in order. */
    List<String> lines(String prefix) {
        List<String> found = new ArrayList<>();
        // trim drops a trailing carriage return or spaces, so exact-equality checks on the lines
        // match.
        for (String line : printed.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith(prefix)) found.add(line.trim());
        }
        return found;
    }

    /** The bytes of the last packet the engine received. */
    byte[] lastPacket() {
        List<String> found = lines("samp characterAction");
        if (found.isEmpty()) return null;
        String line = found.get(found.size() - 1);
        // Everything after hex= is read as two hex digits per byte; for example hex=ff01 gives
        // {-1, 1}, as 0xff cast to byte is -1.
        String hex = line.substring(line.indexOf("hex=") + 4);
        byte[] packet = new byte[hex.length() / 2];
        for (int i = 0; i < packet.length; i++) {
            packet[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return packet;
    }

    @Override
    protected void after() {
        System.setOut(original);
        // Replays the captured text so it still appears in the test output.
        System.out.print(printed.toString(StandardCharsets.UTF_8));
    }

    /**
     * Depth-first, parent before children, so index 0 is the first match in layout order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static TextView text(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.equals(view.getText().toString())) return view;
        }
        return null;
    }

    static void click(View root, String text) {
        // A missing label makes text return null and this call throw; the idle then runs anything
        // the click posted.
        text(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
