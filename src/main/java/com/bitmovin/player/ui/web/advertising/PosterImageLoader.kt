package com.bitmovin.player.ui.web.advertising

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Downloads the image at [url] off the main thread and shows it on [imageView].
 */
internal suspend fun loadPosterImage(imageView: ImageView, url: String) {
    val bitmap = withContext(Dispatchers.IO) {
        // decodeStream yields null for undecodable data, and the view is then shown without an
        // image.
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    }
    // withContext returns to the caller's dispatcher; view calls need the main thread.
    imageView.setImageBitmap(bitmap)
    imageView.visibility = View.VISIBLE
}
