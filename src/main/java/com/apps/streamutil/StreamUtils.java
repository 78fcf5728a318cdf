/*
 * Copies and drains streams with an optional progress callback. copy reads fixed-size chunks until
 * end of stream and reports the running count after each write, plus once before the first read.
 * shouldAbort decides whether a refusal from the callback really stops the copy. drain and
 * closeQuietly read a stream to its end and close it, swallowing any IOException on the way.
 */
package com.apps.streamutil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils
{
    /**
     * Returns true after a full copy and flush, or false when the callback stops it. An aborted
     * copy returns without flushing and without closing either stream.
     */
    public static boolean copy(final InputStream in, final OutputStream out, final ProgressCallback callback,
            final int bufferSize) throws IOException
    {
        // available() reporting 0 is treated as an unknown size. With an unknown size, the
        // callback is told a total of 512000 (500 * 1024) bytes, and shouldAbort honours any
        // refusal.
        int totalSize = in.available();
        int transferred = 0;
        int size;
        final boolean sizeKnown = totalSize > 0;

        if (!sizeKnown)
        {
            totalSize = 500 * 1024;
        }

        final byte[] buffer = new byte[bufferSize];

        // This check runs with 0 bytes transferred, so progress is 0% and a refusal here stops the
        // copy before anything is read.
        if (shouldAbort(callback, transferred, totalSize, sizeKnown))
        {
            return false;
        }

        while (true)
        {
            size = in.read(buffer, 0, bufferSize);

            if (size == -1)
            {
                break;
            }

            out.write(buffer, 0, size);
            transferred += size;

            if (shouldAbort(callback, transferred, totalSize, sizeKnown))
            {
                return false;
            }
        }

        out.flush();

        return true;
    }

    /**
     * A refusal from the callback stops the copy only below 75% done, or whenever the real size
     * is not known. Example: 400000 of 512000 bytes is 78%, so the copy goes on.
     */
    private static boolean shouldAbort(final ProgressCallback callback, final int transferred,
            final int contentLength, final boolean sizeKnown)
    {
        if (callback != null && !callback.onBytesCopied(transferred, contentLength))
        {
            // The product is widened to long before multiplying, so it cannot overflow past about
            // 21 MB transferred. contentLength is always positive here, because copy passes either
            // a positive available() or 512000.
            final long progress = (long) transferred * 100 / contentLength;

            return !sizeKnown || progress < 75;
        }

        return false;
    }

    /**
     * Reads into a scratch buffer and throws the data away. A read failure ends the loop early,
     * and the finally block still closes the stream.
     */
    public static void drain(final InputStream in)
    {
        try
        {
            final byte[] buffer = new byte[BUFFER_SIZE];

            while (true)
            {
                final int read = in.read(buffer, 0, BUFFER_SIZE);

                if (read == -1)
                {
                    break;
                }
            }
        }
        catch (final IOException ex)
        {}
        finally
        {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(final Closeable closeable)
    {
        try
        {
            // A null argument throws NullPointerException here, which the catch absorbs like any
            // close failure.
            closeable.close();
        }
        catch (final Exception ex)
        {}
    }

    private static final int BUFFER_SIZE = 32 * 1024;

    /**
     * Told the bytes copied so far and the total; returning false asks the copy to stop.
     */
    public interface ProgressCallback
    {
        boolean onBytesCopied(int transferred, int total);
    }
}
