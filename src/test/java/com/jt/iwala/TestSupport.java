package com.jt.iwala;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jt.iwala.server.ApiServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Shared by the screen tests: the API server replacement and waiting for replies. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The API server of this JVM, started once where iwala.api.host points. */
    public static ApiServer server() {
        try {
            return ApiServer.startFromProperty();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after about 5 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met within 5 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
