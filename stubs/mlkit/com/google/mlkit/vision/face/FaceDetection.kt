// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which the package
// registry does not serve. Face detection is a device-grade service that nothing here can do, so
// this keeps only the members the SDK calls and reports no faces in any frame. InputImage is the
// real one, from com.google.mlkit:vision-common.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

/** A face found in a frame; this stand-in never finds one. */
class Face private constructor()

/** Detects faces in camera frames. */
class FaceDetector internal constructor() : java.io.Closeable {
    /** Completes with the faces in [image]: always none here. */
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())

    override fun close() {}
}

/** Entry point, as in ML Kit. */
object FaceDetection {
    @JvmStatic
    fun getClient(): FaceDetector = FaceDetector()
}
