/*
 * Sends print output to logging instead of a console: each print, println and write call turns its
 * argument into text, wraps it in a SystemOutRecord and passes it to a JeusLogger looked up by
 * name. setJeusStream installs one for System.out and one for System.err. flush is passed on to
 * the logger, and close does nothing.
 */
package jeus.util;

import java.io.PrintStream;

import jeus.util.logging.JeusLogger;
import jeus.util.logging.SystemOutRecord;

public class JeusPrintStream extends PrintStream {
    /**
     * Calling setJeusStream initializes this class first, so out holds the console stream from
     * before the swap.
     */
    public static PrintStream out = System.out;

    public static void setJeusStream() {
        // Each call wraps the current System.out and System.err, so calling it twice wraps one
        // JeusPrintStream inside another.
        System.setOut(new JeusPrintStream(System.out, "jeus.system.out"));
        System.setErr(new JeusPrintStream(System.err, "jeus.system.err"));
    }

    private JeusLogger logger;

    public JeusPrintStream(PrintStream ps, String loggerName){
        super(ps);
        // The cast requires the named logger to be a JeusLogger; any other type throws
        // ClassCastException.
        logger = (JeusLogger)JeusLogger.getLogger(loggerName);
    }
    public boolean checkError(){
        // This always throws, so callers that poll for errors get an unchecked exception.
        throw new RuntimeException("Not supported");
    }
    /**
     * Closing is ignored, so the stream stays usable as System.out even if code closes it.
     */
    public void close(){

    }
    public void flush(){
        logger.flush();
    }
    public void print(boolean x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x));
		logger.log(record);
    }
    public void print(char x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x));
		logger.log(record);
    }
    public void print(char[] x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x));
		logger.log(record);
    }
    public void print(double x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x));
		logger.log(record);
    }
    public void print(float x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x));
		logger.log(record);
    }
    public void print(int x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x));
		logger.log(record);
    }
    public void print(long x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x));
		logger.log(record);
    }
    public void print(Object x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x));
		logger.log(record);
    }
    public void print(String x){
		SystemOutRecord record = new SystemOutRecord(x);
		logger.log(record);
    }
    /**
     * Each println variant adds StringUtil.lineSeparator to the text print would produce, giving
     * one record per call.
     */
    public void println(){
		SystemOutRecord record = new SystemOutRecord(StringUtil.lineSeparator);
		logger.log(record);
    }
    public void println(boolean x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x)+StringUtil.lineSeparator);
		logger.log(record);
    }
    public void println(char x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x)+StringUtil.lineSeparator);
		logger.log(record);
    }
    public void println(char[] x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x)+StringUtil.lineSeparator);
		logger.log(record);
    }
    public void println(double x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x)+StringUtil.lineSeparator);
		logger.log(record);
    }
    public void println(float x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x)+StringUtil.lineSeparator);
		logger.log(record);
    }
    public void println(int x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x)+StringUtil.lineSeparator);
		logger.log(record);
    }
    public void println(long x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x)+StringUtil.lineSeparator);
		logger.log(record);
    }
    public void println(Object x){
		SystemOutRecord record = new SystemOutRecord(String.valueOf(x)+StringUtil.lineSeparator);
		logger.log(record);
    }
    public void println(String x){
		SystemOutRecord record = new SystemOutRecord(x+StringUtil.lineSeparator);
		logger.log(record);
    }
    public void write(byte[] buf, int off, int len){
		// new String(buf, off, len) decodes the bytes with the platform default charset.
		SystemOutRecord record = new SystemOutRecord(new String(buf, off, len));
		logger.log(record);
    }
    public void write(int x){
		// The byte is decoded like write(byte[], int, int): write(65) records "A".
		SystemOutRecord record = new SystemOutRecord(new String(new byte[] {(byte) x}));
		logger.log(record);
    }
}
