/*
 * Drives the setup module the way a JavaScript caller would, then runs the game activity it
 * starts, under Robolectric with native graphics. Game files are copied into the app's external
 * files directory, and the module's promises are awaited in order: game data, integrity, an
 * optional publication accept, then start. The intent that startGame fires from the launcher
 * activity is built into a real activity, and the loading text and a PNG of its window are the
 * output. The run ends early when no activity was started.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.meldarex.mobile.R;
import com.renrolin.mobile.dark.modules.GtaSetupModule;
import com.renrolin.mobile.dark.modules.GtaSetupPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.AndroidKeyStoreProvider;
import standin.LauncherServer;

/**
 * The start: plays React Native's part (module from GtaSetupPackage, promises printed) and then
 * Android's (the started game activity through its lifecycle). Not a test; run by the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /** Prints what a JavaScript caller would receive. */
    static final class Printed implements Promise {
        private final String method;
        /**
         * Counted down by resolve and by every reject overload, so await returns once the promise
         * settles either way.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set only by resolve; after a rejection it stays null, which makes the integrity check
         * below skip acceptPublication.
         */
        Object value;

        Printed(String method) {
            this.method = method;
        }

        @Override public void resolve(Object value) {
            this.value = value;
            System.out.println(method + " -> " + value);
            done.countDown();
        }

        @Override public void reject(String code, String message) {
            System.out.println(method + " rejected " + code + ": " + message);
            done.countDown();
        }

        @Override public void reject(String code, Throwable error) {
            reject(code, error.getMessage());
        }

        @Override public void reject(String code, String message, Throwable error) {
            reject(code, message);
        }

        /**
         * Polls the latch every 10 ms and idles the main looper in between, so work a module call
         * posted there gets to run; there is no overall timeout, so a promise that never settles
         * keeps the loop going.
         */
        Printed await() throws InterruptedException {
            while (!done.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle();
            return this;
        }
    }

    @Test
    public void start() throws Exception {
        // Game data comes from the gameData system property, else target/game-data, made absolute;
        // the manifest defaults to that same path with .json appended.
        Path data = Path.of(System.getProperty("gameData", "target/game-data")).toAbsolutePath();
        String manifest = new String(Files.readAllBytes(
                Path.of(System.getProperty("manifest", data + ".json"))), StandardCharsets.UTF_8);
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        try (Stream<Path> files = Files.walk(data)) {
            // Each regular file keeps its path relative to the data directory, so data/SAMP/x
            // lands at root/SAMP/x; Files.copy without options fails if the target already exists.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = root.toPath().resolve(data.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
        }

        AndroidKeyStoreProvider.install();
        try (LauncherServer server = new LauncherServer(Files.createTempDirectory("hosted"), "strict")) {
            Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
            ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            // Gives the React context a current activity; the game intent is later read from this
            // launcher's shadow.
            context.onHostResume(launcher);
            GtaSetupModule module = (GtaSetupModule) new GtaSetupPackage().createNativeModules(context).get(0);

            Printed gameData = new Printed("inspectGameData");
            module.inspectGameData(gameData);
            gameData.await();
            Printed integrity = new Printed("inspectIntegrity");
            module.inspectIntegrity(manifest, integrity);
            // Only a resolved map whose publicationRepairRequired entry is Boolean TRUE triggers
            // acceptPublication; a rejection, a non-map result, or a missing or false entry goes
            // straight to startGame.
            if (integrity.await().value instanceof WritableMap && Boolean.TRUE.equals(
                    ((WritableMap) integrity.value).toHashMap().get("publicationRepairRequired"))) {
                Printed accepted = new Printed("acceptPublication");
                module.acceptPublication(manifest, accepted);
                accepted.await();
            }
            Printed started = new Printed("startGame");
            module.startGame(System.getProperty("nickname", "Player_One"),
                    System.getProperty("server", "launcher.example:7777"),
                    System.getProperty("password", ""), manifest, started);
            started.await();
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            // A null intent means nothing was started from the launcher; the server is still
            // closed by the try block on return.
            if (intent == null) {
                System.out.println("No game activity was started.");
                return;
            }
            System.out.print("SAMP/launch.ini:\n" + new String(Files.readAllBytes(
                    new File(root, "SAMP/launch.ini").toPath()), StandardCharsets.UTF_8));

            // The activity class is looked up by the name in the intent's component and built with
            // that same intent, so it sees the extras startGame set.
            Activity game = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Two seconds of looper time let the loading screen's timed updates run before its
            // text is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("Loading screen: " + ((TextView) game.findViewById(R.id.loading_status)).getText()
                    + " " + ((TextView) game.findViewById(R.id.loading_percent)).getText());
            View window = game.getWindow().getDecorView();
            // Sized to the decor view; native graphics mode makes the draw produce real pixels,
            // and PNG output ignores the quality argument.
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            try (FileOutputStream output = new FileOutputStream("target/samp-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screenshot: target/samp-screen.png");
        }
    }
}
