/*
 * Runs three on-device ML Kit analyses of one bitmap (image labeling, face detection and barcode
 * scanning) and merges them into one ReportResult. scan starts each detector, and its success
 * listener, failure listener or setup catch hands a value-plus-diagnostic Pair to a handler that
 * stores it in a local variable captured by scan. Listener handlers also close their detector, and
 * every handler calls finishIfLast. A shared AtomicInteger starting at 3 counts the outstanding
 * branches, so only the branch that brings it to zero reads all three stored Pairs and delivers
 * the merged result.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.util.concurrent.atomic.AtomicInteger

/**
 * On-device analysis of a bitmap.
 *
 * Signals:
 *  - Image labels → sky confidence & screenshot keyword
 *  - Face Detection → largest face area % of image (0..100)
 *  - Barcode → whether any barcode contains a link
 */
object ImageReportScanner {

    /**
     * Label handlers fill the two confidences, and finishIfLast copies in the face value, the
     * barcode value and debug. A field stays null when its branch failed or could not start.
     */
    data class ReportResult(
        val skyConf: Int? = null,          // 0..100, null if labeling did not run
        val screenshotConf: Int? = null,   // 0..100, null if labeling did not run
        val facePercent: Int? = null,      // 0..100 largest face area ratio
        val qrLink: Boolean? = null,       // true if a barcode contains a link
        val debug: String? = null
    )

    // Weather/sky-related label words
    private val WEATHER_WORDS = setOf(
        "sky","cloud","cloudy","sun","sunset","sunrise","dawn","dusk",
        "rain","snow","blizzard","lightning","thunderstorm","rainbow",
        "fog","mist","haze","storm","moon","horizon","cumulus","hail",
        "tornado","typhoon","hurricane","atmosphere"
    )

    /** Join all diagnostics into one display string. */
    private fun buildDebug(
        labelDebug: String?, faceDebug: String?, qrDebug: String?
    ): String = listOf(labelDebug, faceDebug, qrDebug)
        .filter { !it.isNullOrEmpty() }
        .joinToString("\n")

    /** Decrement the pending-count; when it hits 0, assemble and deliver the final result. */
    private fun finishIfLast(
        pending: AtomicInteger,
        label: () -> Pair<ReportResult?, String?>,
        face:  () -> Pair<Int?, String?>,
        qr:    () -> Pair<Boolean?, String?>,
        onResult: (ReportResult) -> Unit
    ) {
        // scan starts the counter at 3 and each handler or setup catch decrements it once, so it
        // goes 3 → 2 → 1 → 0 and only the call that reaches 0 continues.
        val remaining = pending.decrementAndGet()
        // Earlier finishers stop here; their results wait in scan's variables until the last
        // finisher reads them.
        if (remaining > 0) return
        // The other branches are read through getters over scan's variables, while the calling
        // branch passes a lambda that returns its own fresh result.
        val (labelRes, labelDebug) = label()
        val (facePct,  faceDebug)  = face()
        val (qrLink,   qrDebug)    = qr()
        // A missing label result becomes an empty ReportResult, so both confidences stay null.
        // copy then overlays the face value, the link flag and the debug lines, from which
        // buildDebug drops null or empty pieces.
        onResult(
            (labelRes ?: ReportResult()).copy(
                facePercent = facePct,
                qrLink      = qrLink,
                debug       = buildDebug(labelDebug, faceDebug, qrDebug)
            )
        )
    }

    // ── Sub-handlers for labels ──────────────────────────────────────────────────
    /** 判斷標籤是否與天空/天氣相關 */
    private fun isSkyWord(text: String): Boolean =
        text.lowercase() in WEATHER_WORDS

    /**
     * Turns the labels into sky and screenshot confidences plus display lines, stores the Pair
     * through setLabel, closes the labeler and joins the count-down.
     */
    private fun onLabelResult(
        setLabel: (Pair<ReportResult?, String?>) -> Unit,
        detector: ImageLabeler,
        pending: AtomicInteger,
        onResult: (ReportResult) -> Unit,
        getFace:  () -> Pair<Int?, String?>,
        getQr:    () -> Pair<Boolean?, String?>,
        labels:   List<ImageLabel>
    ) {
        // Takes the highest confidence among labels whose lowercased text exactly matches a word
        // in WEATHER_WORDS, e.g. Sky 0.83 and Cloud 0.91 give 0.91; no match gives 0.
        val maxSky    = labels.filter { isSkyWord(it.text) }
                              .maxOfOrNull { it.confidence } ?: 0f
        // Only the first label equal to screenshot, ignoring case, counts; if there is none, the
        // value is 0.
        val maxScreen = labels.firstOrNull { it.text.equals("screenshot", true) }
                              ?.confidence ?: 0f
        // 所有標籤 tag，天氣相關排前，依信心值降序
        val sorted = labels.sortedByDescending { it.confidence }
        // partition keeps the descending order inside both lists, so take(3) and take(4) below
        // pick the most confident sky labels and the most confident other labels.
        val (skyLabels, others) = sorted.partition { isSkyWord(it.text) }
        // The first entry is fixed text when no sky label exists, or else up to three starred
        // lines. The second holds up to four other labels and is dropped by the filter when empty.
        val lines = listOf(
            if (skyLabels.isEmpty()) "\uff08\u7121\u5929\u6c23\u6a19\u7c64\uff09"
            else skyLabels.take(3).joinToString("\n") {
                "\u2605 ${it.text} ${(it.confidence * 100).toInt()}%"
            },
            others.take(4).joinToString("\n") {
                "\u3000${it.text} ${(it.confidence * 100).toInt()}%"
            }
        ).filter { it.isNotEmpty() }

        // Percentages are truncated, so 0.917 becomes 91, and coerceIn holds the result to 0..100.
        val result = ReportResult(
            skyConf        = (maxSky * 100).toInt().coerceIn(0, 100),
            screenshotConf = (maxScreen * 100).toInt().coerceIn(0, 100)
        ) to lines.joinToString("\n")
        // Stored before finishIfLast so a branch that finishes later reads this value through its
        // getter.
        setLabel(result)
        // Each labeler is made per scan, so it is closed as soon as its one task reports.
        detector.close()
        finishIfLast(pending, { result }, getFace, getQr, onResult)
    }

    /**
     * A failed labeling still counts down, with an empty ReportResult so both confidences stay
     * null, and the debug text is a fixed prefix plus the exception message.
     */
    private fun onLabelFailure(
        setLabel: (Pair<ReportResult?, String?>) -> Unit,
        detector: ImageLabeler,
        pending: AtomicInteger,
        onResult: (ReportResult) -> Unit,
        getFace:  () -> Pair<Int?, String?>,
        getQr:    () -> Pair<Boolean?, String?>,
        e: Exception
    ) {
        val result = ReportResult() to "\u6a19\u7c64\u5931\u6557\uff1a${e.message}"
        setLabel(result)
        detector.close()
        finishIfLast(pending, { result }, getFace, getQr, onResult)
    }

    // ── Sub-handlers for face ────────────────────────────────────────────────────
    private fun onFaceResult(
        setFace:    (Pair<Int?, String?>) -> Unit,
        detector:   FaceDetector,
        imageArea:  Float,
        pending:    AtomicInteger,
        onResult:   (ReportResult) -> Unit,
        getLabel:   () -> Pair<ReportResult?, String?>,
        getQr:      () -> Pair<Boolean?, String?>,
        faces:      List<Face>
    ) {
        // Each face's bounding-box area is divided by the bitmap area and the largest ratio is
        // kept, e.g. a 200×300 box in a 1000×800 image gives 60000 / 800000 = 0.075.
        val maxRatio = faces.maxOfOrNull { face ->
            val area = face.boundingBox.width().toFloat() * face.boundingBox.height()
            area / imageArea
        } ?: 0f
        // 0.075 becomes 7. No faces gives 0 rather than null, and coerceIn caps any ratio above 1
        // at 100.
        val pct = (maxRatio * 100).toInt().coerceIn(0, 100)
        // The debug text carries the face count and this percentage.
        val result = pct to "\u4eba\u81c9 ${faces.size} \u500b\uff0c\u6700\u5927\u4f54\u6bd4 $pct%"
        setFace(result)
        detector.close()
        finishIfLast(pending, getLabel, { result }, getQr, onResult)
    }

    private fun onFaceFailure(
        setFace:  (Pair<Int?, String?>) -> Unit,
        detector: FaceDetector,
        pending:  AtomicInteger,
        onResult: (ReportResult) -> Unit,
        getLabel: () -> Pair<ReportResult?, String?>,
        getQr:    () -> Pair<Boolean?, String?>,
        e: Exception
    ) {
        // A null value leaves facePercent null in the merged result, unlike the 0 produced when
        // detection succeeds with no faces.
        val result = null to "\u4eba\u81c9\u5931\u6557\uff1a${e.message}"
        setFace(result)
        detector.close()
        finishIfLast(pending, getLabel, { result }, getQr, onResult)
    }

    // ── Sub-handlers for barcode ─────────────────────────────────────────────────
    private val LINK_PREFIXES = listOf("http", "www.", "line.me")

    /**
     * Sets qrLink from the scanned raw values, with a summary line only when at least one barcode
     * was found.
     */
    private fun onBarcodeResult(
        setQr:    (Pair<Boolean?, String?>) -> Unit,
        scanner:  BarcodeScanner,
        pending:  AtomicInteger,
        onResult: (ReportResult) -> Unit,
        getLabel: () -> Pair<ReportResult?, String?>,
        getFace:  () -> Pair<Int?, String?>,
        barcodes: List<Barcode>
    ) {
        // A barcode counts as a link when its lowercased raw value contains any entry of
        // LINK_PREFIXES anywhere, not only at the start. A null raw value becomes empty and never
        // matches.
        val hasLink = barcodes.any { b ->
            val low = b.rawValue.orEmpty().lowercase()
            LINK_PREFIXES.any { low.contains(it) }
        }
        // An empty message, which buildDebug then drops, is used when nothing was found; otherwise
        // the text gives the count and adds a marker when a link was seen.
        val msg = if (barcodes.isEmpty()) "" else
            "\u4e8c\u7dad\u689d\u78bc ${barcodes.size} \u500b${if (hasLink) "\uff08\u542b\u9023\u7d50\uff09" else ""}"
        // A successful scan always yields true or false here; null comes only from the failure and
        // setup paths.
        val result = hasLink to msg
        setQr(result)
        scanner.close()
        finishIfLast(pending, getLabel, getFace, { result }, onResult)
    }

    private fun onBarcodeFailure(
        setQr:    (Pair<Boolean?, String?>) -> Unit,
        scanner:  BarcodeScanner,
        pending:  AtomicInteger,
        onResult: (ReportResult) -> Unit,
        getLabel: () -> Pair<ReportResult?, String?>,
        getFace:  () -> Pair<Int?, String?>,
        e: Exception
    ) {
        // A null flag leaves qrLink null, and the debug text is a fixed prefix plus the exception
        // message.
        val result = null to "\u689d\u78bc\u5931\u6557\uff1a${e.message}"
        setQr(result)
        scanner.close()
        finishIfLast(pending, getLabel, getFace, { result }, onResult)
    }

    /**
     * Delivers its result through onResult, usually later from a detector listener. It is
     * delivered inside this call when the InputImage fails or when all three setups throw.
     */
    fun scan(bitmap: Bitmap, onResult: (ReportResult) -> Unit) {
        val image = try {
            InputImage.fromBitmap(bitmap, 0)
        } catch (e: Throwable) {
            // This is the only path that delivers without the counter, and no detector is started.
            onResult(ReportResult(debug = "InputImage \u5931\u6557\uff1a${e.message}"))
            return
        }
        // Pixel area used for the face ratios; coerceAtLeast(1f) keeps the divisor from being
        // zero.
        val totalArea = (bitmap.width * bitmap.height).toFloat().coerceAtLeast(1f)

        // pendingCount: label + face + barcode callbacks must all finish before we call onResult
        val pending = AtomicInteger(3)

        // Each branch writes only its own variable and reads the others through lambdas. Kotlin
        // captures local vars by reference, so those lambdas see the latest stored value.
        var labelResult: Pair<ReportResult?, String?> = null to null
        var faceResult: Pair<Int?, String?> = null to null
        var qrResult: Pair<Boolean?, String?> = null to null

        // ── 1. Image labeling ──────────────────────────────────────
        try {
            // A 0.05 threshold keeps labels down to 5% confidence, so weak sky matches can still
            // raise skyConf.
            val opts = ImageLabelerOptions.Builder()
                .setConfidenceThreshold(0.05f)
                .build()
            val detector = ImageLabeling.getClient(opts)
            // Success and failure listeners both close the detector and count down, so exactly one
            // of them finishes this branch per task.
            detector.process(image)
                .addOnSuccessListener { labels ->
                    onLabelResult(
                        { r -> labelResult = r },
                        detector, pending, onResult,
                        { faceResult }, { qrResult },
                        labels
                    )
                }
                .addOnFailureListener { e ->
                    onLabelFailure(
                        { r -> labelResult = r },
                        detector, pending, onResult,
                        { faceResult }, { qrResult },
                        e
                    )
                }
        } catch (e: Throwable) {
            // If setup throws, the branch still counts down with an empty ReportResult and fixed
            // text, so the other two branches can complete the merge.
            labelResult = ReportResult() to "\u6a19\u7c64\u4e0d\u53ef\u7528"
            finishIfLast(pending, { labelResult }, { faceResult }, { qrResult }, onResult)
        }

        // ── 2. Face Detection ──────────────────────────────────────
        try {
            // Fast mode is enough because only bounding boxes are read.
            val opts = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .build()
            val detector = FaceDetection.getClient(opts)
            detector.process(image)
                .addOnSuccessListener { faces ->
                    onFaceResult(
                        { r -> faceResult = r },
                        detector, totalArea, pending, onResult,
                        { labelResult }, { qrResult },
                        faces
                    )
                }
                .addOnFailureListener { e ->
                    onFaceFailure(
                        { r -> faceResult = r },
                        detector, pending, onResult,
                        { labelResult }, { qrResult },
                        e
                    )
                }
        } catch (e: Throwable) {
            // With a null face value, facePercent stays null while the count-down continues.
            faceResult = null to "\u4eba\u81c9\u4e0d\u53ef\u7528"
            finishIfLast(pending, { labelResult }, { faceResult }, { qrResult }, onResult)
        }

        // ── 3. Barcode Scanner ─────────────────────────────────────
        try {
            // Only these four formats are requested, so barcodes of any other format are not
            // reported and cannot set qrLink.
            val opts = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_AZTEC,
                    Barcode.FORMAT_DATA_MATRIX,
                    Barcode.FORMAT_PDF417
                )
                .build()
            val scanner = BarcodeScanning.getClient(opts)
            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    onBarcodeResult(
                        { r -> qrResult = r },
                        scanner, pending, onResult,
                        { labelResult }, { faceResult },
                        barcodes
                    )
                }
                .addOnFailureListener { e ->
                    onBarcodeFailure(
                        { r -> qrResult = r },
                        scanner, pending, onResult,
                        { labelResult }, { faceResult },
                        e
                    )
                }
        } catch (e: Throwable) {
            // With a null flag, qrLink stays null, and this branch's count-down still lets the
            // merge finish.
            qrResult = null to "\u689d\u78bc\u4e0d\u53ef\u7528"
            finishIfLast(pending, { labelResult }, { faceResult }, { qrResult }, onResult)
        }
    }
}
