/*
 * Supplies a bitmap on demand, letting tryCatchOutOfMemory call it again.
 */
package com.meldaro.kids.journal.utils;

import android.graphics.Bitmap;

public interface IBitmapProvider {
    Bitmap getBitmap();
}
