/*
 * Checks LivenessUtils.faceCompare against its own StandInServer. One face bitmap is JPEG-encoded
 * and uploaded twice as frames of a single liveness session, giving two file ids that are then
 * compared. The same bitmap is also compared with itself through the deprecated bitmap overload.
 * Both comparisons must return High with a score of 1.0.
 */
package com.solsato.lib.liveness

import androidx.test.core.app.ApplicationProvider
import com.solsato.lib.AuthMe
import com.solsato.lib.CompareResult
import com.solsato.lib.FaceImageComparable
import com.solsato.lib.authmeConfig
import com.solsato.lib.authmeConfigReset
import com.solsato.lib.liveness.model.LivenessFrameFileRequest
import com.solsato.stub.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import android.graphics.Bitmap

/** J21: face compare of two images the server holds, and of two bitmaps. */
@RunWith(RobolectricTestRunner::class)
class LivenessFaceCompareTest {

    @Test
    fun faceCompareReturnsTheServersSimilarity() {
        val server = StandInServer().start()
        try {
            authmeConfigReset()
            authmeConfig { hostUrl = server.url }
            AuthMe.init(ApplicationProvider.getApplicationContext())
            AuthMe.refreshToken(server.issueToken())
            val face = LivenessFaces.face(mouthOpen = false, texture = 25)
            val jpeg = ByteArrayOutputStream().also { face.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val repository = LivenessFactory.getLivenessRepo()
            val fileIds = runBlocking {
                // Frame uploads need the session id that repository init returns.
                val session = repository.init().getOrThrow().id
                (0..1).map { index ->
                    val body = repository.uploadFrameFile(LivenessFrameFileRequest(session, jpeg, index)).getOrThrow()
                    // Each upload's JSON body gives the file id that the compare works from.
                    JSONObject(body.string()).getString("fileId")
                }
            }
            // Each id is wrapped in a FaceImageComparable that only reports that id.
            val images = fileIds.map { id -> object : FaceImageComparable { override fun fileID() = id } }

            assertEquals(CompareResult(CompareResult.Similarity.High, 1.0), LivenessUtils.faceCompare(images[0], images[1]))
            @Suppress("DEPRECATION")
            assertEquals(CompareResult(CompareResult.Similarity.High, 1.0), LivenessUtils.faceCompare(face, face))
            // An id the server never gave: the compare fails and gives the empty result.
            val unknown = object : FaceImageComparable { override fun fileID() = "no-such-file" }
            assertEquals(CompareResult.empty, LivenessUtils.faceCompare(images[0], unknown))
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop()
        }
    }
}
