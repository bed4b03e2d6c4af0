package com.ralnotro.app.video

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import com.ralnotro.app.io.OverlayCompositor
import java.io.File
import java.io.IOException

/**
 * Burns a caption overlay into a video: every frame is decoded, gets [overlay] stretched over it
 * (as [OverlayCompositor] does for photos) and is encoded again as H.264; the audio is copied
 * as it is and the location set when both coordinates are given. [transcode] throws on failure.
 */
class VideoOverlayTranscoder(
    private val src: File,
    private val overlay: Bitmap,
    private val dst: File,
    private val lat: Double?,
    private val lng: Double?,
) {
    fun transcode() {
        val extractor = MediaExtractor()
        val retriever = MediaMetadataRetriever()
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(src.absolutePath)
            retriever.setDataSource(src.absolutePath)
            val tracks = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            val video = tracks.indexOfFirst { it.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/") }
            if (video < 0) throw IOException("no video track")
            val audio = tracks.indexOfFirst { it.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }

            // Frame times in display order: the video samples' times, sorted.
            extractor.selectTrack(video)
            val times = ArrayList<Long>()
            while (extractor.sampleTime >= 0) { times += extractor.sampleTime; extractor.advance() }
            extractor.unselectTrack(video)
            times.sort()
            if (times.isEmpty()) throw IOException("no video frames")

            val first = frame(retriever, 0)
            // The encoder takes 4:2:0 frames, so both sides are made even.
            val w = first.width and 1.inv()
            val h = first.height and 1.inv()
            val durationUs = (times.last() - times.first()).coerceAtLeast(1)
            val fps = ((times.size - 1) * 1_000_000L / durationUs).toInt().coerceIn(1, 60)
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            encoder = enc
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            val mux = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            val out = Output(enc, mux, tracks.getOrNull(audio))

            for ((i, t) in times.withIndex()) {
                val composed = OverlayCompositor.composite(if (i == 0) first else frame(retriever, i), overlay)
                val index = out.inputIndex()
                writeYuv(enc.getInputImage(index) ?: throw IOException("no encoder input"), composed, w, h)
                enc.queueInputBuffer(index, 0, w * h * 3 / 2, t, 0)
                out.drain(endOfStream = false)
            }
            enc.queueInputBuffer(out.inputIndex(), 0, 0, times.last(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            out.drain(endOfStream = true)
            if (!out.started) throw IOException("the encoder gave no output")

            // The audio track goes across unchanged, its times matching the kept frame times.
            out.audioTrack?.let { VideoRemuxer.copySamples(extractor, mux, mapOf(audio to it)) }
            mux.stop()
        } finally {
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { muxer?.release() }
            extractor.release()
            retriever.release()
        }
    }

    private fun frame(retriever: MediaMetadataRetriever, index: Int): Bitmap =
        retriever.getFrameAtIndex(index) ?: throw IOException("couldn't decode frame $index")

    /** Feeds the encoder's output to the muxer, which starts once the encoder's format is known. */
    private inner class Output(
        private val enc: MediaCodec,
        private val mux: MediaMuxer,
        private val audioFormat: MediaFormat?,
    ) {
        private val info = MediaCodec.BufferInfo()
        private var videoTrack = -1
        var audioTrack: Int? = null
        var started = false

        fun inputIndex(): Int {
            while (true) {
                val index = enc.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) return index
                drain(endOfStream = false)
            }
        }

        fun drain(endOfStream: Boolean) {
            while (true) {
                val index = enc.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        videoTrack = mux.addTrack(enc.outputFormat)
                        audioTrack = audioFormat?.let { mux.addTrack(it) }
                        if (lat != null && lng != null) mux.setLocation(lat.toFloat(), lng.toFloat())
                        mux.start()
                        started = true
                    }
                    index >= 0 -> {
                        val data = enc.getOutputBuffer(index) ?: throw IOException("no encoder output")
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && started) {
                            mux.writeSampleData(videoTrack, data, info)
                        }
                        enc.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
        }
    }

    /** Writes [bmp]'s top-left [w]×[h] pixels into [image] as BT.601 YUV 4:2:0. */
    private fun writeYuv(image: Image, bmp: Bitmap, w: Int, h: Int) {
        val argb = IntArray(w * h)
        bmp.getPixels(argb, 0, w, 0, 0, w, h)
        val (yPlane, uPlane, vPlane) = image.planes
        for (y in 0 until h) {
            for (x in 0 until w) {
                val c = argb[y * w + x]
                val r = c shr 16 and 0xFF
                val g = c shr 8 and 0xFF
                val b = c and 0xFF
                yPlane.buffer.put(y * yPlane.rowStride + x * yPlane.pixelStride,
                    (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
                if (y % 2 == 0 && x % 2 == 0) {
                    val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                    uPlane.buffer.put(y / 2 * uPlane.rowStride + x / 2 * uPlane.pixelStride, u.toByte())
                    vPlane.buffer.put(y / 2 * vPlane.rowStride + x / 2 * vPlane.pixelStride, v.toByte())
                }
            }
        }
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
    }
}
