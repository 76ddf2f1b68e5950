package dalvavel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Test support: runs stubs/kiosk_server.py on localhost:8000 and keeps the lines it prints; starts
 * JavaFX and runs code on its thread.
 */
class StandInServer implements AutoCloseable {
    private final Process process;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    static {
        // Starts the JavaFX toolkit once per JVM. setImplicitExit(false) keeps it running after
        // test windows close.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    StandInServer(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/kiosk_server.py"));
        command.addAll(List.of(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(lines::add)).start();
        waitUntil(() -> !requests("stand-in server on").isEmpty());
    }

    // The lines printed so far that contain the text
    List<String> requests(String text) {
        // Streaming a synchronized list needs its lock, since the reader thread may add lines
        // meanwhile.
        synchronized (lines) {
            return lines.stream().filter(line -> line.contains(text)).toList();
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        // The 20-second bound makes a page that holds the FX thread fail the test with a timeout
        // instead of hanging it.
        return result.get(20, TimeUnit.SECONDS);
    }

    // Waits up to 15 seconds for the condition.
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // The condition is checked once more after the loop, so a condition met during the last
        // sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
