// Stand-in for the camera device behind android.hardware.Camera (extends Robolectric's ShadowCamera): a back and a
// front camera, 480p/720p recording profiles, preview frames of a plain scene and JPEG pictures of it; and the recorder
// behind MediaRecorder (HostMediaRecorder), which writes a video of the scene with Debian's ffmpeg when it stops.
package io.fenbetor.englishbear

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.ByteArrayOutputStream

@Implements(Camera::class)
class HostCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    companion object {
        /** The scene in front of the lens. */
        var scene: Int = Color.rgb(200, 120, 40)
        internal val open = mutableListOf<Camera>()

        /** Installs the device (once per sandbox reset). */
        fun install() {
            if (Camera.getNumberOfCameras() > 0) return
            for ((id, facing) in listOf(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT).withIndex()) {
                addCameraInfo(id, Camera.CameraInfo().apply { this.facing = facing; orientation = if (id == 0) 90 else 270 })
                for (q in listOf(CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P)) {
                    val h = if (q == CamcorderProfile.QUALITY_480P) 480 else 720
                    ShadowCamcorderProfile.addProfile(id, q, ShadowCamcorderProfile.createProfile(
                        30, q, 2, 2, 2_000_000, 30, h * 4 / 3, h, 3, 96000, 44100, 1))
                }
            }
        }

        private var lastFrame = 0L

        /** One preview frame (NV21 of the scene) to every camera that is previewing, at most 5 a second. */
        fun frame() {
            if (System.nanoTime() - lastFrame < 200_000_000L) return
            lastFrame = System.nanoTime()
            for (c in open.toList()) {
                val size = c.parameters.previewSize ?: continue
                val y = (0.299 * Color.red(scene) + 0.587 * Color.green(scene) + 0.114 * Color.blue(scene)).toInt()
                val u = (-0.169 * Color.red(scene) - 0.331 * Color.green(scene) + 0.5 * Color.blue(scene) + 128).toInt()
                val v = (0.5 * Color.red(scene) - 0.419 * Color.green(scene) - 0.081 * Color.blue(scene) + 128).toInt()
                val n = size.width * size.height
                val data = ByteArray(n * 3 / 2) { if (it < n) y.toByte() else if ((it - n) % 2 == 0) v.toByte() else u.toByte() }
                (Shadow.extract(c) as HostCamera).invokePreviewCallback(data)
            }
        }
    }

    @Implementation
    override fun getParameters(): Camera.Parameters {
        val p = super.getParameters()
        if (p.supportedPictureSizes == null) p.set("picture-size-values", "640x480,1280x960")
        return p
    }

    @Implementation
    override fun startPreview() {
        super.startPreview()
        if (camera !in open) open.add(camera)
    }

    @Implementation
    override fun stopPreview() {
        super.stopPreview()
        open.remove(camera)
    }

    @Implementation
    override fun release() {
        super.release()
        open.remove(camera)
    }

    /** A JPEG of the scene at the picture size. */
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val size = camera.parameters.pictureSize
        val b = Bitmap.createBitmap(size?.width ?: 640, size?.height ?: 480, Bitmap.Config.ARGB_8888)
        b.eraseColor(scene)
        val out = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, 95, out)
        shutter?.onShutter()
        jpeg?.onPictureTaken(out.toByteArray(), camera)
    }
}

/** The recorder: on stop, the output file holds the scene for the recorded time (at least a frame), silent audio if a source was set. */
@Implements(MediaRecorder::class)
class HostMediaRecorder : ShadowMediaRecorder() {
    private var audio = false
    private var started = 0L

    @Implementation
    override fun setAudioSource(audioSource: Int) {
        super.setAudioSource(audioSource)
        audio = true
    }

    @Implementation
    override fun start() {
        super.start()
        started = System.nanoTime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val fps = videoFrameRate.takeIf { it > 0 } ?: 30
        val seconds = maxOf((System.nanoTime() - started) / 1e9, 1.0 / fps)
        val scene = String.format("0x%06X", HostCamera.scene and 0xFFFFFF)
        val cmd = mutableListOf("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=$scene:s=${videoWidth}x$videoHeight:r=$fps:d=$seconds")
        if (audio) cmd += listOf("-f", "lavfi", "-i", "anullsrc=r=${audioSamplingRate.takeIf { it > 0 } ?: 44100}:cl=mono", "-shortest")
        cmd += listOf("-pix_fmt", "yuv420p", "-f", if (outputFormat == MediaRecorder.OutputFormat.THREE_GPP) "3gp" else "mp4", outputPath)
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val log = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor() == 0) { "recorder: $log" }
    }
}
