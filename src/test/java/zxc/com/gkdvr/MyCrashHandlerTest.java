/*
 * Robolectric tests that check how the app's crash handler deals with an uncaught exception.
 * Before each app starts, a recording handler is set as the default so the crash handler finds it
 * already installed. A thread that throws a nested exception is run to completion, and then the
 * tests check three things: the single log file under external storage, the exception passed on to
 * the recorder, and that passing it on still happens when the log cannot be written.
 */
package zxc.com.gkdvr;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyCrashHandlerTest {

    private static Throwable handedOn;
    /**
     * Listing of the log directory taken when the recorder runs, to show the log existed before
     * the crash was passed on.
     */
    private static String[] logsWhenHandedOn;

    // The default handler outlives each app Robolectric starts: set it again before each start.
    @BeforeClass
    public static void setPrevious() {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            handedOn = throwable;
            logsWhenHandedOn = logDir().list();
        });
    }

    @After
    public void resetPrevious() {
        // Without this reset, the next test's crash handler would wrap this test's crash handler
        // instead of the recorder.
        setPrevious();
    }

    private static File logDir() {
        return new File(Environment.getExternalStorageDirectory(), "crash/zxc.com.gkdvr");
    }

    private static RuntimeException crash() throws InterruptedException {
        // A cause is attached so the log can be checked for the whole chain, not just the top
        // exception.
        RuntimeException crash = new RuntimeException("outer", new IllegalStateException("inner"));
        Thread thread = new Thread(() -> { throw crash; });
        thread.start();
        // Uncaught-exception handlers run on the dying thread, so joining waits until logging and
        // passing on are done.
        thread.join();
        return crash;
    }

    @Test
    public void crashIsLoggedWithItsCause() throws Exception {
        crash();
        File[] logs = logDir().listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("\\d{4}(-\\d\\d){5}-\\d{1,3}\\.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("RuntimeException: outer"));
        assertTrue(log.contains("IllegalStateException: inner"));
    }

    @Test
    public void crashIsHandedOnAfterTheLogIsWritten() throws Exception {
        assertSame(crash(), handedOn);
        assertEquals(1, logsWhenHandedOn.length);
    }

    @Test
    public void crashIsHandedOnWhenTheLogCannotBeWritten() throws Exception {
        // A plain file at the crash path blocks the log directory from being created; true
        // confirms nothing was there before.
        assertTrue(logDir().getParentFile().createNewFile());
        assertSame(crash(), handedOn);
    }
}
