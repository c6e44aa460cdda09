package jp.gartenia.android.swipe_plus;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app as a phone would (see {@link Host}) and prints what is on screen, with PNG
 * screenshots in target/start-app.
 * <pre>
 *   mvn -q test -Dtest=StartApp                          # first launch
 *   mvn -q test -Dtest=StartApp -Dapp.launches=2         # a later launch (Home, then the icon again)
 *   mvn -q test -Dtest=StartApp -Dapp.click=id1,id2      # then tap shown views by id name, in order
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        File out = new File("target/start-app");
        Host.start();
        // Integer.getInteger gives 1 when app.launches is unset or not a number.
        int launches = Integer.getInteger("app.launches", 1);
        for (int i = 1; i <= launches; i++) {
            if (i > 1) { // Home first, as a user leaves the app before tapping its icon again
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Host.settle();
            }
            System.out.println("=== launch " + i + " of the launcher activity");
            Host.launch();
        }
        Host.show("launch", out);
        // With app.click unset the split gives one blank entry, skipped below like blanks from
        // stray commas.
        for (String id : System.getProperty("app.click", "").split(",")) {
            if (!id.trim().isEmpty()) {
                System.out.println("=== tap @id/" + id.trim());
                Host.click(id.trim());
                Host.show("tap-" + id.trim(), out);
            }
        }
        System.out.println("Screenshots: " + out.getAbsolutePath());
    }
}
