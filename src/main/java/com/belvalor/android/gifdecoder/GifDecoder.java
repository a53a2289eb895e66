/*
 * Decodes a GIF on its own thread into full-screen frames. decode walks the blocks, keeping
 * graphic control values in fields, and hands each image to readImage. readImage expands the
 * image's LZW data with readPixels, draws it onto picture, publishes a GifFrame and then applies
 * the frame's disposal. The frame list is shared with callers under this object's lock, so next
 * can cycle frames while more are still being added, and free stops both.
 */
package com.belvalor.android.gifdecoder;

import android.graphics.Bitmap;

import java.io.*;
import java.util.*;

/**
 * Decodes every frame of a GIF (87a or 89a) on its own thread.
 */
public class GifDecoder extends Thread {
    private final DataInputStream in;
    private final GifAction action;
    private final List<GifFrame> frames = new ArrayList<>();
    private int nextFrame;
    /**
     * Volatile so the decode loop sees free without taking the lock.
     */
    private volatile boolean freed;

    private int width;
    private int height;
    private int[] globalTable;
    private int[] picture; // as the frames so far have left it
    /**
     * These three come from the last graphic control extension and apply to the next image only.
     */
    private int delay;
    private int transIndex = -1;
    private int dispose;

    public GifDecoder(InputStream is, GifAction action) {
        in = new DataInputStream(new BufferedInputStream(is));
        this.action = action;
    }

    @Override
    public void run() {
        try (in) {
            decode();
        } catch (IOException e) {
            // Only an IOException reports failure, with the count of frames already published.
            action.parseCompleted(false, frames.size());
        }
    }

    /** The frames in turn, starting over after the last. */
    public synchronized GifFrame next() {
        if (frames.isEmpty()) {
            return null;
        }
        // Wraps against the current size, since the list may still grow; with 4 frames and
        // nextFrame 4 this gives frame 0.
        nextFrame %= frames.size();
        return frames.get(nextFrame++);
    }

    /** Stops the decoding and recycles the frames. */
    public synchronized void free() {
        // Set first, so a decoder waiting on the lock discards its frame once it gets in.
        freed = true;
        for (GifFrame frame : frames) {
            frame.image.recycle();
        }
        frames.clear();
    }

    private void decode() throws IOException {
        byte[] version = new byte[6];
        in.readFully(version);
        if (!new String(version, "US-ASCII").matches("GIF8[79]a")) {
            throw new IOException("not a GIF");
        }
        // The screen size is little-endian, and picture starts all 0, which is transparent.
        width = readShort();
        height = readShort();
        picture = new int[width * height];
        int flags = in.readUnsignedByte();
        in.skipBytes(2);
        if ((flags & 0x80) != 0) {
            globalTable = readColorTable(flags);
        }
        // free takes effect at the next block, not in the middle of an image.
        while (!freed) {
            int code = in.readUnsignedByte();
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21 && in.readUnsignedByte() == 0xF9) {
                // The label byte is consumed by the test above either way, so the next branch
                // starts at the sub-blocks; this line skips the block size.
                in.skipBytes(1);
                int packed = in.readUnsignedByte();
                dispose = (packed >> 2) & 7;
                delay = readShort();
                int index = in.readUnsignedByte();
                transIndex = (packed & 1) != 0 ? index : -1;
                readBlocks();
            } else if (code == 0x21) {
                readBlocks();
            } else if (code == 0x3B) {
                return;
            } else {
                throw new IOException("unknown block " + code);
            }
        }
    }

    private void readImage() throws IOException {
        int left = readShort();
        int top = readShort();
        int w = readShort();
        int h = readShort();
        int flags = in.readUnsignedByte();
        int[] table = (flags & 0x80) != 0 ? readColorTable(flags) : globalTable;
        if (table == null) {
            throw new IOException("no colour table");
        }
        byte[] pixels = readPixels(w * h);
        // Disposal 3 restores the picture as it was before this image, so it is copied first.
        int[] before = dispose == 3 ? picture.clone() : null;

        // Interlaced rows come as 0, 8, 16.., then 4, 12.., then 2, 6.., then 1, 3..
        boolean interlaced = (flags & 0x40) != 0;
        // line counts rows in the order they are stored and y is the row each one belongs to; h =
        // 5 interlaced gives y 0, 4, 2, 1, 3.
        int[] firstRow = interlaced ? new int[] {0, 4, 2, 1} : new int[] {0};
        int[] rowStep = interlaced ? new int[] {8, 8, 4, 2} : new int[] {1};
        int line = 0;
        for (int pass = 0; pass < firstRow.length; pass++) {
            for (int y = firstRow[pass]; y < h; y += rowStep[pass], line++) {
                for (int x = 0; x < w; x++) {
                    int index = pixels[line * w + x] & 0xFF;
                    // Skipped pixels keep the earlier frames' colours, and parts off the screen
                    // are clipped.
                    if (index != transIndex && index < table.length && left + x < width && top + y < height) {
                        picture[(top + y) * width + left + x] = table[index];
                    }
                }
            }
        }
        Bitmap image = Bitmap.createBitmap(picture, width, height, Bitmap.Config.ARGB_8888);
        int count;
        // The check and the add share free's lock, so no frame is added after free has recycled
        // the frames.
        synchronized (this) {
            if (freed) {
                image.recycle();
                return;
            }
            frames.add(new GifFrame(image, delay));
            count = frames.size();
        }
        // Leave the picture as the disposal says, for the next frame
        if (dispose == 2) {
            // Disposal 2 clears the rectangle, clipped to the screen, to 0.
            for (int y = top; y < Math.min(top + h, height); y++) {
                for (int x = left; x < Math.min(left + w, width); x++) {
                    picture[y * width + x] = 0;
                }
            }
        } else if (before != null) {
            picture = before;
        }
        // An image without its own extension gets delay 0, no disposal and no transparency.
        delay = dispose = 0;
        transIndex = -1;
        action.parseCompleted(true, count);
    }

    /** Decodes the LZW data of an image into colour indexes. */
    private byte[] readPixels(int count) throws IOException {
        int minCodeSize = in.readUnsignedByte();
        byte[] data = readBlocks();
        ByteArrayOutputStream out = new ByteArrayOutputStream(count);
        // For example, minimum size 2 gives clear 4, end 5, first new code 6 and 3-bit codes.
        int clear = 1 << minCodeSize;
        byte[][] strings = new byte[4096][];
        for (int code = 0; code < clear; code++) {
            strings[code] = new byte[] {(byte) code};
        }
        int codeSize = minCodeSize + 1;
        int available = clear + 2;
        byte[] previous = null;
        for (int bit = 0; bit + codeSize <= data.length * 8 && out.size() < count; ) {
            int code = 0;
            for (int i = 0; i < codeSize; i++, bit++) {
                code |= (data[bit >> 3] >> (bit & 7) & 1) << i;
            }
            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                previous = null;
                continue;
            } else if (code == clear + 1) {
                break;
            }
            // The code not yet in the table is the previous string and its own first byte
            byte[] string = code < available ? strings[code] : previous == null ? null : append(previous, previous[0]);
            // A code not yet in the table can't be built right after a start or a clear.
            if (string == null) {
                throw new IOException("bad LZW code " + code);
            }
            // Once 4096 entries exist, no more are added and codes stay at 12 bits.
            if (previous != null && available < 4096) {
                strings[available++] = append(previous, string[0]);
                // With 3-bit codes, adding entry 7 makes available 8, so later codes are 4 bits.
                if (available == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            out.write(string, 0, string.length);
            previous = string;
        }
        // Pads a short result with index 0 and drops any extra indexes.
        return Arrays.copyOf(out.toByteArray(), count);
    }

    private static byte[] append(byte[] string, byte last) {
        byte[] longer = Arrays.copyOf(string, string.length + 1);
        longer[string.length] = last;
        return longer;
    }

    private int[] readColorTable(int flags) throws IOException {
        // The size is 2^(n+1) from the low 3 bits, so 0 gives 2 entries and 7 gives 256; every
        // colour is made opaque.
        int[] table = new int[2 << (flags & 7)];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0xFF000000 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
        }
        return table;
    }

    /** Reads data sub-blocks up to their terminator. */
    private byte[] readBlocks() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // A zero length ends the data, and the end of the stream throws EOFException.
        for (int size; (size = in.readUnsignedByte()) > 0; ) {
            byte[] block = new byte[size];
            in.readFully(block);
            data.write(block);
        }
        return data.toByteArray();
    }

    private int readShort() throws IOException {
        // Low byte first: 0x2E then 0x01 gives 302.
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }
}
