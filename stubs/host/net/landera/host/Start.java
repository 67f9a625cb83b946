package net.landera.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on a phone played under Robolectric, with the servers of stubs/, and takes one
 * command a line from standard input (see "help"), printing the screen after each.
 * The device's maker is the system property "maker" (samsung unless given).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String HELP = "commands: type ID TEXT | click ID | back | allow | deny | network wifi|cell|none"
            + " | broadcast ACTION | wait SECONDS | dns NAME | quit";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String maker = System.getProperty("maker", "samsung");
        Phone phone = new Phone(maker.isEmpty() ? "samsung" : maker);
        System.out.println("Phone: a " + android.os.Build.MANUFACTURER + " device. " + HELP);
        phone.launch();
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            try {
                switch (words[0]) {
                    case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "click": if (!phone.click(words[1])) System.out.println("(" + words[1] + " is disabled)"); break;
                    case "back": phone.back(); break;
                    case "allow": case "deny": if (!phone.answer(words[0].equals("allow"))) System.out.println("(nothing to answer)"); break;
                    case "network": phone.network(words[1]); break;
                    case "broadcast": phone.broadcast(words[1]); break;
                    case "wait": phone.waitSeconds(Long.parseLong(words[1])); break;
                    case "dns":
                        String address = phone.dns(words[1]);
                        System.out.println(words[1] + " -> " + (address == null ? "no address" : address));
                        break;
                    case "quit": return;
                    default: System.out.println(HELP); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("(" + e.getMessage() + ")");
            }
            System.out.print(phone.screen());
        }
    }
}
