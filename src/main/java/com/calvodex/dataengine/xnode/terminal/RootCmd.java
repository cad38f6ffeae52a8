/*
 * Builds the top level of the terminal command tree: five children (help, dr, admin, account,
 * exit) are registered in a LinkedHashMap keyed by name, so dispatch and the help listing follow
 * this insertion order.
 */
package com.calvodex.dataengine.xnode.terminal;

import java.util.LinkedHashMap;

public class RootCmd extends StemTerminalCommand{
    /**
     * Field initializers run after the super constructor, so getCmdId() already returns "0" here
     * and the child ids come out as "00" to "04"; the role tables key on these ids.
     */
    public final TerminalCommand help = new LeafTerminalCommand(getCmdId()+"0","help","Lists available commands") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processHelp();
        }
    };
    public final DRCmd dr = new DRCmd(getCmdId()+"1","dr","DataRepository settings");
    public final AdminCmd admin = new AdminCmd(getCmdId()+"2","admin","Admin settings");
    public final AccountCmd account = new AccountCmd(getCmdId()+"3","account","User session settings");
    public final TerminalCommand exit = new LeafTerminalCommand(getCmdId()+"4","exit","Exit the CLI session") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processHelp();
        }
    };

    public RootCmd() {
        super("0","root","Root TerminalCommand");
        LinkedHashMap<String,TerminalCommand> childCmdList = new LinkedHashMap<>();
        childCmdList.put(help.getCmdName(),help);
        childCmdList.put(dr.getCmdName(),dr);
        childCmdList.put(admin.getCmdName(),admin);
        childCmdList.put(account.getCmdName(),account);
        childCmdList.put(exit.getCmdName(),exit);

        setChildCmdList(childCmdList);
    }
}
