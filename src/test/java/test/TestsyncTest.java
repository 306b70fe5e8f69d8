/*
 * Runs test.Testsync.main on its own thread while standard output goes to a buffer. It polls every
 * 100 ms, for up to about 10 s, until "execed 3" appears. It then disposes every shell of that
 * thread's Display through asyncExec and expects the thread to end within 5 s. The finally block
 * puts System.out back even when an assertion fails.
 */
package test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class TestsyncTest {

	/** test.Testsync opens its window and its thread's syncExec calls run on the window's thread until it closes. */
	@Test
	public void syncExecRunsUntilTheWindowCloses() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Thread main = new Thread(() -> Testsync.main(new String[0]));
			main.start();
			for (int i = 0; i < 100 && !buf.toString().contains("execed 3"); i++)
				Thread.sleep(100);
			assertTrue(buf.toString(), buf.toString().contains("execed 3"));
			Display display = Display.findDisplay(main);
			display.asyncExec(() -> {
				for (Shell s : display.getShells())
					s.dispose();
			});
			main.join(5000);
			assertFalse(main.isAlive());
		} finally {
			System.setOut(out);
		}
	}
}
