/*
 * Called on the decoder's thread: once per published frame, and once on failure.
 */
package com.belvalor.android.gifdecoder;

/**
 * Told by a GifDecoder of each frame decoded (frameIndex: how many so far), or of a broken stream.
 */
public interface GifAction {
    void parseCompleted(boolean success, int frameIndex);
}
