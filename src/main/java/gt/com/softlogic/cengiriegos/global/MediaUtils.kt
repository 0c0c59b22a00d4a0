/*
 * Creates storage directories and straightens decoded images using their EXIF orientation tag.
 * modifyOrientation reads the tag from one stream, decodes the bitmap from another, and passes it
 * to a private helper that builds a Matrix and copies the bitmap through it.
 */
package gt.com.softlogic.cengiriegos.global

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.InputStream

//region Directories

fun createDirectory(path: String): Boolean {
    // An existing path reports whether it is writable; a new one reports whether mkdirs succeeded;
    // any exception yields false.
    return try {
        val mediaStorageDir = File(path)
        if (mediaStorageDir.exists()) {
            mediaStorageDir.canWrite()
        } else {
            mediaStorageDir.mkdirs()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

//endregion

// Reads the EXIF orientation from the first stream and applies it to the bitmap decoded from the second
fun modifyOrientation(exifStream: InputStream, bitmapStream: InputStream): Bitmap {

    // A missing tag gives ORIENTATION_UNDEFINED, which matches no branch, so the bitmap is
    // returned as decoded; transpose and transverse tags fall through the same way.
    val oldOrientation = ExifInterface(exifStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
    var bitmap = BitmapFactory.decodeStream(bitmapStream)
    when (oldOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotate(bitmap, 90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotate(bitmap, 180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotate(bitmap, 270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> bitmap = flip(bitmap, true, false)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> bitmap = flip(bitmap, false, true)
    }

    return bitmap
}

private fun rotate(bitmapSource: Bitmap, degree: Float): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(degree)
    // Filtering is on; a 90 or 270 degree turn swaps the size, so 4000x3000 becomes 3000x4000.
    return Bitmap.createBitmap(bitmapSource, 0, 0, bitmapSource.width, bitmapSource.height, matrix, true)
}

private fun flip(bitmapSource: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
    val matrix = Matrix()
    // A scale of -1 mirrors that axis, and createBitmap shifts the result back into bounds.
    matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
    return Bitmap.createBitmap(bitmapSource, 0, 0, bitmapSource.width, bitmapSource.height, matrix, true)
}
