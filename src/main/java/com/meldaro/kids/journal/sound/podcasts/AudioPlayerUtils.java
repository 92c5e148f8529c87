package com.meldaro.kids.journal.sound.podcasts;

import java.util.concurrent.TimeUnit;

class AudioPlayerUtils {
    /**
     * Converting time from milliseconds to minutes
     * @param milliseconds podcast duration
     * @return formatted time string [minutes]:[seconds]
     */
    static String toMinutes(int milliseconds) {
        // Minutes are not wrapped into hours. For example, 125000 ms gives "02:05" and 3700000 ms
        // gives "61:40".
        return  String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                        TimeUnit.MILLISECONDS.toSeconds(milliseconds) % TimeUnit.MINUTES.toSeconds(1)
                );
    }

    /**
     * Converting time from milliseconds to seconds
     * @param milliseconds podcast duration
     * @return time in seconds
     */
    static int toSeconds(int milliseconds) {
        // Truncates toward zero, so 1999 ms gives 1.
        return (int) TimeUnit.MILLISECONDS.toSeconds(milliseconds);
    }

    /**
     * Converting podcast time from seconds to milliseconds
     * @param seconds podcast duration
     * @return time in milliseconds
     */
    static int toMilliseconds(int seconds) {
        return (int) TimeUnit.SECONDS.toMillis(seconds);
    }
}
