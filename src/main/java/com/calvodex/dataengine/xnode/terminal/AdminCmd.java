package com.calvodex.dataengine.xnode.terminal;

import java.util.LinkedHashMap;

/**
 * Admin commands for the XNode TCP port; the child ids are this command's id followed by 0, 1 and
 * 2.
 */
public class AdminCmd extends StemTerminalCommand {

    public TerminalCommand help = new LeafTerminalCommand(getCmdId()+"0", "help", "Lists available commands") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            AdminCmd.this.processHelp();
        }
    };

    public TerminalCommand port_show = new LeafTerminalCommand(getCmdId()+"1", "port-show", "Show the current TCP port of XNode") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            showPort(cmdStr, processIndex);
        }
    };

    public TerminalCommand port_change = new LeafTerminalCommand(getCmdId()+"2", "port-change", "Change the TCP port of XNode") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            changePort(cmdStr, processIndex);
        }
    };

    public AdminCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);

        final LinkedHashMap<String, TerminalCommand> childCmdList = new LinkedHashMap<>();

        childCmdList.put(help.getCmdName(), help);
        childCmdList.put(port_show.getCmdName(), port_show);
        childCmdList.put(port_change.getCmdName(), port_change);

        setChildCmdList(childCmdList);
    }

    /**
     * Only prints a not-implemented notice; the arguments are ignored.
     */
    private void showPort(String[] cmdStr, int processIndex) throws Exception {
        ioHandle().print(String.format("\n%s", " # TerminalCommand not implemented!\n\n"));
    }

    private void changePort(String[] cmdStr, int processIndex) throws Exception {
        ioHandle().print(String.format("\n%s", " # TerminalCommand not implemented!\n\n"));
    }
}
