package kr.ixtevio.lib.zoneplayer.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    @Test
    public void repeatRangeIsMarkedOneEndAtATime() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(RuntimeEnvironment.getApplication(), null);
        bar.setRangeValues(0, 60_000);

        assertEquals(1002, bar.setRepeatRange(10_000));
        assertEquals(-2, bar.setRepeatRange(9_000));
        assertEquals(-1, bar.setRepeatRange(12_999));
        assertEquals(1003, bar.setRepeatRange(13_000));
        assertEquals(1001, bar.setRepeatRange(20_000));
        assertEquals(1002, bar.setRepeatRange(20_000));
        bar.resetSelectedValues();
        assertEquals(1002, bar.setRepeatRange(5_000));
    }
}
