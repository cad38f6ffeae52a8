/*
 * Implements IOHandler on a JLine ConsoleReader, reading lines through the reader and writing
 * through a PrintWriter wrapped around the reader's output. Text written by print and println
 * stays buffered in that writer until flush is called, so callers must flush for it to appear.
 */
package com.calvodex.dataengine.xnode.terminal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jline.console.ConsoleReader;
import jline.console.completer.Completer;

public class JLineIOHandler extends IOHandler {

    private ConsoleReader reader;
    private PrintWriter writer;

    public JLineIOHandler() throws IOException {
        reader = new ConsoleReader();
        // Built without auto-flush, so even println leaves text in the buffer.
        writer = new PrintWriter(reader.getOutput());
    }

    @Override
    public String readLine() throws IOException {
        return reader.readLine();
    }

    @Override
    public String readLine(String prompt) throws IOException {
        return reader.readLine(prompt);
    }

    @Override
    public String readLine(String prompt, Character mask) throws IOException {
        // The mask character is echoed in place of each typed character.
        return reader.readLine(prompt, mask);
    }

    @Override
    public void print(CharSequence txt) {
        writer.print(txt);
    }

    @Override
    public void println(CharSequence txt) {
        writer.println(txt);
    }

    @Override
    public void println() {
        writer.println();
    }

    @Override
    public void flush() {
        writer.flush();
    }

    @Override
    public void setPrompt(String prompt) throws IOException {
        reader.setPrompt(prompt);
    }

    @Override
    public void clearScreen() throws IOException {
        reader.clearScreen();
    }

    @Override
    public void addCompleter(Object completer) {
        // Anything that is not a JLine Completer throws ClassCastException here.
        reader.addCompleter((Completer) completer);
    }

    @Override
    public void clearCompleters() {
        List<Completer> list = (List<Completer>) reader.getCompleters();
        if(list != null) {
            // iterate over a copy, since the returned list is a view of the reader's completers
            for (Completer completer : new ArrayList<>(list)) {
                reader.removeCompleter(completer);
            }
        }
    }
}
