/*
 * Base for command-tree leaves; package-private constructor keeps subclasses in this package.
 */
package com.calvodex.dataengine.xnode.terminal;

abstract public class LeafTerminalCommand extends TerminalCommand {

    LeafTerminalCommand(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
    }
}
