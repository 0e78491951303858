package com.example.andrewselectricalplanner.mobile

import android.graphics.RectF
import android.os.Bundle
import android.util.SparseArray
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.pdf.ExperimentalPdfApi
import androidx.pdf.view.PdfView
import androidx.pdf.viewer.fragment.PdfViewerFragment

/**
 * The library's PDF viewer, handing on its PdfView whenever the viewport changes and each single
 * tap in PdfView coordinates. The library keeps its own touch handling: taps are only observed.
 */
@OptIn(ExperimentalPdfApi::class)
class AepPdfViewerFragment : PdfViewerFragment() {
    var onPdfTap: (Float, Float) -> Unit = { _, _ -> }
    var onPdfViewportChanged: (PdfView) -> Unit = {}
    private var shownPdfView: PdfView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val libraryRoot = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        return TapObservingFrame().apply { addView(libraryRoot) }
    }

    // Feeds every touch to a gesture detector before the library's views get it.
    private inner class TapObservingFrame : FrameLayout(requireContext()) {
        private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                val view = shownPdfView ?: return false
                // The event is in this frame's coordinates; both window locations turn it into
                // the PdfView's.
                val frameLocation = IntArray(2).also { getLocationInWindow(it) }
                val viewLocation = IntArray(2).also { view.getLocationInWindow(it) }
                onPdfTap(e.x + frameLocation[0] - viewLocation[0], e.y + frameLocation[1] - viewLocation[1])
                return false
            }
        })

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            taps.onTouchEvent(ev)
            return super.dispatchTouchEvent(ev)
        }
    }

    override fun onPdfViewCreated(pdfView: PdfView) {
        super.onPdfViewCreated(pdfView)
        shownPdfView = pdfView
        pdfView.addOnViewportChangedListener(object : PdfView.OnViewportChangedListener {
            override fun onViewportChanged(firstVisiblePage: Int, visiblePagesCount: Int, pageLocations: SparseArray<RectF>, zoomLevel: Float) {
                onPdfViewportChanged(pdfView)
            }
        })
        onPdfViewportChanged(pdfView)
    }
}
