/*
 * Wraps the com.mks.api command runner in one lazily created instance: getApi or getClientApi
 * builds it, setConfiguration supplies host, port and credentials, and serverConnect or
 * clientConnect opens a session and a shared CmdRunner that later commands go through. For the
 * "im" app a connect also fills static caches: field definitions by name, and for each type its
 * sorted states, visible fields, type class and test-session role. The field-name lookups, the
 * create, edit and import builders and the cache accessors read those caches. Item, document,
 * query, relationship, parameter and admin operations each build a Command from options and
 * selections, execute it, and turn the Response into strings, maps or IntegrityItem objects,
 * wrapping APIException in the project's own exception types. shutdown releases the session and
 * the integration point at the end.
 */
package com.lorlevik.integrity.api;

import com.mks.api.CmdRunner;
import com.mks.api.Command;
import com.mks.api.IntegrationPoint;
import com.mks.api.IntegrationPointFactory;
import com.mks.api.MultiValue;
import com.mks.api.Option;
import com.mks.api.OptionList;
import com.mks.api.Session;
import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.mks.api.util.ResponseUtil;
import com.lorlevik.integrity.utils.Constants;
import com.lorlevik.integrity.utils.Logger;
import com.lorlevik.integrity.utils.OptionUtils;
import com.lorlevik.integrity.utils.StringUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Most state here is static, so the caches, the configuration and the command runner are shared by
 * every instance. Callers get the instance from getApi or getClientApi, set a configuration,
 * connect, and then issue commands.
 */
public class IntegrityAPI {

    /**
     * Set only by getApi or getClientApi, and only while it is still null, so whichever of the two
     * runs first decides the connection mode for the whole program.
     */
    private static IntegrityAPI instance = null;

    /**
     * Static, so a configuration set through any instance is the one all instances read. The
     * connect methods write host, port and user back into it once they know where they connected.
     */
    private static IntegrityConfiguration config = null;
    
    // API objects

    private IntegrationPoint integrationPoint = null;

    private IntegrationPointFactory ipf = null;

    /**
     * The shared runner behind almost every command here. Its default hostname, port, user and
     * password let commands leave those options out. serverConnect and clientConnect replace it,
     * and disconnect() releases it.
     */
    private static CmdRunner cmdRunner = null;
    
    /**
     * Field definitions keyed by field name, filled by cacheFields. The system-field name lookups
     * and the attachment, rich-content, pick, relationship and parameter filters all read it, so
     * they return null or empty results until an "im" connect has filled it.
     */
    private static HashMap<String, IntegrityField> fields = new HashMap<String, IntegrityField>();

    /**
     * Type ID to that type's sorted state names, filled only when getAdminObjectList runs with
     * "types".
     */
    private static HashMap<String, List<String>> statesMap = new HashMap<String, List<String>>();
    
    /**
     * Type ID to the sorted fields visible for that type, looked up through the fields cache when
     * the "types" listing runs.
     */
    private static HashMap<String, List<IntegrityField>> visibleFieldsMap = new HashMap<String, List<IntegrityField>>();
    
    /**
     * External-ID value to item ID, replaced with a new map at the start of each walkRelationship
     * and filled by walkNextLevel.
     */
    private static HashMap<String, String> relationshipHash = new HashMap<String, String>();
    
    /**
     * Type name to its type class, filled by the "types" listing; read through getTypeClass.
     */
    private static HashMap<String, String> typeClass = new HashMap<String, String>();
    
    /**
     * Names of types whose test role is testSession, appended to by each "types" listing.
     */
    private static List<String> testSessionTypes = new ArrayList<String>();
    
    /**
     * Keeps this initial string until a "types" listing finds a type with the MKS.isRQ property,
     * then holds that type's ID.
     */
    private static String solutionType = "MKS Solution";
    
    /**
     * A public list filled once by the static block below, when the class loads.
     */
    public static final List<String> INTEGRITY_APPS = new ArrayList<String>();
    
    static {
        INTEGRITY_APPS.add("aa");
        INTEGRITY_APPS.add("im");
        INTEGRITY_APPS.add("integrity");
        INTEGRITY_APPS.add("rq");
        INTEGRITY_APPS.add("sd");
        INTEGRITY_APPS.add("si");
        INTEGRITY_APPS.add("tm");
        INTEGRITY_APPS.add("wf");
    }
        
    /**
     * Finds each double-quoted run holding at least one non-quote character; the match keeps both
     * quotes, which getOptionsListFromString strips off.
     */
    private static final Pattern OPTIONS_PATTERN = Pattern.compile("[\"]([^\"]+)[\"]");
    
    /**
     * Static and set in a static initializer, so static methods such as main and dumpResponse can
     * log before any instance exists.
     */
    private static Logger log;

    static {
        log = Logger.getInstance();
    }
    
    /**
     * Only returns the stored instance and never creates one, so it yields null until getApi or
     * getClientApi has run.
     */
    public static final IntegrityAPI getInstance() throws IntegrityConfigurationException{

        return instance;
    }
    
    /**
     * Resolves the image relative to this class's package. ImageIO.read throws
     * IllegalArgumentException when the resource is missing, since the stream is then null.
     */
    public static final BufferedImage getIntegrityIcon() throws IOException {
        return ImageIO.read(IntegrityAPI.class.getResourceAsStream("icon16x16_SI.gif"));
    }
    
    /**
     * Writes the static field, so the new configuration takes effect for every instance and for
     * the next connect call.
     */
    public synchronized void setConfiguration(IntegrityConfiguration config) throws IntegrityConfigurationException{
        IntegrityAPI.config = config;
    }
    
    private Session session=null;
    
    /**
     * @return the session
     */
    public Session getSession() {
        return session;
    }

    /**
     * Returns the shared configuration, which the connect methods may have updated with the host,
     * port and user actually used.
     */
    public IntegrityConfiguration getConfiguration(){
        return config;
    }

    /**
     * Builds an integration point, session and runner only for CLIENT; for any other value only
     * the factory is stored, and the rest stays null until serverConnect runs.
     */
    private IntegrityAPI(IntegrityConfiguration.ApiIntegrationPoint apiIP) throws APIException {
        
        ipf = IntegrationPointFactory.getInstance();

        if (apiIP == IntegrityConfiguration.ApiIntegrationPoint.CLIENT) {
            // create a local integration point
            integrationPoint = ipf.createLocalIntegrationPoint(Constants.API_MAJOR_VERSION, Constants.API_MINOR_VERSION);
            // Lets the API start the local client process when it is not already running, so
            // creating the session doesn't fail on that account.
            integrationPoint.setAutoStartIntegrityClient(true);
            log.debug("Created CLIENT integration point.");

            // connect
            session = integrationPoint.getCommonSession();
            // This is the runner that clientConnect later releases and replaces.
            cmdRunner = session.createCmdRunner();
        }
    }

    /**
     * Shows the login window and builds a new server integration point and session from what the
     * user entered, releasing the one that serverConnect made. A short-lived runner runs "connect"
     * with those credentials and is released straight away, also when it fails. The credentials
     * are then written into config, so serverConnect's shared runner and its own connect command
     * use them.
     */
    private void connectToSuccess(String app, IntegrityLoginGUI loginFrame) throws APIException {
        // The connection values are read right after showLoginWindow returns, so they are whatever
        // the window holds at that point.
        loginFrame.showLoginWindow();            

        String hostName = loginFrame.getHostName();
        int port = loginFrame.getPort();
        boolean isSecure = loginFrame.getSecureConnection();
        String userName = loginFrame.getUserName();
        String password = loginFrame.getPassword();
        
        log.debug("Creating server integration point...");
        // The old point is kept in a local so it can be released only after the new one has been
        // created from the entered host, port and secure flag.
        IntegrationPoint serverPoint = integrationPoint;
        integrationPoint = IntegrationPointFactory.getInstance().createIntegrationPoint(hostName, port, isSecure, Constants.API_MAJOR_VERSION, Constants.API_MINOR_VERSION);
        serverPoint.release();
        log.debug("Server integration point created!");
        log.debug("Creating api session...");
        // The session now belongs to the new point and carries the entered credentials;
        // serverConnect builds its shared runner from this session.
        session = integrationPoint.createSession(userName, password);
        log.debug("API Session created!");        
        log.debug("Connecting to Integrity Server...");
        Command imConnect = new Command(app, "connect");
        // A local runner that shadows the static field; it is used for this one connect and
        // released on both the success and the failure path.
        CmdRunner cmdRunner = session.createCmdRunner();
        cmdRunner.setDefaultHostname(hostName);
        cmdRunner.setDefaultPort(port);
        cmdRunner.setDefaultUsername(userName);
        cmdRunner.setDefaultPassword(password);
        Response res;
        try {
            // On failure the runner is released before the exception is rethrown, so
            // serverConnect's retry doesn't leave it open.
            res = cmdRunner.execute(imConnect);
        } catch (APIException aex) {
            cmdRunner.release();
            throw aex;
        }
        log.debug(res.getCommandString());
        log.debug(app + " connect exit code was " + res.getExitCode());
        log.debug("Releasing command runner...");
        cmdRunner.release();
        log.debug("Command runner released!");
        log.debug("Connection successfully established!");
        
        config.setHost(hostName);
        config.setPort(port);
        config.setUser(userName);
        config.setPassword(password);
    }
    
    public void serverConnect(String app, boolean gui) throws IntegrityConfigurationException, IntegrityConnectionException {
        
        // Entry point for server mode. The order is: release any earlier point, create a new one,
        // get a session (from the login window or from config), build the shared runner, run
        // connect, then fill the caches for "im".
        log.info("Connecting to server " + config.getHost() + ":" + config.getPort());

        try {
            ipf = IntegrationPointFactory.getInstance();
            // The integration point of an earlier attempt or connection is released first.
            if (integrationPoint != null) {
                integrationPoint.release();
            }
            // In GUI mode this point exists only until connectToSuccess replaces and releases it.
            integrationPoint = ipf.createIntegrationPoint(config.getHost(), config.getPort(), Constants.API_MAJOR_VERSION, Constants.API_MINOR_VERSION);
            log.info("Created SERVER integration point.");
            
            if (gui) {
                IntegrityLoginGUI loginFrame = new IntegrityLoginGUI();            
                try {
                    // On a failed login the error is shown and serverConnect starts over, which
                    // opens the window again. This repeats until a login succeeds or a different
                    // exception escapes; the retry makes the connection, so this call ends there.
                    connectToSuccess(app, loginFrame);
                } catch(APIException aex) {
                    // Turns the API error into a readable message for the dialog; the raw
                    // exception still goes to the log.
                    IntegrityAPIExceptionEx.InterpretedApiException iaex = IntegrityAPIExceptionEx.interpretApiException(aex);
                    JOptionPane.showMessageDialog(loginFrame, iaex.message,
                            "Integrity Login - Error", JOptionPane.ERROR_MESSAGE);
                    log.exception(aex);
                    //try again
                    serverConnect(app, gui);
                    return;
                }
            } else {
                // connect
                session = integrationPoint.createSession(config.getUser(), config.getPassword());
            }
            
            // Built from whichever session the branch above produced; in GUI mode config already
            // holds the login values, so the defaults below match them.
            cmdRunner = session.createCmdRunner();
            // add default host, port, user and password
            cmdRunner.setDefaultHostname(config.getHost());
            cmdRunner.setDefaultPort(config.getPort());
            cmdRunner.setDefaultUsername(config.getUser());
            cmdRunner.setDefaultPassword(config.getPassword());
            
            log.debug("Created API helper: " + config.getHost() + ":" + config.getPort());

            // The connect command also names host, port, user and password explicitly rather than
            // relying only on the runner's defaults.
            Command cmd = new Command(app, "connect");
            cmd.addOption(new Option("hostname", config.getHost()));
            cmd.addOption(new Option("port", config.getPort() + ""));
            cmd.addOption(new Option("user", config.getUser()));
            cmd.addOption(new Option("password", config.getPassword()));
            
            Response resp = cmdRunner.execute(cmd);
            
            // The exit code is only logged; a non-zero code is not treated as a failed connection
            // here.
            log.debug("Command " + app + " connect completed with exit code " + resp.getExitCode());
            
            if ("im".equals(app))
            {
                try {
                    fields = cacheFields();
                    getAdminObjectList("types");
                } catch (IntegrityAPIExceptionEx aex)
                {
                    log.exception(aex);
                }
            }            
            
        } catch (APIException apiEx) {
            // Only this session-authorization message gets a dialog; every APIException, this one
            // included, is rethrown below as IntegrityConnectionException carrying the message
            // text.
            if (apiEx.getMessage().contains("Failed to establish a session: Session not authenticated/authorized"))
            {
                log.exception(apiEx);
                JOptionPane.showMessageDialog(null, "Check that this client is authorized to connect to the Integrity Server using the API.");
            }
            throw new IntegrityConnectionException(apiEx.getMessage());
        }
        
        log.info("Connected to " + config.getHost() + ":" + config.getPort());
    }
    
    /**
     * Connects through the runner of the local client session made in client mode, and afterwards
     * asks the client which server connection is its default, to learn host, port and user.
     */
    public void clientConnect(String app, boolean gui) throws IntegrityConfigurationException, IntegrityConnectionException {
        
        log.info("Connecting via the client.");

        try {
            Command cmd = new Command(app, "connect");
            if (gui)  {
                // The gui option is added only when requested; host and user are added only when
                // config holds them.
                cmd.addOption(new Option("gui"));
            }
            
            if (config.getHost() != null) {
                cmd.addOption(new Option("hostname", config.getHost()));
            }
            
            // A port above zero is passed as is; zero or a negative value falls back to "7001".
            // For example, port 0 gives "7001" and 8080 gives "8080".
            cmd.addOption(new Option("port", config.getPort() > 0 ? config.getPort() + "" : "7001"));
            
            // No password option is added on this path; only the user name is passed.
            if (config.getUser() != null)
                cmd.addOption(new Option("user", config.getUser()));
            
            // The runner made with the client session is replaced, so it is released first.
            cmdRunner.release();
            // Requires the session made by the client-mode constructor; the new runner replaces
            // the released one in the static field.
            cmdRunner = session.createCmdRunner();

            Response resp = cmdRunner.execute(cmd);
            
            log.debug("Command " + app + " connect completed with exit code " + resp.getExitCode());
            
            // Reads the client's default server entry and copies it into the runner defaults, so
            // later commands go to that server.
            IntegrityConnection conn = getDefaultConnection();
            setRunnerDefaultFromConnection(conn);
            
            // Host, port and user are copied into config; the password in config is left as it
            // was.
            config.setHost(conn.getHost());
            config.setPort(conn.getPort());
            config.setUser(conn.getUser());
            
            if ("im".equals(app))
            {
                try {
                    fields = cacheFields();
                    getAdminObjectList("types");
                } catch (IntegrityAPIExceptionEx aex)
                {
                    log.exception(aex);
                }
            }            
            
        } catch (APIException apiEx) {
            log.exception(apiEx);
        }
        log.info("Connected to " + config.getHost() + ":" + config.getPort());

    }
    
    /**
     * Builds a multi-line text from the first work item of the about command. For example, version
     * "10", build "3" and patch-level "1" give the second piece "10.3-1" followed by a newline.
     */
    public String about(String app) throws IntegrityAPIExceptionEx
    {
        StringBuilder abtString = new StringBuilder();

        Command cmd = new Command(app, "about");
        // runCommand already wraps execution errors, so the catch below covers only reading the
        // fields.
        Response res = runCommand(cmd);

        try {
            WorkItem wi = res.getWorkItems().next();
            abtString.append(wi.getField("title").getValueAsString() + Constants.NL);
            abtString.append(wi.getField("version").getValueAsString());
            abtString.append("." + wi.getField("build").getValueAsString());
            abtString.append("-" + wi.getField("patch-level").getValueAsString() + Constants.NL);
            abtString.append("API Version: " + wi.getField("apiversion").getValueAsString() + Constants.NL);
            abtString.append("Hotfixes: " + wi.getField("hotfixes").getValueAsString() + Constants.NL);
        }
        catch (APIException aex) {
            throw IntegrityAPIExceptionEx.create("APIException", aex);
        }
        return abtString.toString();
    }
    
    /**
     * Copies all four connection values into the shared runner's defaults, so later commands need
     * no host, port, user or password options.
     */
    public void setRunnerDefaultFromConnection(IntegrityConnection conn) 
    {
        log.info("Setting command runner defaults " + conn.toString());
        cmdRunner.setDefaultHostname(conn.getHost());
        cmdRunner.setDefaultPort(conn.getPort());
        cmdRunner.setDefaultUsername(conn.getUser());
        cmdRunner.setDefaultPassword(conn.getPassword());        
    }

    /**
     * Returns the shared static runner, which serverConnect and clientConnect may later replace.
     */
    public CmdRunner getCommandRunner() {
        return cmdRunner;
    }
    
    /**
     * Disconnects from an explicitly named server; an APIException is only written to the error
     * log and is not passed on.
     */
    public void disconnect(String app, String hostname, int port) {

        log.info("Disconnecting from " + hostname + ":" + port);

        try {

            Command cmd = new Command(app, "disconnect");
            cmd.addOption(new Option("hostname", hostname));
            cmd.addOption(new Option("port", port + ""));
            cmd.addOption(new Option("noconfirm"));
            Response resp = cmdRunner.execute(cmd);
            log.debug("Command " + app + " disconnect completed with exit code " + resp.getExitCode());
            
        } catch (APIException apiEx) {
            log.error(apiEx.getMessage());
        }

        log.info("Successfully disconnected from " + hostname + ":" + port);
    }
    
    /**
     * Releases only the shared runner; the session and integration point stay open until shutdown.
     */
    public void disconnect() throws IntegrityConnectionException { 
        try {
            cmdRunner.release();
        } catch (Exception e) {
            throw new IntegrityConnectionException("Error disconnecting user " + config.getUser() + " from Integrity server", e);
        }
    }
    
    /**
     * Releases the session first and then the integration point, skipping either one that is null.
     */
    public void shutdown() throws IntegrityAPIExceptionEx
    {
        try {     
            
            if (session != null) {
                log.debug("Terminating API Session");
                session.release();
                log.debug("Session Successfully Released!");
            }

            if( integrationPoint != null ){
                integrationPoint.release();
            }           
        } catch(APIException aex) {            
        	// API failures are wrapped and thrown; an IOException from the releases is only logged
        	// and printed.
        	throw IntegrityAPIExceptionEx.create("Failed to shutdown Integrity API!" + Constants.NL, aex);
        } catch(IOException e){
            log.exception(e);
            e.printStackTrace();
        }     
    }
    
    /**
     * Synchronized on this instance, so calls through runCommand and runCommandInternal don't
     * overlap; the other methods here call cmdRunner.execute directly, without that lock.
     */
    public synchronized Response runCommand(Command cmd) throws IntegrityAPIExceptionEx {
    	try {
			log.debug("Running: " + getCommandString(cmd));
			Response resp = cmdRunner.execute(cmd);	
			log.debug("Command ran:" + resp.getCommandString());
			// Every response run through here is also written to the trace log.
			dumpResponse(resp);
			return resp;   
		} catch (APIException e) {
			throw IntegrityAPIExceptionEx.create("Could not execute command:" + cmd.getCommandName() + Constants.NL, e);
		}
    }

    /**
     * Same steps as runCommand, except that an APIException reaches the caller unwrapped.
     */
    public synchronized Response runCommandInternal(Command cmd) throws APIException {
			log.debug("Running: " + getCommandString(cmd));
			Response resp = cmdRunner.execute(cmd);	
			log.debug("Command ran:" + resp.getCommandString());
			dumpResponse(resp);
			return resp;   
    }

    /**
     * Joins the command's string array with a space after each part. For example, ["im",
     * "viewissue", "42"] gives "im viewissue 42 " with a trailing space.
     */
    protected String getCommandString(Command cmd){
    	String[] cmdarray = cmd.toStringArray();
    	StringBuffer buff = new StringBuffer();
    	for (int i=0; i<cmdarray.length; i++) {
    		buff.append(cmdarray[i] + " ");
    	}
    	return buff.toString();
    }
        
    /**
     * ResponseUtil.printResponse writes into an in-memory stream, and the collected text goes to
     * the trace log in one call.
     */
    public static void dumpResponse(Response resp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ResponseUtil.printResponse(resp, 4, ps);
        log.trace(baos.toString());
    }

    /**
     * Runs the app's gui command on the shared runner; the response is not read.
     */
    public void showGUI(String app) throws IntegrityAPIExceptionEx {      
        Command cmd = new Command(app, "gui");
        try{
            cmdRunner.execute(cmd);
        } catch(APIException e){
            throw IntegrityAPIExceptionEx.create("Failed to launch client!" + Constants.NL, e);
        }
    }
    
    public String getIntegritySolutionType()
    {
    	return solutionType;
    }
    
    /**
     * Lists the names of the im admin objects named by adminCmd, sorted. For "types" it also
     * refreshes statesMap, visibleFieldsMap, typeClass, testSessionTypes and solutionType as a
     * side effect.
     */
    public List<String> getAdminObjectList(String adminCmd) throws IntegrityAPIExceptionEx
    {
        List<String> adminObjList = new ArrayList<String>();       
    	Command adminListCmd = new Command("im", adminCmd);
        adminListCmd.addOption(new Option("noAsAdmin"));
        // Only "types" asks for the extra attributes the cache-building steps below read; any
        // other command asks only for the name.
        if (adminCmd.equals("types"))
        {
        	MultiValue mvFields = new MultiValue(",");
        	mvFields.add("name");
        	mvFields.add("typeClass");
        	mvFields.add("testRole");
        	mvFields.add("stateTransitions");
        	mvFields.add("properties");
        	mvFields.add("visibleFieldsForMe");
        	adminListCmd.addOption(new Option("fields", mvFields));
        }
        else
        {
        	adminListCmd.addOption(new Option("fields", "name"));
        }

        try {
            Response res = cmdRunner.execute(adminListCmd);
            WorkItemIterator wit = res.getWorkItems();
            // A null iterator gives an empty list instead of an error.
            if (wit != null)
            {
                while(wit.hasNext()) {                
                    WorkItem wi = wit.next();
                    // Every object's name goes into the returned list; the extra processing below
                    // runs only for "types".
                    String fieldName = wi.getField("name").getValueAsString();
                    if (adminCmd.equals("types"))
                    {
                        Field propsFld = wi.getField("properties");
                        @SuppressWarnings("unchecked")
                		List<Item> itemList = propsFld.getList();
                        Iterator<Item> propit = itemList.iterator();
                        while(propit.hasNext()) {
                            Item propItem = propit.next();
                            // The property ID is matched ignoring case. Checking stops at the
                            // first match within a type, but each later type that carries the
                            // property overwrites solutionType again.
                            if (propItem.getId().equalsIgnoreCase("MKS.isRQ"))
                            {
                        	solutionType = wi.getId();
                        	break;
                            }
                        }
                        
                        Field stateTransitionsFld = wi.getField("stateTransitions");
                        List<String> statesList = new ArrayList<String>();
                	if (stateTransitionsFld != null && stateTransitionsFld.getList() != null)
                	{
                	    @SuppressWarnings("unchecked")
            			List<Item> stateTransitionsList = stateTransitionsFld.getList();
                	    for (Item stateTransition : stateTransitionsList)
                	    {
                		// Collects every source state and target state except "Unspecified",
                		// without duplicates. For example, Submitted to [Open, Unspecified] and
                		// Open to [Closed] give [Submitted, Open, Closed], which the sort turns
                		// into [Closed, Open, Submitted].
                		if (!stateTransition.getId().equalsIgnoreCase("Unspecified") && !statesList.contains(stateTransition.getId()))
                		{
                		    statesList.add(stateTransition.getId());    
                		}
                		@SuppressWarnings("unchecked")
                		List<Item> targetStatesList = stateTransition.getField("targetStates").getList();
                		for (Item targetState : targetStatesList)
                		{
                		    if (!targetState.getId().equalsIgnoreCase("Unspecified") && !statesList.contains(targetState.getId()))
                		    {
                			statesList.add(targetState.getId());    
                		    }                		    
                		}                		
                	    }
                	}
                	
                        Collections.sort(statesList);
                        // States are keyed by the work item ID, while typeClass and
                        // testSessionTypes below use the name field.
                        statesMap.put(wi.getId(), statesList);	        
	        
	                Field visibleFields = wi.getField("visibleFieldsForMe");
	                List<IntegrityField> fieldsList = new ArrayList<IntegrityField>();
	                @SuppressWarnings("unchecked")
            		List<Item> visibleFieldsList = visibleFields.getList();
	                if (visibleFieldsList != null)
	                {
	        	    Iterator<Item> iterator = visibleFieldsList.iterator();
	        	    while (iterator.hasNext())
	        	    {
	        		// Field names are mapped through the fields cache, so cacheFields must have
	        		// run first; a name already in the list is not added again.
	        		IntegrityField iField = fields.get(iterator.next().getId());
	        		if (!fieldsList.contains(iField))
	        		{
	        		    fieldsList.add(iField);
	        		}	    
	        	    }
	                }
	                // Sorted with IntegrityField's own Comparator, so the order is whatever that
	                // comparator defines.
	                Collections.sort(fieldsList, new IntegrityField.Comparator());
	                visibleFieldsMap.put(wi.getId(), fieldsList);
	                
                        Field typeClassFld = wi.getField("typeClass");
                        // A type without a type-class value gets no entry, and getTypeClass then
                        // returns null for it.
                        if (typeClassFld != null && typeClassFld.getValueAsString() != null)
                        {
                                typeClass.put(fieldName, typeClassFld.getValueAsString());
                        }
                        
                        Field testRoleFld = wi.getField("testRole");
                        // The test role is compared ignoring case; matching names are appended
                        // with no duplicate check, so a second "types" listing adds them again.
                        if (testRoleFld != null && testRoleFld.getValueAsString() != null &&
                                testRoleFld.getValueAsString().equalsIgnoreCase("testSession"))
                        {
                                testSessionTypes.add(fieldName);
                        }
                    }
                    adminObjList.add(fieldName);
                }
            }
            // Sorted in natural String order, whichever admin command was used.
            Collections.sort(adminObjList);
        }
        catch(APIException aex) {
            throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex);
        }
        return adminObjList;        
    }
    
    /**
     * Returns null for an unknown type or before the "types" listing has run.
     */
    public List<String> getStatesForType(String type) throws IntegrityAPIExceptionEx {
        return statesMap.get(type);    	
    }
    
    /**
     * Returns null for an unknown type or before the "types" listing has run.
     */
    public List<IntegrityField> getFieldsForType(String type) throws IntegrityAPIExceptionEx {
        return visibleFieldsMap.get(type);    	
    }
    
    /**
     * Reloads every field definition from the server into a new static map and returns that map.
     */
    public HashMap<String, IntegrityField> cacheFields() throws IntegrityAPIExceptionEx {    	
        // The map is replaced before the command runs, so if the command fails the cache is left
        // empty or only partly filled.
        fields = new HashMap<String, IntegrityField>();

        Command fieldsCmd = new Command("im", "fields");
        fieldsCmd.addOption(new Option("noAsAdmin"));
        MultiValue mvFields = new MultiValue(",");
        // Requests exactly the attributes listed in Constants.FIELD_ATTRIBUTES, which
        // setFieldAttributes then reads from each work item.
        for (int i=0; i<Constants.FIELD_ATTRIBUTES.length; i++)
        {
            mvFields.add(Constants.FIELD_ATTRIBUTES[i]);
        }            
        fieldsCmd.addOption(new Option("fields", mvFields));
    	
        try {
            Response res = cmdRunner.execute(fieldsCmd);
            WorkItemIterator wii = res.getWorkItems();

            while(wii.hasNext()) {
                WorkItem wi = wii.next();
                IntegrityField iField = new IntegrityField(wi.getId());
                        
                iField.setFieldAttributes(wi);
                // Keyed by getName() after the attributes are set; a later field with the same
                // name overwrites an earlier one.
                fields.put(iField.getName(), iField);
            }
        } catch(APIException aex) {
            throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex);
        }
        return fields; 
    }
    
    /**
     * Scans the whole field cache on each call and returns a new list of the attachment-type
     * fields.
     */
    public List<IntegrityField> getAttachmentFields() {
    	List<IntegrityField> attFields = new ArrayList<IntegrityField>();
    	
        Collection<IntegrityField> iFields = fields.values();
    	
    	for (IntegrityField iField : iFields)
    	{
    		if (iField.getFieldType().equals(IntegrityFieldType.ATTACHMENT))
    		{
    			attFields.add(iField);
    		}
    	}
    	
    	return attFields;
    }
    
    /**
     * Scans the field cache on each call and returns a new list.
     */
    public List<IntegrityField> getRichContentFields() {
    	List<IntegrityField> rcFields = new ArrayList<IntegrityField>();
    	
        Collection<IntegrityField> iFields = fields.values();
    	
    	for (IntegrityField iField : iFields)
    	{            
    		// A field counts only when it is a long-text field and its rich-content attribute
    		// equals "true", ignoring case.
    		if (iField.getFieldType().equals(IntegrityFieldType.LONGTEXT) &&
    			iField.getRichContent().equalsIgnoreCase("true"))
    		{
    			rcFields.add(iField);
    		}
    	}
    	
    	return rcFields;
    }
    
    /**
     * Builds an importissue command for the given type and returns the new item's ID. Unlike
     * createItem, created-by and created-date values are passed through as their own options.
     */
    public String importItem(String type, List<IntegrityField> fields) throws IntegrityAPIExceptionEx
    {
	    Command importItem = new Command("im", "importissue");
	    importItem.addOption(new Option("displayIdOnly"));	
	    importItem.addOption(new Option("type", type));
    
	    for (IntegrityField iField : fields)
	    {
	    	// The ID and type fields can't be set on import, so they are skipped with a warning.
	    	if (iField.getName().equals(getIDFieldName()) || iField.getName().equals(getTypeFieldName()))
	    	{
	    		log.warn("Cannot modify '" + iField.getName() + "' field for the create issue command!  Ignoring mapping!");
	    		continue;
	    	}
	    	
	    	else if (!getCreatedByFieldName().equals(iField.getName()) &&
	    			 !getCreatedDateFieldName().equals(iField.getName()))
	    	{
	    		// getAttachmentFields and getRichContentFields rebuild their lists from the whole
	    		// cache on every pass of this loop, so the cost grows with the field count times
	    		// the cache size.
	    		if (getAttachmentFields().contains(iField))
	    		{
	    			// Attachment values are turned into options by OptionUtils; a null or empty
	    			// result adds nothing for that field.
	    			List<Option> attachmentOptions = OptionUtils.getItemAttachments(iField.getFieldValue(), iField.getName());
	    			if (attachmentOptions != null && attachmentOptions.size() > 0)
	    			{
	    				Iterator<Option> ait = attachmentOptions.iterator();
	    				while (ait.hasNext())
	    				{
	    					importItem.addOption(ait.next());
	    				}	    				
	    			}
	    		}
	    		else
	    		{
			    	// Other fields become name=value pairs, for example "Summary=Login fails".
			    	MultiValue mv = new MultiValue("=");
			    	mv.add(iField.getName());
			    	mv.add(iField.getFieldValue());
			    	// Rich-content fields go in as richContentField and all others as field.
			    	if (getRichContentFields().contains(iField))
			    	{
			    		importItem.addOption(new Option("richContentField", mv));
			    	}
			    	else
			    	{
			    		importItem.addOption(new Option("field", mv));
			    	}
	    		}
	    	}
	    	else
	    	{
	    		// The created-date field goes in as createdDate, and the created-by field as
	    		// createdUser, each with the mapped value.
	    		importItem.addOption(new Option((iField.getName().equals(getCreatedDateFieldName()) ? "createdDate" : "createdUser"), iField.getFieldValue()));
	    	}
	    }
	
	    try {
	        Response res = cmdRunner.execute(importItem);
	        // With displayIdOnly the resultant item's ID is the new item's display ID.
	        return res.getResult().getField("resultant").getItem().getId();
	    }
	    catch(APIException aex) {
	        throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex);
	    }		
    }    
    
    /**
     * Builds a createissue command for the given type and returns the new item's ID. ID,
     * created-date, created-by and type fields are all skipped with a warning; attachments and
     * rich content are handled as in importItem.
     */
    public String createItem(String type, List<IntegrityField> fields) throws IntegrityAPIExceptionEx
    {
	    Command create = new Command("im", "createissue");
	    create.addOption(new Option("displayIdOnly"));	
	    create.addOption(new Option("type", type));
    
	    for (IntegrityField iField : fields)
	    {
	    	if (iField.getName().equals(getIDFieldName()) ||
	    		iField.getName().equals(getCreatedDateFieldName()) ||
	    		iField.getName().equals(getCreatedByFieldName()) ||
	    		iField.getName().equals(getTypeFieldName()))
	    	{
	    		log.warn("Cannot modify '" + iField.getName() + "' field for the create issue command!  Ignoring mapping!");
	    		continue;
	    	}
	    	else if (getAttachmentFields().contains(iField))
	    	{
	    		List<Option> attachmentOptions = OptionUtils.getItemAttachments(iField.getFieldValue(), iField.getName());
	    		if (attachmentOptions != null && attachmentOptions.size() > 0)
	    		{
	    			Iterator<Option> ait = attachmentOptions.iterator();
	    			while (ait.hasNext())
	    			{
	    				create.addOption(ait.next());
	    			}	    				
	    		}
	    	}
	    	else
	    	{
			    MultiValue mv = new MultiValue("=");
			    mv.add(iField.getName());
			    mv.add(iField.getFieldValue());
			    if (getRichContentFields().contains(iField))
			    {
			    	create.addOption(new Option("richContentField", mv));
			    }
			    else
			    {
			    	create.addOption(new Option("field", mv));
			    }
	    	}
	    }
	
	    try {
	        Response res = cmdRunner.execute(create);
	        return res.getResult().getField("resultant").getItem().getId();
	    }
	    catch(APIException aex) {
	        throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex);
	    }		
    }
    
    /**
     * Same as createItem, but runs createcontent under the given parent ID and returns the new
     * content's ID.
     */
    public String createContent(String type, String parentID, List<IntegrityField> fields) throws IntegrityAPIExceptionEx
    {
	    Command create = new Command("im", "createcontent");
	    create.addOption(new Option("displayIdOnly"));	
	    create.addOption(new Option("type", type));
	    create.addOption(new Option("parentID", parentID));
    
	    for (IntegrityField iField : fields)
	    {
	    	if (iField.getName().equals(getIDFieldName()) ||
	    		iField.getName().equals(getCreatedDateFieldName()) ||
	    		iField.getName().equals(getCreatedByFieldName()) ||
	    		iField.getName().equals(getTypeFieldName()))
	    	{
	    		log.warn("Cannot modify '" + iField.getName() + "' field for the create content command!  Ignoring mapping!");
	    		continue;
	    	}
	    	else if (getAttachmentFields().contains(iField))
	    	{
	    		List<Option> attachmentOptions = OptionUtils.getItemAttachments(iField.getFieldValue(), iField.getName());
	    		if (attachmentOptions != null && attachmentOptions.size() > 0)
	    		{
	    			Iterator<Option> ait = attachmentOptions.iterator();
	    			while (ait.hasNext())
	    			{
	    				create.addOption(ait.next());
	    			}	    				
	    		}
	    	}
	    	else
	    	{
			    MultiValue mv = new MultiValue("=");
			    mv.add(iField.getName());
			    mv.add(iField.getFieldValue());
			    if (getRichContentFields().contains(iField))
			    {
			    	create.addOption(new Option("richContentField", mv));
			    }
			    else
			    {
			    	create.addOption(new Option("field", mv));
			    }
	    	}
	    }
	
	    try {
	        Response res = cmdRunner.execute(create);
	        return res.getResult().getField("resultant").getItem().getId();
	    }
	    catch(APIException aex) {
	        throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex);
	    }		
    }
    
    /**
     * Static and not executed here; each field becomes a plain field=value option, with no
     * skipping of system fields and no attachment or rich-content handling, unlike editItem.
     */
    public static Command createEditItemCommand(String itemID, List<IntegrityField> fields) {
		Command cmd = new Command("im", "editissue");
		
	    for (IntegrityField field : fields)
	    {
	        MultiValue mv = new MultiValue("=");
	        mv.add(field.getName());
	        mv.add(field.getFieldValue());
	        cmd.addOption(new Option("field", mv));
	    }   
	    
	    cmd.addSelection(itemID);
	    return cmd;    	
    }
    
    /**
     * Edits an existing item and returns whether the edit command exited with code 0; system
     * fields are skipped, and attachments and rich content are handled as in createItem.
     */
    public boolean editItem(String itemID, List<IntegrityField> fields) throws IntegrityAPIExceptionEx
    {
	    Command edit = new Command("im", "editissue");
    
	    for (IntegrityField iField : fields)
	    {
	    	if (iField.getName().equals(getIDFieldName()) ||
	    		iField.getName().equals(getCreatedDateFieldName()) ||
	    		iField.getName().equals(getCreatedByFieldName()) ||
	    		iField.getName().equals(getTypeFieldName()))
	    	{
	    		log.warn("Cannot modify '" + iField.getName() + "' field for the edit issue command!  Ignoring mapping!");
	    		continue;
	    	}
	    	else if (getAttachmentFields().contains(iField))
	    	{
	    		List<Option> attachmentOptions = OptionUtils.getItemAttachments(iField.getFieldValue(), iField.getName());
	    		if (attachmentOptions != null && attachmentOptions.size() > 0)
	    		{
	    			Iterator<Option> ait = attachmentOptions.iterator();
	    			while (ait.hasNext())
	    			{
	    				edit.addOption(ait.next());
	    			}	    				
	    		}
	    	}
	    	else
	    	{
			    MultiValue mv = new MultiValue("=");
			    mv.add(iField.getName());
			    mv.add(iField.getFieldValue());
			    if (getRichContentFields().contains(iField))
			    {
			    	edit.addOption(new Option("richContentField", mv));
			    }
			    else
			    {
			    	edit.addOption(new Option("field", mv));
			    }
			}
	    }
    	
	    // The item ID is added as the selection after all options.
	    edit.addSelection(itemID);
	
	    Response res;
	    try {
	        res = cmdRunner.execute(edit);
	        if (res.getExitCode() == 0)
	        {
	            // On success the message is read from the result of the work item keyed by the
	            // item ID.
	            log.debug(res.getWorkItem(itemID).getResult().getMessage());
		    return true;
	        }
	        else
	        {
	        	log.error("Failed to edit item: " + itemID);
	        	return false;
	        }
	    }
	    catch(APIException aex) {
	        throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex);
	    }	
    }
    
    /**
     * Runs a relationships command for one item with options parsed from viewSettings; the
     * response is not returned, only logged through runCommand.
     */
    public void viewTraces(String itemID, String viewSettings) throws IntegrityAPIExceptionEx {
        
        Command cmd = new Command("im", "relationships");
        OptionList ol = new OptionList();
        if (viewSettings !=null && viewSettings.length() > 0) {
        	ol.add(this.getOptionsListFromString(viewSettings));
        }
        cmd.setOptionList(ol);
        cmd.addSelection(itemID);
        runCommand(cmd);
    }
    
    /**
     * Looks up the project's backingIssueID and views that item, or returns null when the project
     * has no backing item ID.
     */
    public IntegrityItem getBackingItem(String project) throws IntegrityAPIExceptionEx {
        
        Command cmd = new Command("im", "projects");
        cmd.addOption(new Option("noasAdmin"));
        cmd.addOption(new Option("fields", "backingIssueID"));
        cmd.addSelection(project);
        Response res = runCommand(cmd);
        String backingItemID = res.getWorkItem(project).getField("backingIssueID").getValueAsString();
        return backingItemID == null ? null : viewItem(backingItemID, null);
    }
    
    /**
     * Views one item and copies its fields into an IntegrityItem; itemID must be numeric, since
     * Integer.parseInt throws NumberFormatException otherwise.
     */
    public IntegrityItem viewItem(String itemID, String extraOptions) throws IntegrityAPIExceptionEx {
        
        IntegrityItem item = new IntegrityItem(Integer.parseInt(itemID));
            
        Command cmd = new Command("im", "viewissue");
        
        OptionList ol = new OptionList();
        // Extra options come from the quoted-option string format read by
        // getOptionsListFromString; null or empty adds none.
        if (extraOptions !=null && extraOptions.length() > 0) {
        	ol.add(this.getOptionsListFromString(extraOptions));
        }
        cmd.setOptionList(ol);
        
        cmd.addSelection(itemID);
        
        Response res = runCommand(cmd);
        item.addAPIFieldsFromWorkItem( res.getWorkItem(itemID) );
        
        return item;
    }
    
    /**
     * Opens the item in the GUI through runCommand; the response is not read.
     */
    public void viewItemGUI(String itemID) throws IntegrityAPIExceptionEx {            
        
        Command cmd = new Command("im", "viewissue");
        cmd.addOption(new Option("gui"));
        cmd.addSelection(itemID);

        runCommand( cmd );
    }
    
    /**
     * Turns quoted settings into options and ignores text outside quotes. For example, "--gui"
     * "--fields=ID,State" gives the flag gui and the option fields with value ID,State.
     */
    private OptionList getOptionsListFromString(String optionsList) {

        OptionList ol = new OptionList();
        
        Matcher m = OPTIONS_PATTERN.matcher(optionsList);
        
        while(m.find()) {
            String setting = m.group();
            int eqIndex = setting.indexOf('='); 
            // The match starts with a quote at index 0, so any '=' in it is above zero; the name
            // is the text before the first '=', and the value is the rest without the closing
            // quote.
            if(eqIndex > 0){
                
                String optionName = setting.substring(1, setting.indexOf('='));
                String optionValue = setting.substring(eqIndex + 1, setting.length() - 1);
                
                // Strips every leading dash, so "-x", "--x" and "x" all become option x.
                while (optionName.indexOf('-') == 0) {
                    optionName = optionName.substring(1);
                }
                
                ol.add( new Option(optionName, optionValue));
            }
            else {
                
                String optionName = setting.substring(1, setting.length() - 1);
                
                while (optionName.indexOf('-') == 0) {
                    optionName = optionName.substring(1);
                }
                
                ol.add( new Option(optionName));
            }
        }
        
        return ol;
    }
    
    /**
     * Asks the client for one selected document; nomultiSelect is always added, and the ID of the
     * first returned work item is the result.
     */
    public String getDocumentSelection(String extraOptions) throws IntegrityAPIExceptionEx {
        
        String documentSelected = null; 
        Command cmd = new Command("im", "ci.SelectDocuments");
        
        OptionList ol = new OptionList();
        if (extraOptions !=null && extraOptions.length() > 0) {
        	ol.add(this.getOptionsListFromString(extraOptions));
        }
        ol.add(new Option("nomultiSelect"));
        cmd.setOptionList(ol);
                
        try {            
            Response resp = runCommand(cmd);
            documentSelected = resp.getWorkItems().next().getId();
        }
        catch(APIException e) {
            throw IntegrityAPIExceptionEx.create("Failed to get document selection!" + Constants.NL, e);
        }
        
        return documentSelected;
    }
    
    /**
     * Maps each non-empty external-ID value in a document to the ID of the segment item that holds
     * it; items without the field or with an empty value are skipped.
     */
    public Hashtable<String, String> viewDocumentExternalID(String docID, String externalIDField) throws IntegrityAPIExceptionEx {
        
        Hashtable<String, String> externalIDMap = new Hashtable<String, String>();
        
        Command cmd = new Command("im", "viewsegment");
        cmd.addOption(new Option("fields", externalIDField));            
        cmd.addSelection(docID);
        Response resp = runCommand(cmd);
        
        try {
            WorkItemIterator wii = resp.getWorkItems();
            while (wii.hasNext()) {
                
                WorkItem wi = wii.next();
                Field externalID = wi.getField( externalIDField );
                if (externalID != null && externalID.getValueAsString() != null ) {
                    String externalIDGUID = externalID.getValueAsString();
                    if (externalIDGUID.length() > 0) {
                        // A repeated external-ID value overwrites the earlier entry, so the last
                        // item with that value wins.
                        externalIDMap.put(externalIDGUID, wi.getId());
                    }
                }
            }
        }
        catch(APIException aex) {
            throw IntegrityAPIExceptionEx.create("Failed to parse results from document:" + docID + Constants.NL, aex);
        }
        
        return externalIDMap;
    }
    
    /**
     * Runs a query by name and returns one IntegrityItem per result, holding the requested fields.
     */
    public List<IntegrityItem> getQueryResults(String query, ArrayList<IntegrityField> fields) throws IntegrityException {
        
        Command cmd = new Command( "im", "issues");
        cmd.addOption(new Option("query", query));
        
        String fieldNames = IntegrityField.getNameString( fields );
        
        cmd.addOption(new Option("fields", fieldNames));
        
        ArrayList<IntegrityItem> items = new ArrayList<IntegrityItem>(); 
        try {
            log.debug( "CMD:" + cmd.toStringArray().toString() );
            log.debug( "Query String:" + fieldNames );
            Response resp = cmdRunner.execute(cmd);
            
            log.debug( "Actual CMD run:" + resp.getCommandString() );
            
            WorkItemIterator wkit = resp.getWorkItems();
            while( wkit.hasNext() ){
                WorkItem wk = wkit.next();
                
                // Each result ID is parsed as an int, so the IDs must be numeric.
                int id = Integer.parseInt( wk.getId() );
                IntegrityItem item = new IntegrityItem( id );
                item.addAPIFieldsFromWorkItem(wk);
                items.add( item );
            }
        } catch (APIException e) {
            throw new IntegrityException("Error getting query results from " + query + ", null response from Integrity.", e);
        }
        
        return items;
    }
 
    /**
     * Same as getQueryResults, but passes the text as a query definition instead of a query name.
     */
    public List<IntegrityItem> getQueryDefResults(String query, ArrayList<IntegrityField> fields) throws IntegrityException {
        
        Command cmd = new Command( "im", "issues");
        cmd.addOption(new Option("queryDefinition", query));
        
        String fieldNames = IntegrityField.getNameString( fields );
        
        cmd.addOption(new Option("fields", fieldNames));
        
        ArrayList<IntegrityItem> items = new ArrayList<IntegrityItem>(); 
        try {
            log.debug( "CMD:" + cmd.toStringArray().toString() );
            log.debug( "Query String:" + fieldNames );
            Response resp = cmdRunner.execute(cmd);
            
            log.debug( "Actual CMD run:" + resp.getCommandString() );
            
            WorkItemIterator wkit = resp.getWorkItems();
            while( wkit.hasNext() ){
                WorkItem wk = wkit.next();
                
                int id = Integer.parseInt( wk.getId() );
                IntegrityItem item = new IntegrityItem( id );
                item.addAPIFieldsFromWorkItem(wk);
                items.add( item );
            }
        } catch (APIException e) {
            throw new IntegrityException("Error getting query results from " + query + ", null response from Integrity.", e);
        }
        
        return items;
    }
    
    /**
     * Creates the client-mode instance on first use; if that fails the error is logged and null is
     * returned. After getApi has run, this returns that instance unchanged.
     */
    public static IntegrityAPI getClientApi() {
        
        if( instance == null ){
        
            try{
                instance = new IntegrityAPI( IntegrityConfiguration.ApiIntegrationPoint.CLIENT );
            } catch (APIException e) {
                log.error(e.getMessage());
                log.exception(e);
                e.printStackTrace();
            }
        }
            
        return instance;
    }
    
    /**
     * Creates the server-mode instance on first use; it holds no integration point, session or
     * runner until serverConnect runs. After getClientApi has run, this returns the client
     * instance.
     */
    public static IntegrityAPI getApi() {
        
        if( instance == null ){
        
            try{
                instance = new IntegrityAPI( IntegrityConfiguration.ApiIntegrationPoint.SERVER );
            } catch (APIException e) {
                log.error(e.getMessage());
                log.exception(e);
                e.printStackTrace();
            }
        }
            
        return instance;
    }
    
    /**
     * Runs im servers on the shared runner and returns the connection flagged default.
     */
    public IntegrityConnection getDefaultConnection() throws APIException {
        
        Command cmd = new Command("im", "servers");    
        Response resp = cmdRunner.execute(cmd);
        
        String h = null;
        int p = 0;
        String u = null;
        

        if (resp.getWorkItemListSize() > 0) {
            WorkItemIterator wkit = resp.getWorkItems();
            boolean found = false;
            while (wkit.hasNext() && !found) {
                WorkItem wk = wkit.next();

                // Host, port and user are read from the item whose default field is true.
                if (wk.getField("default").getBoolean()) {
                    h = wk.getField("hostname").getString();
                    p = wk.getField("portnumber").getInteger();
                    u = wk.getField("username").getString();
                    log.debug("Found default connection " + u + "@" + h + ":" + p);
                }
            }
        }
            

        // When no server is flagged default, the result holds a null host, port 0 and a null user.
        return new IntegrityConnection(h, p, u);
    }
    
    /**
     * Reads back the runner's current defaults; the password is not included in the result.
     */
    public IntegrityConnection getRunnerDefaultFromConnection() 
    {
        log.info("Getting command runner defaults.");

        return new IntegrityConnection(cmdRunner.getDefaultHostname(), cmdRunner.getDefaultPort(), cmdRunner.getDefaultUsername());
    }
    
    
    /**
     * Reads a type's properties into a name-to-value map. Errors are only logged, so a failed read
     * returns an empty or partial map.
     */
    public HashMap<String, String> readTypeProperties (String integrityType) {
        
        HashMap<String, String> ret = new HashMap<String, String>();
        
        Command cmd = new Command("im", "viewtype");
        cmd.addOption(new Option("showProperties"));
        cmd.addSelection(integrityType);
        try {
            Response resp = cmdRunner.execute(cmd);
            WorkItem wk = resp.getWorkItems().next();
            Field fld = wk.getField("properties");
            
            @SuppressWarnings("unchecked")
    		List<Item> itemList = fld.getList();
        	
            Iterator<Item> propit  = itemList.iterator();
            while (propit.hasNext()) {
                Item item = propit.next();
                String propName = item.getId();
                // A property name that appears twice keeps its last value.
                String propVal = item.getField("value").getString();
                log.debug("Read property " + propName + " = " + propVal);
                ret.put(propName, propVal);
            }
        } catch (APIException e) {
            log.debug("Error reading type properties from " + integrityType);
            log.exception(e);
        }
        
        return ret;
    } 

    /**
     * Copies an item into the given type with the given field values and returns the new ID.
     * Fields are passed as plain field=value options with no skipping.
     */
    public String copyItem(String itemID, String type, List<IntegrityField> fields, boolean gui) throws IntegrityAPIExceptionEx {
        
        Command cmd = new Command("im", "copyissue");
        // gui is added only on request; displayIdOnly always is, so the resultant ID is the copy's
        // display ID.
        if(gui)
            cmd.addOption(new Option("gui"));
        
        cmd.addOption(new Option("displayIdOnly"));        
        cmd.addOption(new Option("type", type));
        for (IntegrityField field : fields){
            MultiValue mv = new MultiValue("=");
            mv.add(field.getName());
            mv.add(field.getFieldValue());
            cmd.addOption(new Option("field", mv));
        }
        
        cmd.addSelection(itemID);
        
        try {
            Response resp = cmdRunner.execute(cmd);
            
            String newItemID = resp.getResult().getField("resultant").getItem().getId();
            log.debug("Created new item " + newItemID + " as a copy of item " + itemID);
            return newItemID;
        }
        catch(APIException aex) {
            throw IntegrityAPIExceptionEx.create("Error copying item " + itemID + "'!" + Constants.NL, aex);
        }
    }
    
    /**
     * Always opens the GUI to create a document of the given type and returns the new document's
     * ID.
     */
    public String createSegment(String itemType) throws IntegrityAPIExceptionEx {
        
        Command cmd = new Command("im", "createsegment");
        cmd.addOption(new Option("displayIdOnly"));
        cmd.addOption(new Option("type", itemType));
        cmd.addOption(new Option("settingsUI","gui"));
        cmd.addOption(new Option("gui"));
        
        try {
            Response resp = cmdRunner.execute(cmd);
            String docID = resp.getResult().getField("resultant").getItem().getId();
            log.debug("Created segment of type '" + itemType + "', ID is " + docID);
            return docID;
        }
        catch(APIException aex) {
            throw IntegrityAPIExceptionEx.create("Error creating document of type '" + itemType + "'!" + Constants.NL, aex);
        }
    }
    
    /**
     * Opens the result editor GUI for one test session; the response is not read.
     */
    public void showResultEditor(String sessionID) throws IntegrityAPIExceptionEx {
        
        Command tre = new Command("tm", "resulteditor");
        tre.addOption( new Option( "gui" ) );
        tre.addSelection( sessionID );
        
        try {
            cmdRunner.execute( tre );
        } catch( APIException aex ) {
            throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex);
        }
        
    }
    
    /**
     * Depth-first walk of the children, recording each child's non-empty external ID and then
     * recursing through its traverse field; the recursion depth equals the depth of the
     * relationship tree.
     */
    private void walkNextLevel(List<Item> children, String traverseField, String externalIDField) {
        
        Iterator<Item> it = children.iterator();

        while (it.hasNext()) {
            Item childItem = it.next();
            Field externalID = childItem.getField(externalIDField);
            
            if (externalID != null && externalID.getValueAsString() != null && externalID.getValueAsString().length() > 0 ) {
                
                log.debug("Found " + externalIDField + ", value '" + externalID.getValueAsString() + "' = ID '" + childItem.getId() + "'");
                // A repeated external-ID value overwrites the earlier item ID.
                relationshipHash.put(externalID.getValueAsString(), childItem.getId());
            }
            
            Field grandChildren = childItem.getField(traverseField);
            if (grandChildren != null && grandChildren.getList() != null && grandChildren.getList().size() > 0) {
                walkNextLevel(grandChildren.getList(), traverseField, externalIDField);
            }
        }
    }
    
    /**
     * Clears relationshipHash, fetches the root with the traverse field and the external-ID field,
     * and fills the hash from its descendants; the root's own external ID is not recorded.
     */
    public void walkRelationship(String rootID, String traverseField, String externalIDField) throws IntegrityAPIExceptionEx {
        
        relationshipHash = new HashMap<String, String>();
        
        Command walk = new Command("im", "relationships");
        walk.addOption(new Option("traverseFields", traverseField));
        walk.addOption(new Option("fields", externalIDField));            
        walk.addSelection(rootID);
        
        try {
            Response walkRes = cmdRunner.execute(walk);
            WorkItem root = walkRes.getWorkItem(rootID);            
            Field children = root.getField(traverseField);
            // A root without children only logs a warning, which leaves the hash empty.
            if (children != null && children.getList() != null && children.getList().size() > 0)
            {
                log.debug("Priming Integrity Item IDs found in relationship walk...");
                walkNextLevel(children.getList(), traverseField, externalIDField);
            } else {
                log.warn("Relationship walk for " + traverseField + " yielded no results!");
            }
            
        } catch (APIException aex) {
            throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex);
        }
    }
    
    /**
     * Imports one user with allowNonRealm; it returns true on success and throws on any API
     * failure, so it never returns false.
     */
    public boolean importUser(String uid) throws IntegrityAPIExceptionEx {
        
        Command importUserCmd = new Command("im", "importuser");
        importUserCmd.addOption( new Option( "allowNonRealm" ) );
        importUserCmd.addSelection(uid);
        
        try {
            cmdRunner.execute(importUserCmd);
            return true;
        }
        catch(APIException aex) {
            throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex); 
        }
    }
    
    /**
     * Reads the field's current picks, builds the full pick list with the new value through
     * OptionUtils.getAllPicks, and writes it back with editfield.
     */
    public boolean appendPickValue(String pickFieldName, String pickFieldValue) throws IntegrityAPIExceptionEx {
    
        log.debug("Attempting to get current picks for field '" + pickFieldName + "'");
        
        try {
            Command fieldsCMD = new Command("im", "fields");
            fieldsCMD.addOption(new Option("fields", "picks"));
            fieldsCMD.addSelection(pickFieldName);
            Response fieldsOut = cmdRunner.execute(fieldsCMD);
            Field currentPicks = fieldsOut.getWorkItem(pickFieldName).getField("picks");
            
            Command editFieldCMD = new Command("im", "editfield");
            editFieldCMD.addOption(new Option("picks", OptionUtils.getAllPicks(currentPicks, pickFieldValue)));
            editFieldCMD.addSelection(pickFieldName);
            
            log.debug("Attempting to update picks for field '" + pickFieldName + "'");
            
            Response editOut = cmdRunner.execute(editFieldCMD);
            
            // Success is judged by the editfield exit code alone.
            if (editOut.getExitCode() == 0) {
                log.debug("Successfully updated picks for field '" + pickFieldName + "'");
                return true;
            }
            else {
                log.debug("Failed to update picks for field '" + pickFieldName + "'");
                return false;
            }
        }
        catch(APIException aex) {
            throw IntegrityAPIExceptionEx.create("APIException!" + Constants.NL, aex); 
        }
    }
    
    /**
     * Collects parameter definitions from the item's parameter fields: the system parameters field
     * and the FVA fields backed by it. Each non-empty line becomes a pick parameter or a string
     * parameter, keyed by name.
     */
    public Hashtable<String, Parameter> getParameters(String itemID) throws APIException {
        
        Hashtable<String, Parameter> params = new Hashtable<String, Parameter>();
        
        List<IntegrityField> paramFields = getParameterFields();
        log.debug("Parameter Fields: " + paramFields);
        
        Command viewIssue = new Command("im", "viewissue");
        
        viewIssue.addSelection(itemID);
        
        Response res = cmdRunner.execute(viewIssue);
        WorkItem wi = res.getWorkItem(itemID);
        
        Iterator<Field> itemFields = wi.getFields();
        while(itemFields.hasNext()) {
            Field iField = itemFields.next();
            
            log.debug("Located field: " + iField.getName());
            
            // The test builds an IntegrityField from the name alone, so the match rests on how
            // IntegrityField defines equality.
            if (paramFields.contains(new IntegrityField(iField.getName()))) {
                
                log.debug("Parsing field: " + iField.getName() );
                
                String paramValue = iField.getValueAsString();
                if (paramValue != null) {
                
                    // The regular expression splits on either Constants.NL or a plain newline, so
                    // text with either line ending is cut into lines.
                    String[] tokens = paramValue.split(Constants.NL + "|\\n");

                    log.debug("Found a total of " + tokens.length + " tokens" );
                    
                    for (int i=0; i<tokens.length; i++) {
                        
                        String token = tokens[ i ].trim();
                        
                        // A pick line such as "Mode;values=fast,slow" is named by the text before
                        // the first ';' ("Mode"), and the text after ";values=" (8 characters on)
                        // is split at ','. A line whose ";values=" sits at index 0 fails this
                        // test.
                        if (token.indexOf(";values=") > 0) {
                            log.debug("Found pick parameter: " + token);
                        
                            List<String> valueList = StringUtils.convertStringToList(token.substring( token.indexOf(";values=")+8 ), ",");
                            log.debug("Values: " + valueList);
                            
                            String paramName = token.substring(0, token.indexOf(';'));
                            Parameter p = new Parameter(paramName, valueList);
                            params.put(paramName, p);
                        }
                        else if (token.endsWith("=String")){
                            log.debug("Found string parameter: " + token);
                            String paramName = token.substring(0, token.lastIndexOf("="));
                            Parameter p = new Parameter(paramName, "");
                            params.put(paramName, p);
                        }
                    }
                }
            }
        }

        return params;
    }
    
    /**
     * Finds the item's parameter-values field and merges its text with param through OptionUtils;
     * if the item has no such field, param.toString() is returned.
     */
    public String getParameterValues(String itemID, Parameter param) throws APIException {
                
        String parameterValuesFld = getParameterValuesFieldName();
                
        Command viewIssue = new Command("im", "viewissue");
        
        viewIssue.addSelection(itemID);
        
        Response res = cmdRunner.execute(viewIssue);
        WorkItem wi = res.getWorkItem(itemID);
        
        Iterator<Field> itemFields = wi.getFields();
        while(itemFields.hasNext()) {
            Field iField = itemFields.next();
            
            if (parameterValuesFld.equals(iField.getName())) {
                return OptionUtils.mergeParameterValues(iField.getValueAsString(), param);
            }
        }        

        return param.toString();
    }
    
    /**
     * Keeps only the parameters whose type is "Pick List"; the order follows the Hashtable's
     * enumeration, not the item's text.
     */
    public List<Parameter> getPickParameters(String itemID) throws APIException {
        
        List<Parameter> params = new ArrayList<Parameter>();
        
        Hashtable<String, Parameter> allParams = getParameters(itemID);
        
        Enumeration<Parameter> elements = allParams.elements();
        while (elements.hasMoreElements()) {
            Parameter p = elements.nextElement();
            if (p.getType().equals("Pick List")) {
                params.add(p);
            }
        }
        
        return params;
    }
    
    /**
     * Scans the field cache on each call and returns a new list of relationship fields.
     */
    public List<IntegrityField> getRelationshipFields() {
    	List<IntegrityField> relFields = new ArrayList<IntegrityField>();
    	
        Collection<IntegrityField> iFields = fields.values();
    
        for (IntegrityField iField : iFields) {
    		if (iField.getFieldType().equals(IntegrityFieldType.RELATIONSHIP))
    		{
    			relFields.add(iField);
    		}
    	}    	
    	return relFields;
    }
    
    /**
     * Maps each relationship field's name to its paired field's name; names are unique because
     * they come from the name-keyed cache.
     */
    public HashMap<String, String> getRelationshipFieldPairing() {
    	
    	HashMap<String, String> relMap = new HashMap<String, String>();
    	
    	List<IntegrityField> relFields = getRelationshipFields();
    	for (IntegrityField iField : relFields) {
    		relMap.put(iField.getName(), iField.getPairedField());
    	}
    	
    	return relMap;
    }
    
    /**
     * Scans the field cache on each call and returns a new list of pick fields.
     */
    public List<IntegrityField> getPickFields() {
    	List<IntegrityField> pickFields = new ArrayList<IntegrityField>();
    	
        Collection<IntegrityField> iFields = fields.values();
    	
    	for (IntegrityField iField : iFields) {
    		if (iField.getFieldType().equals(IntegrityFieldType.PICK))
    		{
    			pickFields.add(iField);
    		}
    	}    	
    	return pickFields;
    }
    
    /**
     * The first element is always the system parameters field, followed by every FVA field backed
     * by it (compared ignoring case); requires the cache to hold a field with the parameters
     * system ID.
     */
    public  List<IntegrityField> getParameterFields() {
        List<IntegrityField> paramFields = new ArrayList<IntegrityField>();
        IntegrityField systemParamField = fields.get(getParametersFieldName()); 
        paramFields.add(systemParamField);
        
        Collection<IntegrityField> iFields = fields.values();
        
        for (IntegrityField iField : iFields) {
            if (iField.getFieldType().equals(IntegrityFieldType.FVA) 
                    && systemParamField.getName().equalsIgnoreCase(iField.getBackedByFieldName())) {
                paramFields.add(iField);
            }
        }

        return paramFields;
    }

    /**
     * Found by system ID rather than by name, so the lookup works whatever the field is called; a
     * linear scan of the cache that returns null when no field matches.
     */
    public String getParametersFieldName() {
        for (Iterator i=fields.values().iterator(); i.hasNext();) {
            IntegrityField iField = (IntegrityField)i.next();
            if (iField.getID() == IntegritySystemField.PARAMETERS.getID()) {
                return iField.getName();
            }
        }
        return null;
    }
    
    /**
     * Same ID-based scan for the parameter-values system field; null when the cache lacks it.
     */
    public String getParameterValuesFieldName() {
        for (Iterator i=fields.values().iterator(); i.hasNext();) {
            IntegrityField iField = (IntegrityField)i.next();
            if (iField.getID() == IntegritySystemField.PARAMETER_VALUES.getID()) {
                return iField.getName();
            }
        }
        return null;
    }
    
    /**
     * Same ID-based scan for the ID system field; the create, edit and import builders use it to
     * skip that field.
     */
    public String getIDFieldName() {
        
        for (Iterator i=fields.values().iterator(); i.hasNext();) {
            IntegrityField iField = (IntegrityField)i.next();
            if (iField.getID() == IntegritySystemField.ID.getID()) {
                return iField.getName();
            }
        }
            
        return null;
    }
    
    /**
     * Same ID-based scan for the created-date field; importItem maps a match to the createdDate
     * option.
     */
    public String getCreatedDateFieldName() {
        for (Iterator i=fields.values().iterator(); i.hasNext();) {
            IntegrityField iField = (IntegrityField)i.next();
            if (iField.getID() == IntegritySystemField.CREATED_DATE.getID()) {
                return iField.getName();
            }
        }
        return null;
    }
    
    /**
     * Same ID-based scan for the created-by field; importItem maps a match to the createdUser
     * option.
     */
    public String getCreatedByFieldName() {
        for (Iterator i=fields.values().iterator(); i.hasNext();) {
            IntegrityField iField = (IntegrityField)i.next();
            if (iField.getID() == IntegritySystemField.CREATED_BY.getID()) {
                return iField.getName();
            }
        }            
        
        return null;
    }
    
    /**
     * Same ID-based scan for the type system field, which the builders skip because the type is
     * passed separately.
     */
    public String getTypeFieldName() {
        
        for (Iterator i=fields.values().iterator(); i.hasNext();) {
            IntegrityField iField = (IntegrityField)i.next();
            if (iField.getID() == IntegritySystemField.TYPE.getID()) {
                return iField.getName();
            }
        }            
        
        return null;
    }
    
    /**
     * Same ID-based scan for the summary system field; null before cacheFields has run.
     */
    public String getSummaryFieldName() {
        for (Iterator i=fields.values().iterator(); i.hasNext();) {
            IntegrityField iField = (IntegrityField)i.next();
            if (iField.getID() == IntegritySystemField.SUMMARY.getID()) {
                return iField.getName();
            }
        }
        
        return null;
    }
    
    /**
     * Same ID-based scan for the state system field; null before cacheFields has run.
     */
    public String getStateFieldName() {
        for (Iterator i=fields.values().iterator(); i.hasNext();) {
            IntegrityField iField = (IntegrityField)i.next();
            if (iField.getID() == IntegritySystemField.STATE.getID()) {                    
                return iField.getName();
            }                    
        }
        return null;
    }        
    
    /**
     * Same ID-based scan for the project system field; null before cacheFields has run.
     */
    public String getProjectFieldName() throws IntegrityAPIExceptionEx {            
        for (Iterator i=fields.values().iterator(); i.hasNext();) {
            IntegrityField iField = (IntegrityField)i.next();
            if (iField.getID() == IntegritySystemField.PROJECT.getID()) {                    
                return iField.getName();
            }                    
        }
        return null;
    }
    
    /**
     * A null type name returns null without touching the map.
     */
    public String getTypeClass(String typeName)
    {
	if (typeName != null)
	{
		return typeClass.get(typeName);
	}
	return null;
    }
    
    /**
     * Returns the shared static list itself, so callers see later additions.
     */
    public List<String> getTestSessionTypes()
    {
	return testSessionTypes;
    }
    
    /**
     * Runs one server-mode connect with the login window for "im" using a fresh configuration,
     * then shuts down; each failure is logged and printed.
     */
    public static void main( String[] args) {
        
        IntegrityConfiguration cf = new IntegrityConfiguration();
        cf.setApiConnectionType( IntegrityConfiguration.ApiIntegrationPoint.SERVER );
        
        try {
            IntegrityAPI integrity = IntegrityAPI.getApi();
            integrity.setConfiguration( cf );
            
            integrity.serverConnect( "im" , true);
            
            integrity.shutdown();
            
        } catch(IntegrityConfigurationException e) {
            log.exception( e );
            e.printStackTrace();            
        } catch(IntegrityConnectionException e) {
            log.exception( e );
            e.printStackTrace();
        } catch (IntegrityAPIExceptionEx e) {
            log.exception( e );
            e.printStackTrace();
        }
    }
}
