/*
 * Runs a Python script as a child process with the given arguments, merges its error output into
 * standard output and copies every line into a shared log from a daemon thread. The constructor
 * returns only once the log holds "MHz, fw". Tests then poll waitFor for further lines and end the
 * process through try-with-resources.
 */
package arg;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The radio stand-in stubs/radio.py, started and stopped by a test; its log is kept.
 */
public final class Stub implements AutoCloseable {
    private final Process p;
    /**
     * A StringBuffer is used because the reader thread appends while the test thread searches it,
     * and its methods are synchronized.
     */
    private final StringBuffer log = new StringBuffer();

    public Stub(String... args) throws Exception {
        // Two extra slots come first: the interpreter and the script path, followed by the
        // caller's arguments.
        String[] cmd = new String[args.length + 2];
        cmd[0] = "python3";
        cmd[1] = "stubs/radio.py";
        System.arraycopy(args, 0, cmd, 2, args.length);
        p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; )
                    log.append(l).append('\n');
            } catch (Exception e) {
                log.append(e).append('\n');
            }
        });
        // Daemon, so a reader still blocked on the stream cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        waitFor("MHz, fw");
    }

    /** Waits up to 30 s until the log holds this text. */
    public void waitFor(String text) throws Exception {
        // 300 tries of 100 ms give the 30 s limit. The check after the loop counts output that
        // arrived during the last sleep.
        for (int i = 0; i < 300 && log.indexOf(text) < 0; i++)
            Thread.sleep(100);
        if (log.indexOf(text) < 0)
            throw new AssertionError("stand-in never logged \"" + text + "\":\n" + log);
    }

    public String log() {
        return log.toString();
    }

    @Override
    public void close() throws Exception {
        // destroy is followed by waitFor, so the process has exited before close returns.
        p.destroy();
        p.waitFor();
    }
}
