package com.selrovel.scrm

import com.selrovel.scrm.MediaViewer.ImagePage

/** "翻译" — reuse cached OCR blocks if present, otherwise kick off recognition. */
internal class TranslateOrOcrAction(private val page: ImagePage) : () -> Unit {
    override fun invoke() {
        // Cached blocks skip a second recognition request; only the translated view is reapplied.
        if (page.ocrBlocks != null) page.applyTranslated() else page.requestOcr()
    }

}
