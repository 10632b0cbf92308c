/*
 * Formats milliseconds as zero-padded minutes and seconds: 65000 gives 01:05.
 */
package com.jalvozo.mark.utils

object TimeUtil {
    fun format(duration: Long): String =
        String.format("%02d:%02d", duration / 60000, duration / 1000 % 60)
}
