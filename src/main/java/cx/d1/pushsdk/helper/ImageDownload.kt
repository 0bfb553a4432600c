/*
 * Fetches an image URL on a given executor and exposes the outcome as a Play services Task that
 * completes with the decoded bitmap or fails with the exception. create turns a string that is not
 * a URL into null instead of throwing. The task stays pending until start has run the download,
 * and close cancels it by interrupting its thread.
 */
package cx.d1.pushsdk.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.Closeable
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * Downloads a notification image in the background; task completes with the decoded bitmap or
 * fails with the error.
 */
internal class ImageDownload private constructor(private val url: URL) : Closeable {

    private val completion = TaskCompletionSource<Bitmap>()
    private var future: Future<*>? = null

    val task: Task<Bitmap>
        get() = completion.task

    fun start(executor: ExecutorService) {
        future = executor.submit {
            try {
                // decodeStream gives null for data it cannot decode, such as an HTML error page,
                // so that case fails the task too.
                val bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("Cannot decode image from $url")
                completion.trySetResult(bitmap)
            } catch (e: Exception) {
                completion.trySetException(e)
            }
        }
    }

    override fun close() {
        // A download cancelled before it began never runs, so its task never completes.
        future?.cancel(true)
    }

    companion object {
        /**
         * Null when imageUrl is not a URL, as "null" for a message without an image.
         */
        fun create(imageUrl: String): ImageDownload? = try {
            ImageDownload(URL(imageUrl))
        } catch (e: MalformedURLException) {
            null
        }
    }
}
