/*
 * Dispatches a split command line down a tree of named commands, where each node either runs as a
 * leaf or hands the remaining tokens on to its children. Dispatch, help, the JSON tree and
 * suggestions all filter children through the current role's hasAccess, keyed by command id, so
 * they show only what that role grants. getAllCommandTreeList ignores access and lists every node,
 * which the role tables use to seed their entries.
 */
package com.calvodex.dataengine.xnode.terminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StemTerminalCommand extends TerminalCommand{
    /**
     * Keyed by command name in insertion order; process lowercases the typed token before lookup,
     * so only lower-case names can match there.
     */
    private LinkedHashMap<String, TerminalCommand> childCmdList = new LinkedHashMap<>();

    public StemTerminalCommand(String cmdId,String cmdName, String cmdDesc) {
        super(cmdId,cmdName, cmdDesc);
    }

    public LinkedHashMap<String, TerminalCommand> getChildCmdList() {
        return childCmdList;
    }

    public void setChildCmdList(LinkedHashMap<String, TerminalCommand> childCmdList) {
        this.childCmdList = childCmdList;
    }

    @Override
    public void process(String[] cmdStr, int processIndex) throws Exception {
        int cmdLen = cmdStr.length;
        LinkedHashMap<String, TerminalCommand> childCmdList = getChildCmdList();
        if(processIndex < cmdLen && childCmdList.containsKey(cmdStr[processIndex].toLowerCase()) ){
            TerminalCommand cmdHandler = childCmdList.get(cmdStr[processIndex].toLowerCase());
            if(userRole().hasAccess(cmdHandler.getCmdId())) {
                    if (cmdHandler instanceof LeafTerminalCommand) {
                        cmdHandler.process(cmdStr, processIndex);
                    } else {
                        processIndex++;
                        cmdHandler.process(cmdStr, processIndex);
                    }
                }else{
                    ioHandle().print("\n# Access Denied!\n\n");
                }
        }else{
            ioHandle().print("\n# Wrong command! Enter \"help\" to view list of available commands\n\n");
        }
    }

    public void processHelp() throws IOException {
        LinkedHashMap<String,TerminalCommand> childCmdList = getChildCmdList();
        for (TerminalCommand cmdHandler : childCmdList.values()) {
            if(userRole().hasAccess(cmdHandler.getCmdId())) {
                ioHandle().print(String.format("\n%-15s%-50s", " " + cmdHandler.getCmdName().toUpperCase(), cmdHandler.getCmdDesc()));
            }
        }
        ioHandle().print("\n\n");
    }

    /**
     * Adds this node before its children, depth first, so the root comes first; each child that is
     * not a leaf is cast to StemTerminalCommand and recursed into.
     */
    public void getAllCommandTreeList(ArrayList<TerminalCommand> cmdList){
        cmdList.add(this);
        LinkedHashMap<String, TerminalCommand> childCmdList = getChildCmdList();
        for(TerminalCommand cmdHandler : childCmdList.values()){
            if(cmdHandler instanceof LeafTerminalCommand){
                cmdList.add(cmdHandler);
            }else{
                ((StemTerminalCommand)cmdHandler).getAllCommandTreeList(cmdList);
            }
        }
    }

    /**
     * A stem always gets a nodeChildList, which is empty when the role may see none of its
     * children; the completer builder then treats it as a leaf.
     */
    public JSONArray getCommandTree() throws Exception {
        JSONArray jCmdList = new JSONArray();
        LinkedHashMap<String, TerminalCommand> childCmdList = getChildCmdList();
        for(TerminalCommand cmdHandler : childCmdList.values()){
            if(userRole().hasAccess(cmdHandler.getCmdId())) {
                JSONObject nodeObj = new JSONObject();
                nodeObj.put("nodeName",cmdHandler.getCmdName());
                if (!(cmdHandler instanceof LeafTerminalCommand)) {
                    nodeObj.put("nodeChildList", ((StemTerminalCommand) cmdHandler).getCommandTree());
                }
                jCmdList.put(nodeObj);
            }
        }
        return jCmdList;
    }

    /**
     * Walks down by exact token until the last one, strips every "?" from that token and lists
     * accessible children whose names start with the rest. For "dr sh?" the root descends into
     * "dr" and lists names beginning "sh"; a lone "?" leaves an empty prefix and lists all of
     * them. A leaf in a middle position prints nothing.
     */
    public void showSuggestions(String[] cmdStr, int processIndex) throws IOException {
        int cmdLen = cmdStr.length;
        boolean isLastCmd = processIndex==cmdLen-1;
        LinkedHashMap<String, TerminalCommand> childCmdList = getChildCmdList();
        if(isLastCmd){
            ArrayList<String> sugList = new ArrayList<>();
            String cmd = cmdStr[processIndex];
            cmd = cmd.replace("?", "");
            for(TerminalCommand cmdHandler : childCmdList.values()){
                if(cmdHandler.getCmdName().startsWith(cmd) && userRole().hasAccess(cmdHandler.getCmdId())){
                    sugList.add(cmdHandler.getCmdName());
                }
            }
            ioHandle().print("\n");
            for (String key : sugList) {
                ioHandle().print(String.format("  %-20s", key));
            }
            ioHandle().print("\n\n");
        }else{
            TerminalCommand cmdHandler = childCmdList.get(cmdStr[processIndex]) ;
            if (cmdHandler instanceof StemTerminalCommand) {
                ((StemTerminalCommand)cmdHandler).showSuggestions(cmdStr,++processIndex);
            }else if (cmdHandler == null) {
                ioHandle().print("\n# Wrong command! Enter \"help\" to view list of available commands\n\n");
            }
        }
    }
}
