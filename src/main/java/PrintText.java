import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

/**
 * Prints plain text on the printer chosen in the print dialog. A tab moves to the next
 * tab stop (eight spaces wide), a newline starts a new line, and the character 0x1C
 * (between instruments) starts a new page. Margins are one inch at the sides and half
 * an inch at top and bottom.
 */
public class PrintText {
	// null when the user cancels the print dialog
	public Printer printer;

	public PrintText(Shell shell) {
		PrintDialog dialog = new PrintDialog(shell, SWT.NONE);
		PrinterData printerData = dialog.open();
		if (printerData != null)
			printer = new Printer(printerData);
	}

	public void print(String text) {
		if (!printer.startJob("Configurations"))
			return;
		Rectangle clientArea = printer.getClientArea();
		Rectangle trim = printer.computeTrim(0, 0, 0, 0);
		Point dpi = printer.getDPI();
		int left = dpi.x + trim.x;
		int top = dpi.y / 2 + trim.y;
		int bottom = clientArea.height - dpi.y / 2 + trim.y + trim.height;

		GC gc = new GC(printer);
		int lineHeight = gc.getFontMetrics().getHeight();
		int tabWidth = gc.stringExtent("        ").x;
		for (String page : text.split("\u001c")) {
			printer.startPage();
			int y = top;
			for (String line : page.split("\r?\n")) {
				if (y + lineHeight > bottom) {
					printer.endPage();
					printer.startPage();
					y = top;
				}
				int x = left;
				String[] parts = line.split("\t", -1);
				for (int i = 0; i < parts.length; i++) {
					if (i > 0)
						x = left + ((x - left) / tabWidth + 1) * tabWidth;
					gc.drawString(parts[i], x, y, true);
					x += gc.stringExtent(parts[i]).x;
				}
				y += lineHeight;
			}
			printer.endPage();
		}
		gc.dispose();
		printer.endJob();
	}

	public void close() {
		printer.dispose();
	}
}
