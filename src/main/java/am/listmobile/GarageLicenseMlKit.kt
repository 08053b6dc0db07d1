/*
 * Hands out an ML Kit Latin-script text recognizer built from the default options; the context
 * argument is ignored.
 */
package am.listmobile

import android.content.Context
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object GarageLicenseMlKit {
    @Suppress("unused")
    private const val DEVELOPMENT_FLAVOR = "development"

    @Suppress("unused")
    private var isManuallyInitialized = false

    /**
     * Synchronized on the object, so concurrent calls run one at a time.
     */
    @Synchronized
    fun createTextRecognizer(
        @Suppress("UNUSED_PARAMETER") context: Context,
    ): TextRecognizer {
        return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }
}
