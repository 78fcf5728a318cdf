package com.apps.streamutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StreamUtilsTest {

    static final byte[] DATA = new byte[1000];

    @Test
    public void copiesEverythingAndReportsProgress() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> reported = new ArrayList<>();
        assertTrue(StreamUtils.copy(new ByteArrayInputStream(DATA), out, (transferred, total) -> {
            assertEquals(1000, total);
            reported.add(transferred);
            return true;
        }, 400));
        assertArrayEquals(DATA, out.toByteArray());
        assertEquals(List.of(0, 400, 800, 1000), reported);
    }

    static InputStream unsized(byte[] data) {
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int available() {
                return 0;
            }
        };
    }

    @Test
    public void stopRequestCountsOnlyBelowThreeQuarters() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Refused at 40%: the copy stops there.
        assertFalse(StreamUtils.copy(new ByteArrayInputStream(DATA), out, (transferred, total) -> transferred < 400, 400));
        assertEquals(400, out.size());

        // Refused from 80% on: too late to stop.
        out.reset();
        assertTrue(StreamUtils.copy(new ByteArrayInputStream(DATA), out, (transferred, total) -> transferred < 800, 400));
        assertEquals(1000, out.size());

        // A stream that tells no size is taken as 500 KiB, so 1000 bytes stay below 75%.
        assertFalse(StreamUtils.copy(unsized(DATA), new ByteArrayOutputStream(), (transferred, total) -> transferred < 800, 400));

        // Without a size the stop request counts past the guessed 75% too.
        assertFalse(StreamUtils.copy(unsized(new byte[450 * 1024]), new ByteArrayOutputStream(),
                (transferred, total) -> transferred < 400 * 1024, 1024));

        // Refused at 83% of 30 MiB: the percentage does not overflow, so the copy goes on.
        assertTrue(StreamUtils.copy(new ByteArrayInputStream(new byte[30 << 20]), new ByteArrayOutputStream(),
                (transferred, total) -> transferred < 25 << 20, 1 << 20));
    }
}
