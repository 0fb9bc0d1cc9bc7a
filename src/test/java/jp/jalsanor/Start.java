/*
 * Drives one app session from a script. It launches the app through AppHost and prints the launch
 * result. It then reads steps line by line, skipping blank lines and lines starting with '#', and
 * prints each step followed by the text its AppHost call returns. The private run method splits a
 * step into a verb and arguments and maps it to exactly one AppHost call, or returns a usage
 * message. A script with no real steps prints the current screen once.
 */
package jp.jalsanor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import jp.jalsanor.support.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test (surefire's default includes do not match it): starts the app as a device would and runs the
 * steps, one per line, from the file named by -Dsteps (or standard input, as they come), printing each
 * with its result. Run by the start script at the repository root (through JUnitCore, for the Robolectric runner).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("steps");
        InputStream in = file == null || file.isEmpty() ? System.in : new FileInputStream(file);
        // The hint is printed only when standard input is an interactive console, so piped input
        // and step files add no extra output.
        if (in == System.in && System.console() != null) {
            System.out.println("steps are read from here, one per line; end with Ctrl-D");
        }
        // Decoding as UTF-8, whatever the platform default is, keeps non-ASCII screen text in the
        // steps intact.
        BufferedReader steps = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        AppHost host = new AppHost();
        System.out.println("\n> (launcher)");
        System.out.println(host.launch());
        boolean any = false;
        for (String line; (line = steps.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            any = true;
            System.out.println("> " + line);
            System.out.println(run(host, line));
        }
        // A script holding only blank lines and comments still produces output: the current
        // screen.
        if (!any) {
            System.out.println("> show");
            System.out.println(host.show());
        }
    }

    private static String run(AppHost host, String line) {
        // Splits into at most three parts, so the last part keeps its spaces: 'type emailField a
        // b' gives w[2] = 'a b'. rest is everything after the verb, for steps whose single
        // argument may contain spaces, such as 'tap Search Books'.
        String[] w = line.split("\\s+", 3);
        String rest = line.substring(w[0].length()).trim();
        if (w[0].equals("tap") && w.length > 1) {
            return host.tap(rest);
        } else if (w[0].equals("type") && w.length > 2) {
            return host.type(w[1], w[2]);
        } else if (w[0].equals("type") && w.length == 2) {
            return host.type(w[1], "");
        } else if (w[0].equals("menu") && w.length > 1) {
            return host.menu(rest);
        } else if (w[0].equals("dialog") && w.length > 1) {
            return host.dialog(rest);
        } else if (w[0].equals("back") && w.length == 1) {
            return host.back();
        } else if (w[0].equals("swipe") && w.length == 2 && w[1].matches("left|right")) {
            return host.swipe(w[1]);
        } else if (w[0].equals("scroll") && w.length == 2 && w[1].matches("down|up")) {
            return host.scroll(w[1]);
        } else if (w[0].equals("wait") && w.length == 2 && w[1].matches("\\d+")) {
            return host.waitMs(Long.parseLong(w[1]));
        } else if (w[0].equals("open") && w.length > 1) {
            // The first word names the activity and each later word is passed on as one argument,
            // so 'open X a=1 b=2' gives X and ["a=1", "b=2"].
            String[] words = rest.split("\\s+");
            return host.open(words[0], Arrays.copyOfRange(words, 1, words.length));
        } else if (w[0].equals("show") && w.length == 1) {
            return host.show();
        } else if (w[0].equals("shot") && w.length > 1) {
            return host.shot(rest);
        }
        // Any unknown verb, or a known verb with the wrong number or kind of arguments (such as
        // 'back now' or 'swipe up'), ends here.
        return "cannot: unknown step (tap <id or text>, type <id> <text>, menu <id>, dialog <button text>, back, swipe left|right, scroll down|up,"
                + " wait <ms>, open <activity> [name=value ...], show, shot <file.png>)";
    }
}
