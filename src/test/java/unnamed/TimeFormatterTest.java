/*
 * Checks how TimeFormatter.format shows a count of seconds: under 60 as seconds only, under 3600
 * as minutes with two-digit seconds, and from 3600 up as hours with two-digit minutes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void showsHoursAndMinutesOrMinutesAndSecondsOrSeconds() {
        assertEquals("0s", TimeFormatter.format(0));
        assertEquals("59s", TimeFormatter.format(59));
        assertEquals("1m 00s", TimeFormatter.format(60));
        assertEquals("59m 59s", TimeFormatter.format(3599));
        assertEquals("1h 00m", TimeFormatter.format(3600));
        // 3959 is 1 h 5 m 59 s; the seconds are dropped, not rounded.
        assertEquals("1h 05m", TimeFormatter.format(3959));
        // 90061 is 25 h 1 m 1 s; hours are not wrapped into days.
        assertEquals("25h 01m", TimeFormatter.format(90061));
    }
}
