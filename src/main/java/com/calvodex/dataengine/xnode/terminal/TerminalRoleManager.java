/*
 * Builds the two fixed roles once, in a static initializer, and hands them out by name. "alpha"
 * gets every command in the tree, while "operator" starts fully denied and is granted an explicit
 * list of ids.
 */
package com.calvodex.dataengine.xnode.terminal;

import java.util.HashMap;

public class TerminalRoleManager {
    private static HashMap<String,TerminalRole> roleMap = new HashMap<>();
    static {
        TerminalRole alphaRole = new TerminalRole("alpha");
        alphaRole.enableFullAccess();
        TerminalRole operatorRole = new TerminalRole("operator");
        // Access is checked on each child before descending into it, so a subcommand is reachable
        // only when its parent stem is granted as well; the indentation below mirrors the tree.
        operatorRole.setAccess(XNodeTerminal.ROOT.getCmdId(),true);
        operatorRole.setAccess(XNodeTerminal.ROOT.help.getCmdId(),true);
        operatorRole.setAccess(XNodeTerminal.ROOT.dr.getCmdId(),true);
            operatorRole.setAccess(XNodeTerminal.ROOT.dr.help.getCmdId(),true);
            operatorRole.setAccess(XNodeTerminal.ROOT.dr.show.getCmdId(),true);
            operatorRole.setAccess(XNodeTerminal.ROOT.dr.show_detail.getCmdId(),true);
            operatorRole.setAccess(XNodeTerminal.ROOT.dr.reindex_block.getCmdId(),true);
        operatorRole.setAccess(XNodeTerminal.ROOT.admin.getCmdId(),true);
            operatorRole.setAccess(XNodeTerminal.ROOT.admin.help.getCmdId(),true);
            operatorRole.setAccess(XNodeTerminal.ROOT.admin.port_show.getCmdId(),true);
        operatorRole.setAccess(XNodeTerminal.ROOT.account.getCmdId(),true);
            operatorRole.setAccess(XNodeTerminal.ROOT.account.help.getCmdId(),true);
            operatorRole.setAccess(XNodeTerminal.ROOT.account.logout.getCmdId(),true);
        operatorRole.setAccess(XNodeTerminal.ROOT.exit.getCmdId(),true);
        roleMap.put("alpha",alphaRole);
        roleMap.put("operator",operatorRole);
    }

    /**
     * Returns null for any name other than the two registered ones.
     */
    public static TerminalRole getRole(String roleName){
        return roleMap.get(roleName);
    }

    /**
     * Matches case-insensitively and falls back to operator for every other name, so "Alpha" maps
     * to alpha and "guest" maps to operator.
     */
    public static TerminalRole getEquivalentRole(String roleName){
        String eqRoleName = "";
        if(roleName.toLowerCase().equals("alpha")){
            eqRoleName = "alpha";
        }else if(roleName.toLowerCase().equals("operator")){
            eqRoleName = "operator";
        }else {
            eqRoleName = "operator";
        }
        return roleMap.get(eqRoleName);
    }
}
