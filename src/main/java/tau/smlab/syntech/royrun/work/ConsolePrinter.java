/*
 * Collects printed text in memory rather than on a console: print and println go through one
 * PrintStream onto a byte buffer, and getOutputAsString returns everything written so far.
 */
package tau.smlab.syntech.royrun.work;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class ConsolePrinter {
    private ByteArrayOutputStream baos;
    private PrintStream ps;

    public ConsolePrinter() {
        this.baos= new ByteArrayOutputStream();
        this.ps = new PrintStream(baos);
    }

    public void println( String msg) {
        ps.println(msg);
    }

    public void print(String msg) {
        ps.print(msg);
    }


    public PrintStream getPrintStream() {
        return this.ps;
    }

    public String getOutputAsString() {
        return this.baos.toString();
    }
}
