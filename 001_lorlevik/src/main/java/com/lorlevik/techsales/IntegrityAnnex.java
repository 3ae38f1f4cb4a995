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

public class IntegrityAnnex {

  public final static String tmpDir = System.getProperty("java.io.tmpdir");
  public final static String fs = System.getProperty( "file.separator" );

  public static void main(String[] args)
  {
    System.setProperty("API_LOG_FILE", tmpDir + fs + "BranchExtended.log");
    Logger logger = Logger.getInstance();
    if (System.getProperty("DEBUG") != null)
      logger.enableDebugLogging();
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        IntegrityAPI session = null;

        try
        {
          String user = null;
          String host = null;
          String id = null;
          Boolean branchProject = false;
          int port = 0;
          Vector<String[]> projects = new Vector<String[]>();
          Vector<String> traces = new Vector<String>();
          Vector<String> relationships = new Vector<String>();
          Vector<String> fields = new Vector<String>();
          Vector<String> issues = new Vector<String>();
          // Arguments are matched by substring in this order, so any argument containing "host" is
          // taken as the host even if it also contains "id" or "port"; a value is whatever follows
          // the first "=", and an argument with no "=" throws.
          for( int i=0; i<args.length; i++ )
          {
            if( args[i].indexOf("host") != -1 )
              host = args[i].split("=")[1].trim();
            else if( args[i].indexOf("user") != -1 )
              user = args[i].split("=")[1].trim();
            else if( args[i].indexOf("port") != -1 )
              port = Integer.parseInt(args[i].split("=")[1].trim());
            else if( args[i].indexOf("id") != -1 )
              id = args[i].split("=")[1].trim();
            else if( args[i].indexOf("project") != -1 )
              branchProject = true;
          }
          if( user == null )
            user = System.getenv("MKSSI_USER");
          // With no port argument, MKSSI_PORT must be set, since parsing a missing value throws
          // and ends the task in the catch below.
          if( port == 0 )
            port = Integer.parseInt(System.getenv("MKSSI_PORT"));
          if( host == null )
            host = System.getenv("MKSSI_HOST");
          // Issue ids come from the command line only when "id=" was given; otherwise the
          // MKSSI_ISSUE0..MKSSI_ISSUE(n-1) variables are read, with n from MKSSI_NISSUE, for
          // example 2 yields MKSSI_ISSUE0 and MKSSI_ISSUE1.
          if( id == null && !branchProject )
          {
            int numIds = Integer.parseInt((System.getenv("MKSSI_NISSUE") == null) ? "0" : System.getenv("MKSSI_NISSUE"));
            for( int i=0; i<numIds; i++ )
              issues.add(System.getenv("MKSSI_ISSUE" + Integer.toString(i)));
          }
          else if( id != null && !branchProject )
          {
            String[] ids = id.split(",");
            for( int i=0; i<ids.length; i++ )
              issues.add(ids[i]);
          }
          logger.info(issues.toString());
          logger.info(user);
          logger.info(host);
          logger.info(String.valueOf(port));
          // Without a user, host and port, or without issues when not in project mode, the tool
          // exits quietly before any connection is made.
          if( user == null || host == null || port == 0 || (issues.size() <= 0 && !branchProject) )
            return;

	        IntegrityConfiguration cf = new IntegrityConfiguration();
          cf.setApiConnectionType(IntegrityConfiguration.ApiIntegrationPoint.CLIENT);
	        cf.setHost(host);
	        cf.setPort(port);
	        cf.setUser(user);
	        cf.setPassword("NOT_REQUIRED");
	        session = IntegrityAPI.getClientApi();
	        session.setConfiguration(cf);

          // The look and feel is set after connecting but before the window is built, so the
          // window picks it up.
          session.clientConnect("im", false);
          UIManager.setLookAndFeel(
            UIManager.getSystemLookAndFeelClassName());
          Command cmdProjects = new Command("im", "projects");
          cmdProjects.addOption(new Option("fields", "name,isActive,description"));
          Response resProjects = session.runCommand(cmdProjects);
          for (WorkItemIterator witProjects = resProjects.getWorkItems(); witProjects.hasNext(); )
          {
            WorkItem wi = witProjects.next();
            // Only active projects are listed; each entry pairs the project id with its
            // description.
            if (wi.getField("isActive") != null && (Boolean)wi.getField("isActive").getValue() == true )
              projects.add( new String[] { wi.getId(), wi.getField("description").getValueAsString() } );
          }
          resProjects.release();

          Command cmdFields = new Command("im", "fields");
          cmdFields.addOption(new Option("fields", "name,trace"));
          Response resFields = session.runCommand(cmdFields);
          for (WorkItemIterator witFields = resFields.getWorkItems(); witFields.hasNext(); )
          {
            WorkItem wi = witFields.next();
            // Fields are sorted by their trace flag: no value means a plain field, true a trace
            // field, false a relationship field.
            Field f = wi.getField("trace");
            if( f.getValue() == null )
              fields.add(wi.getId());
            else if( (Boolean)f.getValue() == true )
              traces.add(wi.getId());
            else if( (Boolean)f.getValue() == false )
              relationships.add(wi.getId());
          }
          resFields.release();

          logger.info(traces.toString());

          // The window receives every list collected here and runs on the event thread, which is
          // why the whole setup is queued with invokeLater.
          IntegrityAnnexWindow window = new IntegrityAnnexWindow(
            projects, traces, relationships, fields, issues, branchProject
          );
          window.showWindow();

        }
        catch (Exception e)
        {
          logger.exception(e);
          // The session is shut down only when startup fails; after a successful start it stays
          // open for the window.
          if (session != null)
            try
            {
              session.shutdown();
            }
            catch( IntegrityAPIExceptionEx aex )
            {
              logger.exception(aex);
            }
        }
      }
    });
  }

}
