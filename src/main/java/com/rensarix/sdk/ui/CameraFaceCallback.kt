package com.rensarix.sdk.ui

import com.google.mlkit.vision.face.Face

// ML Kit face listener: reports whether the analyzed frame contained at least one face.
internal class CameraFaceCallback(
    private val onFaceDetected: () -> Unit,
    private val onNoFaceDetected: () -> Unit,
) : (List<Face>) -> Unit {

    override fun invoke(faces: List<Face>) {
        // An empty list counts as no face; one or more faces counts as detected.
        if (faces.isNotEmpty()) onFaceDetected() else onNoFaceDetected()
    }
}
