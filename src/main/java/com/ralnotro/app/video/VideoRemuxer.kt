package com.ralnotro.app.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/** Rewrites an MP4 track by track, without re-encoding, to add a location. */
object VideoRemuxer {

    /**
     * Copies every track of [src] into a new MP4 at [dst], with the location set when both
     * coordinates are given. Returns false when it could not rewrite; the caller then copies.
     */
    fun remuxWithLocation(src: File, dst: File, lat: Double?, lng: Double?): Boolean {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        return try {
            extractor.setDataSource(src.absolutePath)
            if (extractor.trackCount == 0) return false
            val mux = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            val tracks = (0 until extractor.trackCount).associateWith { i ->
                val format = extractor.getTrackFormat(i)
                // The muxer drops the rotation the format carries unless it is given as a hint.
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    mux.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                }
                mux.addTrack(format)
            }
            if (lat != null && lng != null) mux.setLocation(lat.toFloat(), lng.toFloat())
            mux.start()
            copySamples(extractor, mux, tracks)
            mux.stop()
            true
        } catch (_: Exception) {
            false
        } finally {
            runCatching { muxer?.release() }
            extractor.release()
        }
    }

    /**
     * Writes every sample of the extractor tracks in [tracks] (extractor index to muxer index)
     * to [muxer], keeping their times and key-frame flags.
     */
    internal fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, tracks: Map<Int, Int>) {
        var capacity = 1 shl 20
        for (i in tracks.keys) {
            extractor.selectTrack(i)
            val format = extractor.getTrackFormat(i)
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                capacity = maxOf(capacity, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
            }
        }
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        val buffer = ByteBuffer.allocate(capacity)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            val key = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
            info.set(0, size, extractor.sampleTime, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buffer, info)
            extractor.advance()
        }
    }
}
