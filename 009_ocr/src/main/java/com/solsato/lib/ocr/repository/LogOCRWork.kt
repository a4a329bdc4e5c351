/*
 * Sends OCR log frames in the background through WorkManager. enqueueRequest saves the request
 * image to a temporary local file and stores the session, frame number and file path as work
 * input. It schedules one job to run after a 60-second delay. doWork then decodes the file,
 * rebuilds a LogRequest and sends it via OCRRepository.
 */
package com.solsato.lib.ocr.repository

import android.content.Context
import android.graphics.BitmapFactory

import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.solsato.lib.AuthMe
import com.solsato.lib.network.model.LogRequest
import com.solsato.lib.utils.getLocalFile
import com.solsato.lib.utils.removeFile
import com.solsato.lib.utils.saveToFile

import java.io.File
import java.util.concurrent.TimeUnit

class LogOCRWork(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    val ocrRepo = OCRRepository(AuthMe.api)

    override fun doWork(): Result {
        val imgFile = File(inputData.getString(NAME_IMAGE))
        val image = BitmapFactory.decodeFile(imgFile.absolutePath)
        // A missing session becomes an empty string, and a missing frame number becomes 0.
        val request = LogRequest(
            inputData.getString(NAME_SESSION) ?: "",
            inputData.getInt(NAME_FRAME_NO, 0),
            image
        )
        return try {
            ocrRepo.logImage(request)
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Failure is final and not retried. The finally block deletes the image either way, so
            // a rerun would find no file.
            Result.failure()
        } finally {
            imgFile.removeFile()
        }
    }

    companion object {
        val NAME_SESSION = "NAME_SESSION"
        val NAME_FRAME_NO = "NAME_FRAME_NO"
        val NAME_IMAGE = "NAME_IMAGE"

        fun makeData(request: LogRequest): Data {
            // The name comes from the request date's time value, so two requests with equal times
            // write to the same file.
            val imageFile = getLocalFile("tmp_${request.date.time}")
            imageFile.saveToFile(request.image)
            return workDataOf(
                NAME_SESSION to request.sessionID,
                NAME_FRAME_NO to request.frameNo,
                NAME_IMAGE to imageFile.absolutePath
            )
        }

        fun enqueueRequest(request: LogRequest) {
            val uploadWorkRequest: WorkRequest =
                OneTimeWorkRequestBuilder<LogOCRWork>()
                    .setInputData(makeData(request))
                    .setInitialDelay(60, TimeUnit.SECONDS)
                    .build()
            // Requires AuthMe.context to be set, or the non-null assertion throws.
            WorkManager
                .getInstance(AuthMe.context!!)
                .enqueue(uploadWorkRequest)
        }
    }
}
