/*
 * Terminal command group for administering XNode, with help, port-show and port-change children.
 * port-show prints the connector port held by Environment; port-change accepts one numeric
 * argument, checks it lies in 1 to 65535 and stores it, and the confirmation says XNode listens on
 * it from its next start. Children are registered by name in insertion order.
 */
package com.calvodex.dataengine.xnode.terminal;

import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.util.LinkedHashMap;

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

    private void showPort(String[] cmdStr, int processIndex) throws Exception {
        ioHandle().print(String.format("\n TCP port of XNode : %s\n\n", Environment.XNODE_CONNECTOR_PORT.value()));
    }

    private void changePort(String[] cmdStr, int processIndex) throws Exception {
        // -1 stands for no usable argument and fails the range check below.
        int port = -1;
        ioHandle().print("\n");
        // Exactly one argument must follow this command: the new port, from 1 to 65535.
        if(processIndex+1 == cmdStr.length-1 && cmdStr[processIndex+1].matches("\\d{1,5}")) {
            // e.g. tokens admin, port-change, 8080 with processIndex 1 have length 3, so index 2
            // is the last and 8080 is parsed; the at-most-five-digit pattern keeps parseInt within
            // int range.
            port = Integer.parseInt(cmdStr[processIndex+1]);
        }
        // The digit pattern alone still lets through 0 and 65536 to 99999, which this check
        // rejects into the usage text.
        if(port >= 1 && port <= 65535) {
            // Only the stored setting changes here; nothing in this method rebinds a listener.
            Environment.XNODE_CONNECTOR_PORT.store(port);
            ioHandle().print("\n TCP port of XNode changed to "+port+", XNode listens on it from its next start!\n\n\n");
        }
        else {
            ioHandle().print("\n Wrong Usage!\n");
            ioHandle().print("\n Syntax:\n");
            ioHandle().print("\n     ADMIN PORT-CHANGE <PORT>\n\n\n");
        }
    }
}
