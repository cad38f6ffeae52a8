/*
 * Runs the interactive terminal: main bootstraps the environment, starts the database service and
 * then the data repository service, and loops over login and command sessions until exit or end of
 * input. Static fields hold the I/O handler, prompt and current role, which command objects read
 * through ioHandler and currentUserRole. A login swaps in the user's role and rebuilds tab
 * completion from the commands that role may see. A logout resets the role to operator and returns
 * to the login banner.
 */
package com.calvodex.dataengine.xnode.terminal;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.xnode.bootstrap.DataEngineXNode;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.database.DBService;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryService;

import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Objects;

import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.Completer;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class XNodeTerminal {

    private static String shellPrompt;

    private static String loginName = null;
    /**
     * Kept after authenticate returns so doStart can tell a null read, meaning the input ended,
     * from a wrong password.
     */
    private static String password = null;

    /**
     * Role read by every access check: operator outside a session, and the logged-in user's
     * equivalent role inside one.
     */
    private static TerminalRole userRole;

    private static IOHandler ioHandle;

    private static DEService dataRepositoryService = null;
    private static DEService databaseService = null;

    /**
     * Built during class initialization, before main runs; TerminalRoleManager's static block
     * walks this tree to build its role tables.
     */
    public static final RootCmd ROOT = new RootCmd();

    /**
     * Length of the last progress line printed, used to back up over it and to pad the next one.
     */
    protected static int maxStringSizePrinted = 0;
    /**
     * Backspaces, a 50-wide bar, a 3-digit percent, the message and processed/total; the trailing
     * carriage return keeps the cursor on the same line.
     */
    private static final String FORMAT = "%s[%-50s] %3d%% %s %5d/%-5d\r";

    private static final Logger LOGGER = LogManager.getLogger("Terminal");

    public static void main(String[] args) {
        doStart();
    }

    private static void doStart(){
        boolean status = false;
        boolean run = true;
        try{
            LOGGER.info("------------------------------------------------------------------------------------");
            LOGGER.info("#########################        DataEngine Terminal       #########################");
            LOGGER.info("------------------------------------------------------------------------------------");
            LOGGER.info("BOOTSTRAPING XNode Terminal...");
            //select bootstrap type as CLI
            Environment.XNODE_START_TYPE.set(DataEngineXNode.StartType.CMD.ordinal());
            Environment.initialize();

            ioHandle = new JLineIOHandler();

            shellPrompt = "xnode # ";

            userRole = TerminalRoleManager.getRole("operator");

            initBootstrapServices();

            status = startBootstrapServices();
            if(status) {
                // listenConsole returns true after a logout, which brings back the banner and
                // login prompt, and false after exit, which ends this loop.
                while (run) {
                    printBanner();
                    while (!authenticate()) {
                        if (password == null) {
                            // the input ended, so the terminal exits
                            doStop();
                            return;
                        }
                        ioHandle.print("\nAuthentication failed! Retry\n\n\n");
                    }
                    run = listenConsole();
                }
            }else{
                ioHandle.print("\nEXCEPTION while bootstraping DataEngine Terminal!\n\n");
                ioHandle.flush();
                LOGGER.error("EXCEPTION while bootstraping DataEngine Terminal!");
            }
        }catch (Throwable e) {
            LOGGER.info("EXCEPTION while bootstraping DataEngine Terminal! Error : " + e);
            e.printStackTrace();
            // The print has its own try because the failure may have come before ioHandle was
            // assigned.
            try {
                ioHandle.print("\n# ERROR \n\n"+e.getMessage()+"\n\nExiting!!\n\n");
            }catch (Exception ie){
                ie.printStackTrace();
            }
        }
    }

    /**
     * Stops the repository and then the database, the reverse of start order, then polls close
     * every 300 ms until both services report closed; failures go to the log through a log4j
     * stream.
     */
    private static void doStop(){
        ioHandle.print("\n\n Bye!\n\n");
        ioHandle.flush();
        LOGGER.info("User '"+loginName+"' EXITED the terminal!");

        LOGGER.info("Going to SHUTDOWN XNode Terminal...");
        try {
            stopBootstrapServices();
            boolean isClosed = closeBootstrapServices();
            while (!isClosed){
                LOGGER.info("XNode NOT SHUTDOWN, waiting for 300ms");
                ioHandle.print("\n XNode NOT SHUTDOWN, waiting for 300ms!\n");
                Thread.sleep(300);
                isClosed = closeBootstrapServices();
            }
        } catch (Throwable e) {
            e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER)
                    .buildOutputStream(), true));
        }
        LOGGER.info("XNode SHUTDOWN!!");
    }

    private static void initBootstrapServices(){
        databaseService = new DBService();
        dataRepositoryService = new DataRepositoryService();
    }

    /**
     * The repository starts only if the database started; any throwable from either is reported as
     * an XNode already running and yields false.
     */
    private static boolean startBootstrapServices() throws Exception {
        boolean status = false;
        try {
            status = databaseService.start();
            if (status) {
                status = dataRepositoryService.start();
            }
        } catch (Throwable e) {
            status = false;
            ioHandle.print("\nDataEngine-XNode is running! Please shutdown it and connect again.\n\n");
            LOGGER.error("DataEngine-XNode is running! Please shutdown it and connect again." + e.getMessage());
        }
        return status;
    }

    /**
     * Each non-null service is called; &= makes the result true only when all of them returned
     * true, and services not yet created are skipped.
     */
    private static boolean stopBootstrapServices() throws Exception {
        boolean status = true;
        if (dataRepositoryService != null)
            status &= dataRepositoryService.stop();

        if (databaseService != null)
            status &= databaseService.stop();
        return status;
    }

    private static boolean closeBootstrapServices() throws Exception {
        boolean status = true;
        if (dataRepositoryService != null)
            status &= dataRepositoryService.close();

        if (databaseService != null)
            status &= databaseService.close();
        return status;
    }

    private static void printBanner() throws IOException {
        ioHandle.print("****************************************************************************************\n");
        ioHandle.print("*                                                                                      *\n");
        ioHandle.print("*                                    XNode Terminal                                    *\n");
        ioHandle.print("*                                                                                      *\n");
        ioHandle.print("****************************************************************************************\n\n");
    }

    /**
     * Usernames are lowercased, so "Alpha" matches, but passwords are compared exactly with the
     * configured Environment values; a read failure is printed and counts as a failed login.
     */
    private static boolean authenticate(){
        boolean result = false;
        try {
            loginName = ioHandle.readLine("Username : ");
            password = ioHandle.readLine("Password : ", '*');
            if(password == null)
                return result;
            loginName = loginName.toLowerCase();
            if(loginName.equals("alpha") && password.equals(Environment.XNODE_TERMINAL_ALPHA_PASSWORD.value())){
                handleSuccessfullLogin();
                return true;
            }else if (loginName.equals("operator") && password.equals(Environment.XNODE_TERMINAL_OPERATOR_PASSWORD.value())){
                handleSuccessfullLogin();
                return true;
            }
            LOGGER.info("User '"+loginName+"' - log-in attempt FAILED!");
        } catch (Exception loginException){
            loginException.printStackTrace();
        }
        return result;
    }

    private static void handleSuccessfullLogin() throws Exception {
        LOGGER.info("User '"+loginName+"' LOGGED-IN successfully!");
        ioHandle.print("\n\nWelcome "+loginName+"!\n\n\n");
        shellPrompt = loginName+"@xnode # ";
        ioHandle.setPrompt(shellPrompt);

        //update the user role
        userRole = TerminalRoleManager.getEquivalentRole(loginName);

        //setup the completer
        JSONArray jCmdList = ROOT.getCommandTree();
        LinkedList<Completer> argumentCompleterList = new LinkedList<Completer>();
        buildCommandSuggestionTree(jCmdList,new LinkedList<String>(),argumentCompleterList);
        ioHandle.addCompleter(new AggregateCompleter(argumentCompleterList));
    }

    /**
     * Returns to the operator role and clears the completers, so the next login's completer tree
     * does not add to this one.
     */
    private static void handleLogout(){
        ioHandle.print("\n\n Bye "+loginName+"!\n\n");
        ioHandle.flush();
        LOGGER.info("User '"+loginName+"' LOGGED-OUT!");
        userRole = TerminalRoleManager.getRole("operator");
        ioHandle.clearCompleters();
    }

    /**
     * Emits one ArgumentCompleter per stem level: one fixed completer per ancestor name, then the
     * names of this level's leaves, then a NullCompleter that stops completion after them.
     * Children are handled first, so deeper completers come before their parent's. For a role that
     * sees help, dr with show, and exit, this yields [dr, {show}] and [{help, exit}]; a stem with
     * children is offered only as the fixed first word of its own completer.
     */
    private static void buildCommandSuggestionTree(JSONArray jCmdList,
                                                   LinkedList<String> parentCmdList,
                                                   LinkedList<Completer> argumentCompleterList) throws Exception {
        LinkedList<Completer> currentCompleterList = new LinkedList<Completer>();
        for (String parentCmd : parentCmdList) {
            currentCompleterList.add(new StringsCompleter(parentCmd));
        }
        LinkedList<String> currentLeafNodeList = new LinkedList<>();
        for (int index = 0; index < jCmdList.length(); index++) {
            JSONObject node = jCmdList.getJSONObject(index);
            String cmdName = node.getString("nodeName");
            JSONArray childCmdList = node.optJSONArray("nodeChildList");
            if (childCmdList == null || childCmdList.length()==0) {
                //leaf node
                currentLeafNodeList.add(cmdName);
            } else {
                // parentCmdList works as a stack: the name is pushed for the recursive call and
                // popped after it, so sibling nodes see the same prefix.
                parentCmdList.add(cmdName);
                buildCommandSuggestionTree(childCmdList, parentCmdList, argumentCompleterList);
                parentCmdList.pollLast();
            }
        }
        StringsCompleter currentLeafNodeCompleter = new StringsCompleter(currentLeafNodeList);
        currentCompleterList.add(currentLeafNodeCompleter);
        currentCompleterList.add(new NullCompleter());
        argumentCompleterList.add(new ArgumentCompleter(currentCompleterList));
    }


    /**
     * Reads lines until exit or logout, and end of input counts as "exit". Exit stops the services
     * and returns false. "account logout" is handled here rather than by the command tree and
     * returns true. A trailing "?" asks for suggestions, "cls" clears the screen, and any other
     * non-empty line goes to ROOT.process. Exceptions from a command are printed and the loop
     * keeps reading.
     */
    private static boolean listenConsole(){
        boolean run = true;
        String inputCmd = "";
        boolean listen = true;
        while(listen){
            try{
                // at the end of input the terminal exits as on "exit"
                inputCmd = Objects.toString(ioHandle.readLine(), "exit").trim();
                if(inputCmd.equalsIgnoreCase("exit")){
                    doStop();
                    listen = false;
                    run = false;
                }else if(inputCmd.equalsIgnoreCase("account logout")){
                    handleLogout();
                    listen = false;
                    run = true;
                }else if(inputCmd.endsWith("?")){
                    // Tokens are lowercased here because showSuggestions looks names up as typed,
                    // whereas process lowercases each lookup itself.
                    ROOT.showSuggestions(inputCmd.trim().toLowerCase().split("\\s+"),0);
                }else if(inputCmd.equalsIgnoreCase("cls")){
                    ioHandle.clearScreen();
                }else if (!inputCmd.isEmpty()){
                    LOGGER.info("PROCESSING command '"+inputCmd+"'");
                    ROOT.process(inputCmd.trim().split("\\s+"),0);
                }
            }catch (Exception e){
                e.printStackTrace();
                LOGGER.error("\n# ERROR \n\n"+e.getMessage()+"\n");
                try {
                    ioHandle.print("\n# ERROR \n\n"+e.getMessage()+"\n");
                }catch (Exception ie){
                    ie.printStackTrace();
                }
            }
        }
        return run;
    }

    /**
     * Redraws a single progress line in place, and total must be non-zero since percent divides by
     * it. For 50 of 200, percent is 25 and the bar holds 12 "=" signs, one per two percent.
     */
    protected static void printProgressInConsole(String message, int total, int processed) {
        // One backspace per character of the previous line moves the cursor back over it.
        String position = new String(new char[maxStringSizePrinted]).replace("\0", "\b");

        int percent = processed * 100 / total;
        String completed = "";
        if (percent != 0)
            completed = new String(new char[percent / 2]).replace("\0", "=");

        String msgToBePrinted = String.format(FORMAT, position, completed, percent, message, processed, total);
        // Pads with spaces when the new line is shorter, so no tail of the previous line stays
        // visible.
        if (msgToBePrinted.length() < maxStringSizePrinted) {
            msgToBePrinted = msgToBePrinted + new String(new char[maxStringSizePrinted - msgToBePrinted.length()]).replace("\0", " ");
        }
        maxStringSizePrinted = msgToBePrinted.length();
        ioHandle.print(msgToBePrinted);
        // At 100 percent a newline ends the progress line, so later output starts below it.
        if (percent == 100) {
            ioHandle.println("");
        }
        ioHandle.flush();
    }

    public static TerminalRole currentUserRole(){
        return userRole;
    }

    public static IOHandler ioHandler(){
        return ioHandle;
    }
}
