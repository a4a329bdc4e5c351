/*
 * Decodes an image from a file path or a Base64 string and rotates it upright according to its
 * EXIF orientation. For a path the orientation comes from ExifInterface, while for Base64 it is
 * read by scanning the raw JPEG bytes, with pack assembling multi-byte integers. Both routes end
 * in rotateImageIfRequired, which recycles the decoded bitmap whenever it rotates. A null input or
 * an undecodable image gives null.
 */
package com.solsato.lib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import java.io.IOException

internal object CameraExt {
    fun rotateAndDecode(selectedImagePath: String?): Bitmap? {
        selectedImagePath ?: return null
        val bitmap = BitmapFactory.decodeFile(selectedImagePath)
            ?: return null

        val orientation = getOrientation(selectedImagePath)
        return rotateImageIfRequired(bitmap, orientation)
    }

    fun rotateAndDecodeBase64(image: String?): Bitmap? {
        image ?: return null

        // Malformed Base64 makes decode throw IllegalArgumentException, which this method does not
        // catch.
        val imageBytes = Base64.decode(image, Base64.DEFAULT)

        // The orientation is read from the bytes before decoding, because the decoded bitmap
        // carries no EXIF data.
        val orientation = getOrientation(imageBytes)

        val bitmap: Bitmap = BitmapFactory.decodeByteArray(
            imageBytes,
            0,
            imageBytes.size
        ) ?: return null
        return rotateImageIfRequired(bitmap, orientation)
    }
}

@Throws(IOException::class)
internal fun rotateImageIfRequired(img: Bitmap, orientation: Int): Bitmap? {
    // Only the three rotation codes are handled; flips, normal and 0, which is returned when
    // parsing fails, leave the bitmap as it is.
    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90)
        ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180)
        ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270)
        else -> img
    }
}

private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(degree.toFloat())
    val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
    // The source is recycled, so a caller must not use the bitmap it passed in once a rotated one
    // comes back.
    img.recycle()
    return rotatedImg
}

private fun getOrientation(imagePath: String): Int {
    // ExifInterface throws IOException when the file cannot be read, and a missing tag reads as
    // ORIENTATION_NORMAL.
    val ei = ExifInterface(imagePath)
    return ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
}

// Scans the JPEG markers for the EXIF block and returns its orientation tag as the EXIF code.
private fun getOrientation(jpeg: ByteArray): Int {
    var offset = 0
    var length = 0
    if (jpeg == null) {
        return 0
    }
    // Each marker begins with 0xFF, so the loop stops at the first byte that is not one and skips
    // extra 0xFF fill bytes.
    while (offset + 3 < jpeg.size && (jpeg[offset++].toInt() and 0xFF) == 0xFF) {
        if ((jpeg[offset].toInt() and 0xFF) == 0xFF) {
            continue
        }
        val marker = jpeg[offset++].toInt() and 0xFF
        // These two markers carry no length field, so scanning moves straight on to the next one.
        if (marker == 0x01 || marker == 0xD8) {
            continue
        }
        // End-of-image and start-of-scan stop the search, since what follows start-of-scan is
        // compressed image data.
        if (marker != 0xD9 && marker != 0xDA) {
            // The two-byte length counts itself, so offset plus length lands on the next marker.
            length = pack(jpeg, offset, 2, false)
            if (length < 2 || offset + length > jpeg.size) {
                return 0
            }
            // An APP1 segment that starts with the EXIF identifier followed by two zero bytes
            // holds the TIFF data.
            if (marker == 0xE1 && length >= 8 && pack(jpeg, offset + 2, 4, false) == 0x45786966 && pack(jpeg, offset + 6, 2, false) == 0) {
                // Skipping the length field and the six-byte identifier leaves offset at the TIFF
                // header.
                offset += 8
                length -= 8
                break
            }
            offset += length
            length = 0
            continue
        }
        break
    }
    if (length > 8) {
        var tag = pack(jpeg, offset, 4, false)
        // The TIFF header opens with one of two byte-order marks, and the first one means
        // little-endian.
        if (tag != 0x49492A00 && tag != 0x4D4D002A) {
            return 0
        }
        val littleEndian = tag == 0x49492A00
        // Adding 2 puts offset past the IFD's entry-count field after the jump, so the usual IFD
        // offset of 8 gives a count of 10, the smallest accepted.
        var count = pack(jpeg, offset + 4, 4, littleEndian) + 2
        if (count < 10 || count > length) {
            return 0
        }
        offset += count
        length -= count
        // This reads the entry count from the two bytes just stepped over.
        count = pack(jpeg, offset - 2, 2, littleEndian)
        // Each IFD entry is 12 bytes: tag, type, count, then the value, whose first two bytes hold
        // the orientation.
        while (count-- > 0 && length >= 12) {
            tag = pack(jpeg, offset, 2, littleEndian)
            if (tag == 0x0112) {
                // The code itself is returned, as ExifInterface gives it for a path, so that
                // rotateImageIfRequired reads both the same way.
                return pack(jpeg, offset + 8, 2, littleEndian)
            }
            offset += 12
            length -= 12
        }
    }
    return 0
}

// Reads `length` bytes starting at `offset` as an unsigned integer in the given byte order.
private fun pack(bytes: ByteArray, offset: Int, length: Int, littleEndian: Boolean): Int {
    var pos = offset
    var remaining = length
    var value = 0
    var step = 1
    if (littleEndian) {
        // Little-endian reads start at the last byte and walk backwards, so the value is still
        // built most significant first: bytes 01 02 give 0x0102 big-endian and 0x0201
        // little-endian.
        pos += length - 1
        step = -1
    }
    while (remaining-- > 0) {
        value = (value shl 8) or (bytes[pos].toInt() and 0xFF)
        pos += step
    }
    return value
}
