package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.norrator.base.SystemBarUtils
import com.norrator.getweatherAPP.R

/**
 * 發送報天氣：選天氣、體感、能見度、現象、變化，寫內文，附照片或影片，依所在地送出。
 * 由地圖的發文鈕（結果回地圖）與 xcompose 連結開啟。
 */
class ComposeReportActivity : AppCompatActivity() {

    /** 所在縣市／鄉鎮（反查地址後填入），顯示於 tvLocation */
    internal var adminArea: String? = null
    internal var areaName: String? = null

    /** 每次選新的照片／影片就加一，舊的解碼結果以此判斷過期 */
    internal var generation = 0

    internal lateinit var ivPreview: ImageView

    /** 目前媒體的本機分析結果（ML Kit 標籤／人臉／條碼），送出時帶入審核欄位 */
    private var mediaScan: ImageReportScanner.ReportResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose_report)
        SystemBarUtils.fillStatusBar(this, ContextCompat.getColor(this, R.color.report_primary_dark))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        ivPreview = findViewById(R.id.ivPreview)
        refreshLocationLabel(this)
    }

    override fun onResume() {
        super.onResume()
        AnalyticsLogger.logScreenView(this, "發送報天氣")
    }

    internal fun resetMediaLoading() {
        findViewById<View>(R.id.mediaLoading).visibility = View.GONE
    }

    /** 媒體載入完成後做本機分析；結果只在仍是同一次選取（generation 相同）時保留 */
    internal fun runMediaAnalysis(bmp: Bitmap, gen: Int) {
        mediaScan = null
        ImageReportScanner.scan(bmp) { result ->
            if (gen == generation) mediaScan = result
        }
    }

    /** kind：「照片」或「影片」 */
    internal fun notifyMediaLoadFailure(kind: String) {
        Toast.makeText(this, "${kind}載入失敗，請重新選擇", Toast.LENGTH_SHORT).show()
    }
}
