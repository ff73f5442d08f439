/*
 * Checks PrinterWrapper on a started activity: how raw result numbers map to PrinterState codes,
 * getByCode as the inverse of getCode, and a printed line that keeps the last error code.
 */
package ru.quaralix.utrans.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.quaralix.utrans.UtransMainActivity;

@RunWith(RobolectricTestRunner.class)
public class PrinterWrapperTest {

    private PrinterWrapper printer;

    @Before
    public void startApp() {
        printer = new PrinterWrapper(Robolectric.buildActivity(UtransMainActivity.class).setup().get());
    }

    @Test
    public void statusCodes() {
        // 0, -1 and -3 map to their states; any other value, such as 4, gives Unknown.
        assertEquals(PrinterState.Ok.getCode(), printer.resToStatus(0));
        assertEquals(PrinterState.OutOfPaper.getCode(), printer.resToStatus(-1));
        assertEquals(PrinterState.Malfunction.getCode(), printer.resToStatus(-3));
        assertEquals(PrinterState.Unknown.getCode(), printer.resToStatus(4));

        for (PrinterState state : PrinterState.values()) assertEquals(state, PrinterState.getByCode(state.getCode()));
        // Codes that no state has, here 42 and -1, fall back to Unknown rather than null.
        assertEquals(PrinterState.Unknown, PrinterState.getByCode(42));
        assertEquals(PrinterState.Unknown, PrinterState.getByCode(-1));
    }

    @Test
    public void printsLinesWhileItHasPaperAndKeepsErrorCode() {
        assertEquals(PrinterState.Ok.getCode(), printer.getStatus());
        assertTrue(printer.ifHavePaper());
        // A successful line leaves the last error code at 0; setError then replaces it with the
        // given value.
        assertTrue(printer.printLine(0x04000000 | 0x08000000, "TOTAL 100.00"));
        assertEquals(0, printer.lastErrorCode());
        printer.setError(7);
        assertEquals(7, printer.lastErrorCode());
    }
}
