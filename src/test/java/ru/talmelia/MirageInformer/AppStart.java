package ru.talmelia.MirageInformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start in Robolectric, its host here (the README's start command, not part of the
 * test suite). app.args: [address port user password] [seconds]. It launches MainActivity, types
 * the login and presses Connect when given one, runs the app for the seconds given (5 by
 * default), then prints the front screen's visible texts and saves its screenshot in
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("app.args", "").trim().split("\\s+");
        Host host = new Host();
        host.start();
        int seconds = 5;
        if (args.length >= 4) {
            host.login(args[0], Integer.parseInt(args[1]), args[2], args[3]);
            if (args.length > 4) seconds = Integer.parseInt(args[4]);
        } else if (!args[0].isEmpty()) {
            seconds = Integer.parseInt(args[0]);
        }
        host.run(seconds * 1000L);

        String screen = host.front().getClass().getSimpleName();
        File png = new File("target/screens/" + screen + ".png");
        host.screenshot(png);
        System.out.println("=== " + screen + " ===");
        for (String text : host.visibleTexts()) System.out.println(text);
        System.out.println("=== screenshot: " + png.getAbsolutePath());
        host.close();
    }
}
