/*
 * Base of every terminal command: holds the id used for access checks, the name used for lookup
 * and the help description, and reaches the I/O handler and the current role through
 * XNodeTerminal's static state, so a command sees whatever role is current when it runs.
 */
package com.calvodex.dataengine.xnode.terminal;

public abstract class TerminalCommand {

    private String cmdName;
    private String cmdId;
    private String cmdDesc;

    public TerminalCommand(String cmdId, String cmdName, String cmdDesc) {
        this.cmdName = cmdName;
        this.cmdDesc = cmdDesc;
        this.cmdId = cmdId;
    }

    public String getCmdId() {
        return cmdId;
    }

    public String getCmdName() {
        return cmdName;
    }

    public String getCmdDesc() {
        return cmdDesc;
    }

    public IOHandler ioHandle(){
        return XNodeTerminal.ioHandler();
    }

    public TerminalRole userRole(){
        return XNodeTerminal.currentUserRole();
    }

    public abstract void process(String[] cmdStr, int processIndex) throws Exception;
}
