/*
 * Writes named values to a plain text file as one aligned line per value, and queues comments for
 * a closing section. A caller opens the file with open, sends values through the write overloads,
 * then calls writeComments to append the queued comments and close to release the file. Each data
 * line pads its label out to dataColumn so values line up, and each queued comment pads the name
 * out to commentColumn. Byte, short and int values go to the long writers and float values to the
 * double writers, so number formatting happens in a few methods.
 */
package data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ASCIIExport extends Export {

    String dir;
    String filename;
    /**
     * Opened and truncated by open; every write method assumes open has already succeeded.
     */
    RandomAccessFile file;
    /**
     * Entries of the form name : units, added by each write that has non-empty units.
     */
    ArrayList<String> unitsList;
    /**
     * Comment lines queued by the write methods and written out only by writeComments.
     */
    ArrayList<String> commentsList;
    /**
     * Pattern for double output; while null, Double.toString is used instead.
     */
    DecimalFormat format;

    public ASCIIExport() {
        unitsList = new ArrayList<String>();
        commentsList = new ArrayList<String>();
        format = null;
    }
    /**
     * Label width for data lines: a shorter label is padded so its value starts at this character
     * offset.
     */
    private int dataColumn = 40;
    private int commentColumn = 32;

    /**
     * Builds the path by replacing .ntk in the file name with ext, so run1.ntk with .txt becomes
     * run1.txt inside directory; a name without .ntk is used unchanged. Returns false if the file
     * cannot be opened.
     */
    public boolean open(String directory, String filename, String ext) {
        this.dir = directory;
        this.filename = filename;
        String fname = filename.replace(".ntk", ext);
        String ffname = directory + File.separator + fname;
        try {
            file = new RandomAccessFile(ffname, "rw");
            // Truncates an existing file so no tail of older, longer content is left after the new
            // output.
            file.setLength(0);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Appends the queued comments under a heading; call it after the last write and before close,
     * because comments queued later would not be written.
     */
    public void writeComments() {
        try {
            file.writeBytes("\n\n          COMMENTS\n");
            file.writeBytes("---------------------------------\n\n");
            for (int i = 0; i < commentsList.size(); i++) {
                file.writeBytes(commentsList.get(i) + "\n");
            }
        } catch (IOException e) {
        }
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
        }
    }

//used to align column
    String spaces(String name, int len) {
        // Pads to len characters: the 11-character label Gain (dB) : with len 40 gets 29 spaces,
        // while a label already at or past len gets none and its value follows directly.
        int spacelen = len - name.length();
        if (spacelen < 0) {
            spacelen = 0;
        }
        byte[] spacebytes = new byte[spacelen];
        for (int i = 0; i < spacelen; i++) {
            spacebytes[i] = ' ';
        }
        return new String(spacebytes);
    }

    /**
     * Affects only later double and double-array writes; for example, the pattern 0.00 turns
     * 3.14159 into 3.14.
     */
    public void setFormat(String form) {
        format = new DecimalFormat(form);
    }

    @Override
    public void write(double value, String name, String units, String comment) {
        String out;
        String unitSuffix = "";
        // The units entry keeps the original name with its spaces, because the underscore
        // replacement comes after it.
        if (units.length() > 0) {
            unitsList.add(name + " : " + units);
            unitSuffix = " (" + units + ")";
        }
        name = name.replace(" ", "_");

        try {
            out = name + unitSuffix + " :";
            String val;
            if (format != null) {
                val = format.format(value);
            } else {
                val = Double.toString(value);
            }
            // writeBytes keeps only the low byte of each char, so characters outside Latin-1 are
            // not preserved.
            file.writeBytes(out + spaces(out, dataColumn) + val + "\n");
        } catch (IOException e) {
        }
        // The comment is queued under the underscored name, padded out to commentColumn.
        if (comment.length() > 0) {
            commentsList.add(name + spaces(name, commentColumn) + comment);
        }
    }

    @Override
    public void write(double[] values, String name, String units, String comment) {
        String out;
        String unitSuffix = "";
        if (units.length() > 0) {
            unitsList.add(name + " : " + units);
            unitSuffix = " (" + units + ")";
        }
        name = name.replace(" ", "_");

        try {
            out = name + unitSuffix + " :";
            // Elements follow on the same line after an opening bracket, each followed by a space,
            // so the values 1 and 2 print as [ 1.0 2.0  ] with two spaces before the closing
            // bracket.
            file.writeBytes(out + spaces(out, dataColumn) + "[ ");
            if (format == null) {
                for (int i = 0; i < values.length; i++) {
                    file.writeBytes(Double.toString(values[i]) + " ");
                }
            } else {
                for (int i = 0; i < values.length; i++) {
                    file.writeBytes(format.format(values[i]) + " ");
                }
            }
            file.writeBytes(" ]\n");
        } catch (IOException e) {
        }
        if (comment.length() > 0) {
            commentsList.add(name + spaces(name, commentColumn) + comment);
        }
    }

    @Override
    public void write(double[][] rows, String name, String units, String comment) {
        String out;
        String unitSuffix = "";
        if (units.length() > 0) {
            unitsList.add(name + " : " + units);
            unitSuffix = " (" + units + ")";
        }
        name = name.replace(" ", "_");

        try {
            // A matrix gets an unpadded header line of its own, then one bracketed row per line,
            // then a blank line after the last row.
            out = name + unitSuffix + " :\n";
            file.writeBytes(out);
            for (int i = 0; i < rows.length; i++) {
                file.writeBytes("[");
                for (int j = 0; j < rows[i].length; j++) {
                    file.writeBytes(Double.toString(rows[i][j]) + " ");
                }
                file.writeBytes("]\n");
            }
            file.writeBytes("\n");
        } catch (IOException e) {
        }
        if (comment.length() > 0) {
            commentsList.add(name + spaces(name, commentColumn) + comment);
        }
    }

    @Override
    public void write(long value, String name, String units, String comment) {
        String out;
        String unitSuffix = "";
        if (units.length() > 0) {
            unitsList.add(name + " : " + units);
            unitSuffix = " (" + units + ")";
        }
        name = name.replace(" ", "_");

        try {
            out = name + unitSuffix + " :";
            // Long values always go through Long.toString; the pattern from setFormat does not
            // apply.
            file.writeBytes(out + spaces(out, dataColumn) + Long.toString(value) + "\n");
        } catch (IOException e) {
        }
        if (comment.length() > 0) {
            commentsList.add(name + spaces(name, commentColumn) + comment);
        }
    }

    @Override
    public void write(long[] values, String name, String units, String comment) {
        String out;
        String unitSuffix = "";
        if (units.length() > 0) {
            unitsList.add(name + " : " + units);
            unitSuffix = " (" + units + ")";
        }
        name = name.replace(" ", "_");

        try {
            out = name + unitSuffix + " :";
            file.writeBytes(out + spaces(out, dataColumn) + "[ ");
            for (int i = 0; i < values.length; i++) {
                file.writeBytes(Long.toString(values[i]) + " ");
            }
            file.writeBytes(" ]\n");
        } catch (IOException e) {
        }
        if (comment.length() > 0) {
            commentsList.add(name + spaces(name, commentColumn) + comment);
        }
    }

    @Override
    public void write(byte value, String name, String units, String comment) {
        write((long) value, name, units, comment);
    }

    @Override
    public void write(byte values[], String name, String units, String comment) {
        // Each byte is copied into a long array so the long array writer produces the line; signed
        // values carry over, so -1 stays -1.
        long[] longs = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            longs[i] = values[i];
        }
        write(longs, name, units, comment);
    }

    @Override
    public void write(short value, String name, String units, String comment) {
        write((long) value, name, units, comment);
    }

    @Override
    public void write(short values[], String name, String units, String comment) {
        long[] longs = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            longs[i] = values[i];
        }
        write(longs, name, units, comment);
    }

    @Override
    public void write(float value, String name, String units, String comment) {
        // Widening to double exposes the float's exact binary value, so 0.1f prints as
        // 0.10000000149011612 when no format is set.
        write((double) value, name, units, comment);
    }

    @Override
    public void write(float values[], String name, String units, String comment) {
        double[] doubles = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            doubles[i] = values[i];
        }
        write(doubles, name, units, comment);
    }

    @Override
    public void write(int value, String name, String units, String comment) {
        write((long) value, name, units, comment);
    }

    @Override
    public void write(int values[], String name, String units, String comment) {
        long[] longs = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            longs[i] = values[i];
        }
        write(longs, name, units, comment);
    }

    @Override
    public void write(String s, int nchars, String name, String units, String comment) {
        String out;
        // Nothing is written or queued when the name or the text is null or empty.
        if ((name == null) || (name.length() == 0)) {
            return;
        }
        if ((s == null) || (s.length() == 0)) {
            return;
        }
        try {
            // Text lines carry no units suffix, and the units entry uses the underscored name
            // because the replacement comes first.
            name = name.replace(" ", "_");
            out = name + " :";
            file.writeBytes(out + spaces(out, dataColumn) + s + "\n");
        } catch (IOException e) {
        }
        if (units.length() > 0) {
            unitsList.add(name + " : " + units);
        }
        if (comment.length() > 0) {
            commentsList.add(name + spaces(name, commentColumn) + comment);
        }
    }

    @Override
    public void write(String s, String name, String units, String comment) {
        String out;
        try {
            // Uses the same layout as the overload above but has no null or empty checks on the
            // name or the text.
            name = name.replace(" ", "_");
            out = name + " :";
            file.writeBytes(out + spaces(out, dataColumn) + s + "\n");
        } catch (IOException e) {
        }
        if (units.length() > 0) {
            unitsList.add(name + " : " + units);
        }
        if (comment.length() > 0) {
            commentsList.add(name + spaces(name, commentColumn) + comment);
        }
    }
}
