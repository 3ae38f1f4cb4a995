package com.lorlevik.techsales;

import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.response.Field;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.lorlevik.integrity.api.IntegrityAPI;
import com.lorlevik.integrity.api.IntegrityAPIExceptionEx;
import com.lorlevik.integrity.api.IntegrityConfiguration;
import com.lorlevik.integrity.utils.Logger;

import java.awt.EventQueue;
import java.util.Vector;

import javax.swing.UIManager;

/**
 * Entry point: reads connection and mode options from arguments or environment, loads projects and
 * fields, then opens the window.
 */
public class IntegrityAnnex {
	
	public final static String tmpDir = System.getProperty("java.io.tmpdir");
	public final static String fs = System.getProperty("file.separator");

	/**
	 * Launch the application.
	 */
	public static void main(final String[] args) {

		// Must be set before the Logger instance is fetched below.
		System.setProperty("API_LOG_FILE", tmpDir + fs + "BranchExtended.log");

		final Logger logger = Logger.getInstance();

		if(System.getProperty("DEBUG") != null){
			logger.enableDebugLogging();
		}


		/*
		 * use the event dispatching thread
		 * preferred approach to achieving synchronization
		 * between the application's painting thread
		 * Encapsulated EDT into Runnable for invocation later
		 * (i.e. posts to the end of the event queue
		 *   - still processes the pending input events first)
		 */
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {

				//entry point to Integrity API
				//provides basic management (configuration and life cycle) for all sessions
				IntegrityAPI session = null;

				try {

					//initialize temp variables
					String user = null;
					String host = null;
					String id = null;
					Boolean branchProject = false;
					Boolean propagateTraces = false;
					int port = 0;
					Vector<String[]> projects = new Vector<String[]>();
					Vector<String> traces = new Vector<String>();
					Vector<String> relationships = new Vector<String>();
					Vector<String> fields = new Vector<String>();
					Vector<String> issues = new Vector<String>();

					//for each passed in argument
					for(int i=0; i<args.length; i++){

						//if we find "host" in the argument, take the value after "="
						if (args[i].indexOf("host") != -1){
							host = ((args[i].split("="))[1]).trim();
						}else if (args[i].indexOf("user") != -1){
							user = ((args[i].split("="))[1]).trim();
						}else if (args[i].indexOf("port") != -1){
							port = Integer.parseInt(((args[i].split("="))[1]).trim());
						}else if (args[i].indexOf("id") != -1){
							id = ((args[i].split("="))[1]).trim();
						}else if (args[i].indexOf("project") != -1){
							branchProject = true;
						}else if (args[i].indexOf("propagate") != -1){
							propagateTraces = true;
						}
					}//end for

					//fetches from system environment variables if we did not fetch a passed in argument
					if(user == null){
						user = System.getenv("MKSSI_USER");
					}

					if(port == 0){
						// Throws when MKSSI_PORT is unset; the outer catch then ends startup.
						port = Integer.parseInt(System.getenv("MKSSI_PORT"));
					}

					if(host == null){
						host = System.getenv("MKSSI_HOST");
					}

					//collect the issue ids from the environment or from the id argument
					if((id == null) &&
							(!branchProject && propagateTraces ||
									!branchProject && !propagateTraces)){
						int numIds = Integer.parseInt (System.getenv("MKSSI_NISSUE") == null ? "0" : System.getenv("MKSSI_NISSUE"));
						for( int i=0; i<numIds; i++){
							issues.add(System.getenv("MKSSI_ISSUE" + Integer.toString(i)));
						}
					}else if((id != null) &&
							(!branchProject ||
									propagateTraces)){
						// Comma-separated ids are taken without trimming. Example: "12,34" gives
						// ["12","34"].
						String idPieces[] = id.split(",");
						for(int i=0; i<idPieces.length; i++){
							issues.add(idPieces[i]);
						}
					}

					logger.info(issues.toString());
					logger.info(user);
					logger.info(host);
					logger.info(port + "");

					//since we were unable to obtain required values, there is nothing to do.
					if(user == null || host == null || port == 0 
							|| (issues.size() <= 0 && !(branchProject && !propagateTraces))){
						return ;
					}

					//setup the configuration properties
					IntegrityConfiguration cf = new IntegrityConfiguration();
					cf.setApiConnectionType(IntegrityConfiguration.ApiIntegrationPoint.CLIENT);
					cf.setHost(host);
					cf.setPort(port);
					cf.setUser(user);
					// A fixed password is passed in because the connection is of client type.
					cf.setPassword("NOT_REQUIRED");

					// Establish session to IM Server
					session = IntegrityAPI.getClientApi();
					session.setConfiguration(cf);
					// Fills the field and type caches that the tasks read the system field names from.
					session.clientConnect("im", false);
					//if we got here we have everything we need
					//either issue ids or an on the fly project

					//the window will do all of the work
					//from here let's grab all of the projects for the drop down
					//and all of the relationships
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

					//retrieve the projects with their active flag and description
					Command cmdProjects = new Command("im","projects");
					cmdProjects.addOption(new Option("fields", "name,isActive,description"));

					Response resProjects = session.runCommand(cmdProjects);

					WorkItemIterator witProjects = resProjects.getWorkItems();
					while(witProjects.hasNext()){
						WorkItem wi = witProjects.next();

						//if this project is active
						if(wi.getField("isActive") != null && (Boolean)wi.getField("isActive").getValue()){
							//insert the project into the list
							projects.add(new String[]{ wi.getId(), wi.getField("description").getValueAsString()});
						}
					}//end while loop

					resProjects.release();

					//now we want to parse the fields
					Command cmdFields = new Command("im","fields");
					//set the fields
					cmdFields.addOption(new Option("fields","name,trace"));

					Response resFields = session.runCommand(cmdFields);

					WorkItemIterator witFields = resFields.getWorkItems();
					while(witFields.hasNext()){
						WorkItem wi = witFields.next();
						Field f = wi.getField("trace");

						// A null trace flag marks a field that is not a relationship; true marks a
						// trace field, false a plain relationship.
						if(f.getValue() == null){
							fields.add(wi.getId());
						}else if((Boolean)f.getValue()){
							traces.add(wi.getId());
						}else if(!(Boolean)f.getValue()){
							relationships.add(wi.getId());
						}
					}//end while loop
					resFields.release();


					logger.info(traces.toString());

					//create the window
					IntegrityAnnexWindow window = new IntegrityAnnexWindow(
							projects,
							traces,
							relationships,
							fields,
							issues,
							branchProject,
							propagateTraces);

					//show the window
					window.showWindow();


				}catch(Exception e){
					//log the failure and close the session
					logger.exception(e);
					// The session is shut down only on failure; on success the window keeps using
					// it.
					if(session != null){
						try{
							session.shutdown();
						}catch(IntegrityAPIExceptionEx aex){
							logger.exception(aex);
						}
					}
				}

			}//end run
		});//end invoke block
	}//end main method
}//end class definition
