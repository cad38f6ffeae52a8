/*
 * Abstract terminal I/O for commands: line input with optional prompt and mask, text output with
 * explicit flush, and prompt, screen and completion settings.
 */
package com.calvodex.dataengine.xnode.terminal;

import java.io.IOException;

abstract public class IOHandler {

    // Input Operation
    abstract public String readLine() throws IOException;
    abstract public String readLine(String prompt) throws IOException;
    abstract public String readLine(String prompt, Character mask) throws IOException;

    // Output Operation
    abstract public void print(CharSequence txt);
    abstract public void println(CharSequence txt);
    abstract public void println();
    abstract public void flush();

    // Set Options
    abstract public void setPrompt(String prompt) throws IOException;
    abstract public void clearScreen() throws IOException;
    /**
     * Takes Object so this type names no console library; implementations cast it.
     */
    abstract public void addCompleter(Object completer);
    abstract public void clearCompleters();

}
