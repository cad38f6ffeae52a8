/*
 * Records, per command id, whether a named role may use that command; every hasAccess call in the
 * command tree reads this map.
 */
package com.calvodex.dataengine.xnode.terminal;

import java.util.ArrayList;
import java.util.HashMap;

public class TerminalRole{
    private String roleName;
    private HashMap<String,Boolean> roleAccessMap;

    /**
     * Starts with every node under XNodeTerminal.ROOT denied, so each id in the tree has an entry
     * before any grants are applied.
     */
    public TerminalRole(String roleName) {
        this.roleName = roleName;
        denyAllAccess();
    }

    /**
     * Replaces the map rather than editing it, so any earlier setAccess grants are discarded.
     */
    public void enableFullAccess()
    {
        roleAccessMap = new HashMap<>();
        ArrayList<TerminalCommand> cmdList = new ArrayList<>();
        XNodeTerminal.ROOT.getAllCommandTreeList(cmdList);
        for(TerminalCommand cmdHandler : cmdList){
            roleAccessMap.put(cmdHandler.getCmdId(),true);
        }
    }

    public void denyAllAccess()
    {
        roleAccessMap = new HashMap<>();
        ArrayList<TerminalCommand> cmdList = new ArrayList<>();
        XNodeTerminal.ROOT.getAllCommandTreeList(cmdList);
        for(TerminalCommand cmdHandler : cmdList){
            roleAccessMap.put(cmdHandler.getCmdId(),false);
        }
    }

    public void setAccess(String cmdId,Boolean access){
        roleAccessMap.put(cmdId,access);
    }

    public boolean hasAccess(String cmdId){
        return roleAccessMap.get(cmdId);
    }

}
