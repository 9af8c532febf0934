package com.bitmovin.player.ui.web.advertising

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL

/**
 * Downloads the image at [url] off the main thread and shows it on [imageView]. An image that
 * cannot be fetched or decoded leaves the view as it is.
 */
internal suspend fun loadPosterImage(imageView: ImageView, url: String) {
    val bitmap = withContext(Dispatchers.IO) {
        try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    } ?: return
    imageView.setImageBitmap(bitmap)
    imageView.visibility = View.VISIBLE
}
