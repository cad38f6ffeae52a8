/*
 * Terminal command group for account actions with three child commands: help, reset-password and
 * logout. Each child is an anonymous LeafTerminalCommand whose id is this group's id plus a digit
 * and whose process forwards to this object. The constructor registers them by name, in that
 * order, through setChildCmdList.
 */
package com.calvodex.dataengine.xnode.terminal;

import java.util.LinkedHashMap;

public class AccountCmd extends StemTerminalCommand {

    /**
     * Field initializers run after super(...) returns and before the constructor body, so
     * getCmdId() can be called here and the field is set before it is registered below; e.g. an id
     * of 3 gives 30.
     */
    public TerminalCommand help = new LeafTerminalCommand(getCmdId()+"0", "help", "Lists available commands") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            AccountCmd.this.processHelp();
        }
    };

    public TerminalCommand reset_password = new LeafTerminalCommand(getCmdId()+"1", "reset-password", "Resets user's password") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            resetPassword(cmdStr, processIndex);
        }
    };

    public TerminalCommand logout = new LeafTerminalCommand(getCmdId()+"2", "logout", "Logs out user's session") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
        }
    };

    public AccountCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);

        // LinkedHashMap keeps insertion order; keys are command names, so two children with the
        // same name would keep only the later one.
        final LinkedHashMap<String, TerminalCommand> childCmdList = new LinkedHashMap<>();

        childCmdList.put(help.getCmdName(), help);
        childCmdList.put(reset_password.getCmdName(), reset_password);
        childCmdList.put(logout.getCmdName(), logout);

        setChildCmdList(childCmdList);
    }

    private void resetPassword(String[] cmdStr, int processIndex) throws Exception {
        ioHandle().print(String.format("\n%s", " # TerminalCommand not implemented!\n\n"));
    }
}
