package menus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import alriRex.Colour;

//Common dialogs, labelled input widgets and the base class of the pop-up menus
//Each labelled widget is one cell of its parent's layout: a composite holding a label and the input control

public class UIWidgets
{
	//Class path location of the window icon
	private static String iconLocation = "/images/midas.png";
	private static Image icon;
	
	//Method to set the class path location of the window icon
	public static void setIconLocation(String location)
	{
		iconLocation = location;
		icon = null;
	}
	
	//Method to give a shell the window icon (nothing if the image is missing)
	public static void setIcon(Shell shell)
	{
		if (icon == null || icon.isDisposed() || icon.getDevice() != shell.getDisplay())
		{
			InputStream stream = UIWidgets.class.getResourceAsStream(iconLocation);
			if (stream == null) return;
			try {icon = new Image(shell.getDisplay(), stream);} finally {closeStream(stream);}
		}
		shell.setImage(icon);
	}
	
	static void closeStream(InputStream stream)
	{
		try {stream.close();} catch (IOException e) {}
	}
	
	//Method to load an image from /images, made transparent where it has the colour of its bottom left pixel
	//Returns null if the image is missing
	public static Image getTransparentImage(String fileName)
	{
		InputStream stream = UIWidgets.class.getResourceAsStream("/images/" + fileName);
		if (stream == null) return null;
		
		try {return getTransparentImage(new ImageData(stream));} finally {closeStream(stream);}
	}
	
	//Method to make an image transparent where it has the colour of its bottom left pixel
	public static Image getTransparentImage(ImageData data)
	{
		data.transparentPixel = data.getPixel(0, data.height - 1);
		return new Image(Display.getCurrent(), data, data.getTransparencyMask());
	}
	
	//Method to create a new shell with the window icon
	public static Shell getNewShell(Display display, int style)
	{
		Shell shell = new Shell(display, style);
		setIcon(shell);
		return shell;
	}
	
	//Method to ask a question; returns SWT.OK or SWT.CANCEL
	public static int getResponse(String question, Shell parent)
	{
		return showMessage(question, parent, SWT.ICON_QUESTION|SWT.OK|SWT.CANCEL);
	}
	
	//Methods to display a message; style is the MessageBox style
	public static void displayMessage(String msg, int style)
	{
		showMessage(msg, null, style);
	}
	
	public static void displayMessage(String msg, Shell parent, int style)
	{
		showMessage(msg, parent, style);
	}
	
	//Methods to display an error message
	public static void displayError(String msg)
	{
		showMessage(msg, null, SWT.ICON_ERROR);
	}
	
	public static void displayError(String msg, Shell parent)
	{
		showMessage(msg, parent, SWT.ICON_ERROR);
	}
	
	public static void displayError(String msg, Display display)
	{
		showMessage(msg, display.getActiveShell(), SWT.ICON_ERROR);
	}
	
	public static void displayError(String msg, Shell parent, Exception e)
	{
		showMessage(msg + e.getMessage(), parent, SWT.ICON_ERROR);
	}
	
	//Method to open a message box over the parent, the active shell or, failing both, a temporary shell
	private static int showMessage(String msg, Shell parent, int style)
	{
		Shell temporary = null;
		if (parent == null || parent.isDisposed()) parent = Display.getCurrent().getActiveShell();
		if (parent == null) parent = temporary = new Shell(Display.getCurrent());
		
		MessageBox box = new MessageBox(parent, style);
		box.setMessage(msg);
		int response = box.open();
		
		if (temporary != null) temporary.dispose();
		return response;
	}
	
	//Method to create the composite of a labelled widget, one cell of its parent
	private static Composite newCell(Composite parent, int columns)
	{
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		comp.setLayout(layout);
		return comp;
	}
	
	private static Label newLabel(Composite comp, String text)
	{
		Label label = new Label(comp, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData());
		return label;
	}
	
	//Method to set the width of a control in characters (0 sizes it to its contents)
	private static void setWidth(Control control, int n)
	{
		GC gc = new GC(control);
		int width = (int)Math.ceil(gc.getFontMetrics().getAverageCharacterWidth() * n);
		gc.dispose();
		((GridData)control.getLayoutData()).widthHint = (n == 0) ? SWT.DEFAULT : width;
	}
	
	private static int[] indices(int n)
	{
		int[] values = new int[n];
		for (int i=0;i<n;i++) values[i] = i;
		return values;
	}
	
	//Base class for pop-up menus with Apply and Cancel buttons
	//Extenders lay out menuComp; apply() and cancel() are called by the buttons
	public static class ShellMenu
	{
		protected Shell shell;
		protected Composite menuComp;
		protected Button applyButton;
		protected Button cancelButton;
		protected boolean cancelled;
		
		private Display shellDisplay;
		private volatile boolean shellClosed;
		
		public ShellMenu()
		{
			initMenu(false);
		}
		
		public ShellMenu(boolean modal)
		{
			initMenu(modal);
		}
		
		private void initMenu(boolean modal)
		{
			if (modal)
				shell = new Shell(Display.getCurrent(),SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
			else
				shell = new Shell(Display.getCurrent());
			shellDisplay = shell.getDisplay();
			
			setIcon(shell);
			shell.setLayout(new GridLayout());
			
			menuComp = new Composite(shell,SWT.NONE);
			
			Composite buttonComp = new Composite(shell,SWT.NONE);
			buttonComp.setLayout(new GridLayout(2,false));
			buttonComp.setLayoutData(new GridData(SWT.END,SWT.CENTER,true,false));
			
			applyButton = new Button(buttonComp,SWT.PUSH);
			applyButton.setText("Apply");
			applyButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e)
				{
					cancelled = false;
					apply();
				}
			});
			
			cancelButton = new Button(buttonComp,SWT.PUSH);
			cancelButton.setText("Cancel");
			cancelButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e)
				{
					cancelled = true;
					cancel();
					close();
				}
			});
			
			//Closing the window is a cancel
			shell.addShellListener(new ShellAdapter() {
				public void shellClosed(ShellEvent e)
				{
					cancelled = true;
				}
			});
			shell.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e)
				{
					shellClosed = true;
				}
			});
		}
		
		public Shell getShell() {return shell;}
		
		public void setName(String name)
		{
			if (name != null) shell.setText(name);
		}
		
		public void open()
		{
			shell.pack();
			shell.open();
		}
		
		//Method to wait until the menu is closed
		public void block()
		{
			while (!shellClosed && !shell.isDisposed())
			{
				if (!shellDisplay.readAndDispatch()) shellDisplay.sleep();
			}
		}
		
		public boolean wasCancelled() {return cancelled;}
		
		//Method to close the menu; may be called from any thread
		public void close()
		{
			shellClosed = true;
			shellDisplay.asyncExec(new Runnable() {
				public void run()
				{
					if (!shell.isDisposed()) shell.dispose();
				}
			});
			shellDisplay.wake();
		}
		
		public boolean isClosed() {return shellClosed;}
		
		//Method carried out on Apply - extenders close the menu themselves
		public void apply()
		{
		}
		
		//Method returning whether the menu's values have changed
		public boolean changed()
		{
			return false;
		}
		
		//Method carried out on Cancel, before the menu closes
		public void cancel()
		{
		}
	}
	
	public static class LabelledString
	{
		private Composite comp;
		private Label label;
		private Text text;
		
		public LabelledString(Composite parent, String labelText)
		{
			this(parent, labelText, "");
		}
		
		public LabelledString(Composite parent, String labelText, String value)
		{
			comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			text = new Text(comp, SWT.BORDER|SWT.SINGLE);
			text.setLayoutData(new GridData());
			text.setText(value);
		}
		
		public String getValue() {return text.getText();}
		public void setValue(String value) {text.setText(value);}
		public void setLabelSize(int n) {setWidth(label, n);}
		public void labelPack() {setWidth(label, 0);}
		public void setSize(int n) {setWidth(text, n);}
		public void restrictLength(int n) {text.setTextLimit(n);}
		public void setReadOnly(boolean readOnly) {text.setEditable(!readOnly);}
		public void pack() {comp.pack();}
		public void addSelectionListener(SelectionListener listener) {text.addSelectionListener(listener);}
		
		public void enable(boolean enabled)
		{
			label.setEnabled(enabled);
			text.setEnabled(enabled);
		}
		
		//Method to make the field take the width of its column
		public void fill()
		{
			comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
	}
	
	public static class LabelledMultiString
	{
		private Composite comp;
		private Label label;
		private Text[] texts;
		
		//One field per value, in a row
		public LabelledMultiString(Composite parent, String labelText, String[] values, boolean flag)
		{
			comp = newCell(parent, values.length + 1);
			label = newLabel(comp, labelText);
			texts = new Text[values.length];
			for (int i=0;i<values.length;i++)
			{
				texts[i] = new Text(comp, SWT.BORDER|SWT.SINGLE);
				texts[i].setLayoutData(new GridData());
				texts[i].setText(values[i]);
			}
		}
		
		public int getLength() {return texts.length;}
		public String getValue(int i) {return texts[i].getText();}
		public void setValue(int i, String value) {texts[i].setText(value);}
		
		public void setSize(int n)
		{
			for (int i=0;i<texts.length;i++) setWidth(texts[i], n);
		}
		
		public void setReadOnly(boolean readOnly)
		{
			for (int i=0;i<texts.length;i++) texts[i].setEditable(!readOnly);
		}
		
		public void setColour(Color colour)
		{
			comp.setBackground(colour);
			label.setBackground(colour);
		}
		
		public void setTextBackground(Color colour)
		{
			for (int i=0;i<texts.length;i++) texts[i].setBackground(colour);
		}
		
		public void setToolTipText(String tip)
		{
			label.setToolTipText(tip);
			for (int i=0;i<texts.length;i++) texts[i].setToolTipText(tip);
		}
	}
	
	public static class LabelledReal
	{
		private Composite comp;
		private Label label;
		private StyledText text;
		private float value;
		private int numDecimals = -1;
		private double min = -Double.MAX_VALUE;
		private double max = Double.MAX_VALUE;
		
		public LabelledReal(Composite parent, String labelText, double value)
		{
			comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			text = new StyledText(comp, SWT.BORDER|SWT.SINGLE);
			text.setLayoutData(new GridData());
			setValue(value);
		}
		
		//Returns the value typed, bounded by the minimum and maximum (the last value set if not a number)
		public float getValue()
		{
			float v;
			try
			{
				v = Float.parseFloat(text.getText().trim());
			}
			catch (NumberFormatException e)
			{
				return value;
			}
			if (v < min) v = (float)min;
			if (v > max) v = (float)max;
			return v;
		}
		
		//Without a number of decimals the value is shown as it is
		public void setValue(double value)
		{
			this.value = (float)value;
			if (numDecimals < 0)
				text.setText(Float.toString(this.value));
			else
				text.setText(String.format(Locale.US, "%." + numDecimals + "f", value));
		}
		
		public void setValue(double value, int decimals)
		{
			numDecimals = decimals;
			setValue(value);
		}
		
		public void setNumDecimals(int decimals)
		{
			setValue(getValue(), decimals);
		}
		
		public void setMin(double min) {this.min = min;}
		public void setMax(double max) {this.max = max;}
		public void setLabelSize(int n) {setWidth(label, n);}
		public void labelPack() {setWidth(label, 0);}
		public void setSize(int n) {setWidth(text, n);}
		public void setReadOnly(boolean readOnly) {text.setEditable(!readOnly);}
		public void setVisible(boolean visible) {comp.setVisible(visible);}
		public void addExtendedModifyListener(ExtendedModifyListener listener) {text.addExtendedModifyListener(listener);}
		
		public void enable(boolean enabled)
		{
			label.setEnabled(enabled);
			text.setEnabled(enabled);
		}
	}
	
	public static class LabelledInt
	{
		private Label label;
		private StyledText text;
		private int value;
		private int min = Integer.MIN_VALUE;
		private int max = Integer.MAX_VALUE;
		
		public LabelledInt(Composite parent, String labelText, int value)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			text = new StyledText(comp, SWT.BORDER|SWT.SINGLE);
			text.setLayoutData(new GridData());
			setValue(value);
		}
		
		//Returns the value typed, bounded by the minimum and maximum (the last value set if not a number)
		public int getValue()
		{
			int v;
			try
			{
				v = Integer.parseInt(text.getText().trim());
			}
			catch (NumberFormatException e)
			{
				return value;
			}
			return Math.max(min, Math.min(max, v));
		}
		
		public void setValue(int value)
		{
			this.value = value;
			text.setText(Integer.toString(value));
		}
		
		public void setMin(int min) {this.min = min;}
		public void setMax(int max) {this.max = max;}
		public void setLabelSize(int n) {setWidth(label, n);}
		public void setSize(int n) {setWidth(text, n);}
		public void setReadOnly(boolean readOnly) {text.setEditable(!readOnly);}
		public void addExtendedModifyListener(ExtendedModifyListener listener) {text.addExtendedModifyListener(listener);}
		
		public void enable(boolean enabled)
		{
			label.setEnabled(enabled);
			text.setEnabled(enabled);
		}
	}
	
	public static class LabelledUInt
	{
		private Label label;
		private Text text;
		private long value;
		private long min = 0;
		
		public LabelledUInt(Composite parent, String labelText, long value)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			text = new Text(comp, SWT.BORDER|SWT.SINGLE);
			text.setLayoutData(new GridData());
			setValue(value);
		}
		
		//Returns the value typed, at least the minimum (the last value set if not a number)
		public long getValue()
		{
			long v;
			try
			{
				v = Long.parseLong(text.getText().trim());
			}
			catch (NumberFormatException e)
			{
				return value;
			}
			return Math.max(min, v);
		}
		
		public void setValue(long value)
		{
			this.value = value;
			text.setText(Long.toString(value));
		}
		
		public void setMin(long min) {this.min = min;}
		public void setLabelSize(int n) {setWidth(label, n);}
		public void setSize(int n) {setWidth(text, n);}
		public void setReadOnly(boolean readOnly) {text.setEditable(!readOnly);}
		
		public void enable(boolean enabled)
		{
			label.setEnabled(enabled);
			text.setEnabled(enabled);
		}
		
		public void setToolTipText(String tip)
		{
			label.setToolTipText(tip);
			text.setToolTipText(tip);
		}
	}
	
	public static class LabelledBoolean
	{
		private Label label;
		private Button button;
		
		public LabelledBoolean(Composite parent, String labelText, boolean value)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			button = new Button(comp, SWT.CHECK);
			button.setSelection(value);
		}
		
		public boolean getValue() {return button.getSelection();}
		public short getInt() {return (short)(button.getSelection() ? 1 : 0);}
		public void setValue(boolean value) {button.setSelection(value);}
		public void setLabelSize(int n) {setWidth(label, n);}
		public void setReadOnly(boolean readOnly) {button.setEnabled(!readOnly);}
		public void addSelectionListener(SelectionListener listener) {button.addSelectionListener(listener);}
		
		public void enable(boolean enabled)
		{
			label.setEnabled(enabled);
			button.setEnabled(enabled);
		}
	}
	
	//A spinner for a real value: scale is the factor between the value and the spinner's integer selection
	public static class LabelledSpinner
	{
		private Label label;
		private Spinner spinner;
		private int scale;
		
		public LabelledSpinner(Composite parent, String labelText, double value, int scale)
		{
			this.scale = scale;
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			spinner = new Spinner(comp, SWT.BORDER);
			spinner.setLayoutData(new GridData());
			int selection = (int)Math.round(value * scale);
			spinner.setValues(selection, Math.min(selection, 0), Math.max(selection, 100), 0, 1, 10);
		}
		
		public double getValue() {return spinner.getSelection() / (double)scale;}
		public void setValue(double value) {spinner.setSelection((int)Math.round(value * scale));}
		public void setMinimum(double min) {spinner.setMinimum((int)Math.round(min * scale));}
		public void setMaximum(double max) {spinner.setMaximum((int)Math.round(max * scale));}
		public void setIncrement(double increment) {spinner.setIncrement((int)Math.round(increment * scale));}
		
		//The selection is set again, as GTK rounds the value to the former number of digits
		public void setDigits(int digits)
		{
			int selection = spinner.getSelection();
			spinner.setDigits(digits);
			spinner.setSelection(selection);
		}
		
		public void setLabelSize(int n) {setWidth(label, n);}
		public void setSize(int n) {setWidth(spinner, n);}
		public void setReadOnly(boolean readOnly) {spinner.setEnabled(!readOnly);}
		public void addModifyListener(ModifyListener listener) {spinner.addModifyListener(listener);}
		
		public void enable(boolean enabled)
		{
			label.setEnabled(enabled);
			spinner.setEnabled(enabled);
		}
	}
	
	//A bar drawn between minimum and maximum, red above the redline, with optional text over it
	public static class LabelledProgressBar
	{
		private Label label;
		private Canvas canvas;
		private int min = 0;
		private int max = 100;
		private int redline = Integer.MAX_VALUE;
		private int value;
		private String text;
		private Colour textColour;
		
		public LabelledProgressBar(Composite parent, String labelText)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			canvas = new Canvas(comp, SWT.BORDER);
			canvas.setLayoutData(new GridData(200, 20));
			canvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e)
				{
					Rectangle area = canvas.getClientArea();
					int v = Math.max(min, Math.min(max, value));
					int width = (max > min) ? (int)((long)(v - min) * area.width / (max - min)) : 0;
					e.gc.setBackground(canvas.getDisplay().getSystemColor(getState() == 1 ? SWT.COLOR_RED : SWT.COLOR_GREEN));
					e.gc.fillRectangle(0, 0, width, area.height);
					if (text != null)
					{
						if (textColour != null) e.gc.setForeground(textColour.getColor());
						Point extent = e.gc.textExtent(text);
						e.gc.drawText(text, (area.width - extent.x) / 2, (area.height - extent.y) / 2, true);
					}
				}
			});
		}
		
		public void setMinimum(int min) {this.min = min; canvas.redraw();}
		public void setMaximum(int max) {this.max = max; canvas.redraw();}
		public void setRedline(int redline) {this.redline = redline; canvas.redraw();}
		public void set(int value) {this.value = value; canvas.redraw();}
		public void setLabelSize(int n) {setWidth(label, n);}
		
		//Returns 1 when the value is above the redline, otherwise 0
		public int getState() {return (value > redline) ? 1 : 0;}
		
		public void setText(String text)
		{
			writeBar(text, null);
		}
		
		public void writeBar(String text, Colour colour)
		{
			this.text = text;
			textColour = colour;
			canvas.redraw();
		}
	}
	
	//A time in milliseconds, shown as hours:minutes:seconds
	public static class LabelledTime
	{
		private Label label;
		private Text text;
		private long value;
		
		public LabelledTime(Composite parent, String labelText, long millis)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			text = new Text(comp, SWT.BORDER|SWT.SINGLE);
			text.setLayoutData(new GridData());
			setValue(millis);
		}
		
		//Returns the time typed in milliseconds (the last value set if not a time)
		public long getValue()
		{
			double seconds = 0;
			try
			{
				String[] parts = text.getText().trim().split(":");
				for (int i=0;i<parts.length;i++) seconds = seconds * 60 + Double.parseDouble(parts[i]);
			}
			catch (NumberFormatException e)
			{
				return value;
			}
			return Math.round(seconds * 1000);
		}
		
		public void setValue(long millis)
		{
			value = millis;
			text.setText(String.format(Locale.US, "%d:%02d:%06.3f", millis / 3600000, (millis / 60000) % 60, (millis % 60000) / 1000.0));
		}
		
		public void setLabelSize(int n) {setWidth(label, n);}
	}
	
	//An integer field with up and down arrows
	public static class ArrowedInt
	{
		private Label label;
		private Spinner spinner;
		
		public ArrowedInt(Composite parent, String labelText, int value)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			spinner = new Spinner(comp, SWT.BORDER);
			spinner.setLayoutData(new GridData());
			spinner.setValues(value, Math.min(value, 0), Math.max(value, 100), 0, 1, 10);
		}
		
		public int getValue() {return spinner.getSelection();}
		public void setValue(int value) {spinner.setSelection(value);}
		public void setMin(int min) {spinner.setMinimum(min);}
		public void setMax(int max) {spinner.setMaximum(max);}
		public void setIncrement(int increment) {spinner.setIncrement(increment);}
		public void setSize(int n) {setWidth(spinner, n);}
	}
	
	//A drop-down list of labels, each standing for an integer value
	public static class DropDownSelectionInt
	{
		private Label label;
		private Combo combo;
		private int[] values;
		
		//The values are the indices of the labels
		public DropDownSelectionInt(Composite parent, String labelText, String[] labels, int value)
		{
			this(parent, labelText, labels, indices(labels.length), value);
		}
		
		public DropDownSelectionInt(Composite parent, String labelText, String[] labels, int[] values, int value)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			combo = new Combo(comp, SWT.READ_ONLY|SWT.DROP_DOWN);
			combo.setItems(labels);
			this.values = values;
			combo.select(0);
			setValue(value);
		}
		
		public int getValue() {return values[combo.getSelectionIndex()];}
		public int getIndex() {return combo.getSelectionIndex();}
		
		//Method to select the label of a value (the selection is kept if no label has it)
		public void setValue(int value)
		{
			for (int i=0;i<values.length;i++)
			{
				if (values[i] == value) combo.select(i);
			}
		}
		
		public void setValue(double value)
		{
			setValue((int)value);
		}
		
		//Method to return the label of a value
		public String getString(int value)
		{
			for (int i=0;i<values.length;i++)
			{
				if (values[i] == value) return combo.getItem(i);
			}
			return "";
		}
		
		//Method to replace the labels; the values become their indices
		public void changeSettings(String[] labels)
		{
			int value = getValue();
			combo.setItems(labels);
			values = indices(labels.length);
			combo.select(0);
			setValue(value);
		}
		
		public void setLabelSize(int n) {setWidth(label, n);}
		public void packLabel() {setWidth(label, 0);}
		public void setReadOnly(boolean readOnly) {combo.setEnabled(!readOnly);}
		public void addSelectionListener(SelectionListener listener) {combo.addSelectionListener(listener);}
		
		public void enable(boolean enabled)
		{
			label.setEnabled(enabled);
			combo.setEnabled(enabled);
		}
	}
	
	//A drop-down list of strings
	public static class DropDownSelectionString
	{
		private Label label;
		private Combo combo;
		
		public DropDownSelectionString(Composite parent, String labelText, String[] items, String value)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			combo = new Combo(comp, SWT.READ_ONLY|SWT.DROP_DOWN);
			combo.setItems(items);
			combo.select(0);
			setValue(value);
		}
		
		public String getValue() {return combo.getItem(combo.getSelectionIndex());}
		
		public void setValue(String value)
		{
			int i = combo.indexOf(value);
			if (i >= 0) combo.select(i);
		}
		
		//Method to return the text shown for a value
		public String getString(String value)
		{
			int i = combo.indexOf(value);
			return (i >= 0) ? combo.getItem(i) : "";
		}
		
		public void setReadOnly(boolean readOnly) {combo.setEnabled(!readOnly);}
		
		public void enable(boolean enabled)
		{
			label.setEnabled(enabled);
			combo.setEnabled(enabled);
		}
	}
	
	//A drop-down list of labels, each standing for a real value
	public static class DropDownSelectionDouble
	{
		private Label label;
		private Combo combo;
		private double[] values;
		
		public DropDownSelectionDouble(Composite parent, String labelText, String[] labels, double[] values, double value)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			combo = new Combo(comp, SWT.READ_ONLY|SWT.DROP_DOWN);
			combo.setItems(labels);
			this.values = values;
			combo.select(0);
			setValue(value);
		}
		
		//The value is returned at float precision, as the callers keep it in float fields
		public double getValue() {return (float)values[combo.getSelectionIndex()];}
		
		public void setValue(double value)
		{
			for (int i=0;i<values.length;i++)
			{
				if ((float)values[i] == (float)value) combo.select(i);
			}
		}
	}
	
	//A drop-down list of labels, each standing for an object (which may be null)
	public static class DropDownSelectionObject
	{
		private Label label;
		private Combo combo;
		private Object[] values;
		
		public DropDownSelectionObject(Composite parent, String labelText, String[] labels, Object[] values, Object value)
		{
			Composite comp = newCell(parent, 2);
			label = newLabel(comp, labelText);
			combo = new Combo(comp, SWT.READ_ONLY|SWT.DROP_DOWN);
			combo.setItems(labels);
			this.values = values;
			combo.select(0);
			for (int i=0;i<values.length;i++)
			{
				if (Objects.equals(values[i], value)) combo.select(i);
			}
		}
		
		public Object getValue() {return values[combo.getSelectionIndex()];}
		public void addSelectionListener(SelectionListener listener) {combo.addSelectionListener(listener);}
	}
	
	//A titled group of radio buttons, each standing for an integer value
	public static class ButtonSelectionExclusive
	{
		private Group group;
		private Button[] buttons;
		private int[] values;
		
		//orientation is SWT.VERTICAL or SWT.HORIZONTAL; style is the group's style
		public ButtonSelectionExclusive(Composite parent, String title, String[] labels, int[] values, int value, int orientation, int style)
		{
			group = new Group(parent, style);
			group.setText(title);
			group.setLayout(new GridLayout((orientation == SWT.VERTICAL) ? 1 : labels.length, false));
			this.values = values;
			buttons = new Button[labels.length];
			for (int i=0;i<labels.length;i++)
			{
				buttons[i] = new Button(group, SWT.RADIO);
				buttons[i].setText(labels[i]);
			}
			setValue(value);
		}
		
		public int getValue()
		{
			for (int i=0;i<buttons.length;i++)
			{
				if (buttons[i].getSelection()) return values[i];
			}
			return values[0];
		}
		
		public void setValue(int value)
		{
			for (int i=0;i<buttons.length;i++) buttons[i].setSelection(values[i] == value);
		}
		
		//Method to return the label of a value
		public String getString(int value)
		{
			for (int i=0;i<buttons.length;i++)
			{
				if (values[i] == value) return buttons[i].getText();
			}
			return "";
		}
		
		public void setReadOnly(boolean readOnly)
		{
			for (int i=0;i<buttons.length;i++) buttons[i].setEnabled(!readOnly);
		}
		
		public void addSelectionListener(SelectionListener listener)
		{
			for (int i=0;i<buttons.length;i++) buttons[i].addSelectionListener(listener);
		}
	}
	
	//A modal progress bar with a Cancel button, for work done in another thread
	//update() and close() may be called from any thread; open() waits until it is closed
	public static class ProgressIndicator
	{
		private ShellMenu menu;
		private LabelledProgressBar bar;
		private Shell originalShell;
		private Display display;
		
		public ProgressIndicator(int min, int max)
		{
			display = Display.getCurrent();
			originalShell = display.getActiveShell();
			menu = new ShellMenu(true);
			menu.applyButton.dispose();
			menu.menuComp.setLayout(new GridLayout());
			bar = new LabelledProgressBar(menu.menuComp, "");
			bar.setMinimum(min);
			bar.setMaximum(max);
		}
		
		public void setTitle(String title) {menu.setName(title);}
		public Shell getShell() {return menu.getShell();}
		
		//Returns the shell that was active when the indicator was created (may be null)
		public Shell getOriginalShell() {return originalShell;}
		
		//Method to set the size of the bar in pixels
		public void setSize(int width, int height)
		{
			bar.canvas.setLayoutData(new GridData(width, height));
		}
		
		public void update(final int value)
		{
			display.asyncExec(new Runnable() {
				public void run()
				{
					if (!bar.canvas.isDisposed()) bar.set(value);
				}
			});
		}
		
		public void close() {menu.close();}
		
		//Method to show the indicator until it is closed; returns false if the user cancelled
		public boolean open()
		{
			if (!menu.isClosed()) menu.open();
			menu.block();
			return !menu.wasCancelled();
		}
	}
	
	//A small window showing a message while work is done; shown when created
	public static class TextMessage
	{
		private Shell shell;
		private boolean cancelled;
		
		public TextMessage(String message)
		{
			shell = new Shell(Display.getCurrent(), SWT.TITLE);
			setIcon(shell);
			shell.setLayout(new GridLayout());
			Label label = new Label(shell, SWT.NONE);
			label.setText(message);
			shell.pack();
			shell.open();
		}
		
		public void dispose()
		{
			if (!shell.isDisposed()) shell.dispose();
		}
		
		public void cancel()
		{
			cancelled = true;
			dispose();
		}
		
		public boolean isCancelled() {return cancelled;}
		
		//Method to wait until the window is closed
		public void block()
		{
			Display display = Display.getCurrent();
			while (!shell.isDisposed())
			{
				if (!display.readAndDispatch()) display.sleep();
			}
		}
	}
	
	//Menu reading a string
	public static class ReadStringMenu extends ShellMenu
	{
		private LabelledString string;
		private String value;
		
		public ReadStringMenu(String value, String prompt, String title)
		{
			super(true);
			this.value = value;
			menuComp.setLayout(new GridLayout());
			string = new LabelledString(menuComp, prompt, value);
			setName(title);
		}
		
		public String getValue() {return value;}
		
		public void apply()
		{
			value = string.getValue();
			close();
		}
	}
	
	//Menu reading an integer between min and max
	public static class ReadIntMenu extends ShellMenu
	{
		private LabelledInt number;
		private int value;
		
		public ReadIntMenu(String prompt, String title, int value, int min, int max)
		{
			super(true);
			this.value = value;
			menuComp.setLayout(new GridLayout());
			number = new LabelledInt(menuComp, prompt, value);
			number.setMin(min);
			number.setMax(max);
			setName(title);
		}
		
		public int getValue() {return value;}
		
		public void apply()
		{
			value = number.getValue();
			close();
		}
	}
}
