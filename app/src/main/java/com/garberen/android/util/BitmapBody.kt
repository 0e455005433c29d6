/*
 * Encodes a bitmap as PNG bytes in memory and wraps them in an OkHttp request body typed as
 * generic binary.
 */
package com.garberen.android.util

import android.graphics.Bitmap
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream

fun Bitmap.toPngBody(): RequestBody {
    return ByteArrayOutputStream().use { stream ->
        compress(Bitmap.CompressFormat.PNG, 100, stream)
        RequestBody.create(MediaType.parse("application/octet-stream"), stream.toByteArray())
    }
}
