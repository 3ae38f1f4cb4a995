package com.lorlevik.techsales;

import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.response.APIException;
import com.mks.api.response.Item;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.lorlevik.integrity.api.IntegrityAPI;
import com.lorlevik.integrity.api.IntegrityAPIExceptionEx;
import com.lorlevik.integrity.api.IntegrityField;
import com.lorlevik.integrity.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * An instance of this class will be run by the GUI thread to interact with the
 * Integrity Client, branch documents into a destination project and re-create
 * the trace relationships on the branched items.
 * Upon completion the done button is set to "Close".
 *
 */
public class BranchDocumentTask extends SwingWorker<Void, String> {
    /**
     * Background job that branches documents into a destination project and re-creates their trace
     * relationships between the branched nodes.
     */
    private IntegrityAPI session;
    private JTextArea textAreaLog;
    private JLabel lblStatus;
    private JButton doneBtn;

    private Vector<String> issues;
    private String destinationProject;
    private String sourceProject;
    private Vector<String> traces;

    private Map<String, String> branchLookup = new HashMap<String, String>();
    private Vector<IntegrityItem> relatedItems = new Vector<IntegrityItem>();

    Logger logger = Logger.getInstance();

    /**
     * Constructor for BranchDocumentTask.
     *
     * \param log A reference to a JTextArea widget for status
     * information.  This widget will be updated with status by the
     * Swing event dispatching thread and a reference is stored here
     * for that purpose.
     * \param ids The list of ids grabbed from the project.
     * \param srcProject The source Project to be branched.
     * \param destProject The Project the above would branch to.
     */
    BranchDocumentTask(JTextArea log, Vector<String> ids, String srcProject, String destProject, Vector<String> t, JLabel status, JButton btn) {
        textAreaLog = log;
        session = IntegrityAPI.getClientApi();
        issues = ids;
        destinationProject = destProject;
        sourceProject = srcProject;
        traces = t;
        lblStatus = status;
        doneBtn = btn;

        if (sourceProject != null) {
            // When a source project is given, the supplied ids are discarded and the documents are
            // found again by query in the next step.
            issues.clear();
        }

        logger.info("traces = "+t);
        logger.info("srcProject = "+srcProject);
        logger.info("BranchDocumentTask: " + destProject);
        logger.info("BranchDocumentTask: " + issues.size());
    }

    //
    // Branch the documents, then re-create their trace relationships on the
    // branched items.  Status lines are published as Strings; lines starting
    // with %% go to the status label.
    //
    @Override
    protected Void doInBackground() throws Exception {
        // Stays null unless a source project is given; it holds the destination's backing item id
        // and is written into each branched document's Documents field.
        String projectItemId = null;
        Vector<String> branchedDocuments = new Vector<String>();

        //
        // Copy the source project if destination project does not exist
        //
        if (sourceProject != null) {
            com.lorlevik.integrity.api.IntegrityItem destProjectItem = session.getBackingItem(destinationProject);
            // The backing project item is copied only when the destination has none yet; otherwise
            // the existing one is reused.
            if (destProjectItem == null) {
                publish("%%Copying backing Project for " + sourceProject);
                setProgress(0);
                com.lorlevik.integrity.api.IntegrityItem projectItem = session.getBackingItem(sourceProject);
                if (projectItem != null) {
                    List<IntegrityField> fields = new ArrayList<IntegrityField>();
                    fields.add(new IntegrityField(session.getProjectFieldName(), destinationProject));
                    fields.add(new IntegrityField("Original Project", ""+projectItem.getId()));
                    projectItemId = session.copyItem(""+projectItem.getId(), projectItem.getField(session.getTypeFieldName()), fields, true);
                    logger.info("Successfully created project copy " + projectItemId);
                    publish("Successfully created project copy " + projectItemId);
                }
            } else {
                projectItemId = String.valueOf(destProjectItem.getId());
                logger.info("Destination project item id = " + projectItemId);
                publish("Found destination project item id " + projectItemId);
            }
        }

        //
        // Find all items in the source project if supplied
        //
        if (sourceProject != null) {
            publish("%%Finding all documents for " + sourceProject);
            setProgress(0);
            Command cmdProjectItems = new Command("im", "issues");
            cmdProjectItems.addOption(new Option("queryDefinition", "((item.segment) and (field[" + "Project" + "] = \"" + sourceProject + "\"))"));
            try {
                Response res = session.runCommand(cmdProjectItems);
                int numDocs = res.getWorkItemListSize();
                int i = 0;
                publish("\tFound " + numDocs + " documents");
                WorkItemIterator wit = res.getWorkItems();
                while (wit.hasNext() && !isCancelled()) {
                    Item item = wit.next();
                    // Inserting at index 0 puts the ids in reverse query order.
                    issues.add(0, item.getField("ID").getValueAsString());
                    publish("\t" + item.getField("ID").getValueAsString());
                    // numDocs is nonzero whenever this line runs, since the loop only runs when
                    // there are items; e.g. item 3 of 4 gives 75.
                    setProgress(100 * (i + 1) / numDocs);
                    i++;
                }
            } catch (APIException aex) {
                IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
                publish("Exception...");
                publish(iException.getMessage());
                logger.exception(iException);
            } catch (Exception e) {
                publish("Exception...");
                publish(e.getMessage());
                logger.exception(e);
            }
        }

        //
        // Branch all documents
        //
        publish("%%Branching Documents");
        setProgress(0);
        for (int i = 0; i < issues.size() && !isCancelled(); i++) {
            logger.info("index = "+i);
            Command cmdBranch = new Command("im", "branchsegment");
            cmdBranch.addOption(new Option("project", destinationProject));
            cmdBranch.addOption(new Option("yes"));
            cmdBranch.addSelection(issues.get(i));
            logger.info("issue id: "+issues.get(i));
            try {
                Response resBranch = session.runCommand(cmdBranch);
                // Takes the new document id from the first work item's result; a failed branch is
                // only reported and that document is left out of later steps.
                String newDocumentId = resBranch.getWorkItems().next().getResult().getPrimaryValue().toString();
                logger.info(newDocumentId);
                publish("Branched " + issues.get(i) + " to " + destinationProject + ", new id = " + newDocumentId);
                branchedDocuments.add(newDocumentId);
                resBranch.release();
            } catch (APIException aex) {
                IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
                publish("Exception...");
                publish(iException.getMessage());
                logger.exception(iException);
            } catch (Exception e) {
                publish("Exception...");
                publish(e.getMessage());
                logger.exception(e);
            }
            setProgress(100 * (i + 1) / issues.size());
        }

        //
        // Loop over the branched documents and get their nodes
        //
        publish("%%Analyzing Branched Documents");
        setProgress(0);
        // Every node id in every branched document; used below to tell which branch of a source
        // node belongs to this run.
        Vector<String> branchedNodes = new Vector<String>();
        for (int i = 0; i < branchedDocuments.size() && !isCancelled(); i++) {
            String id = branchedDocuments.get(i);
            publish("Finding nodes for branched document id " + id);

            Command cmdViewSegment = new Command("im", "viewsegment");
            cmdViewSegment.addOption(new Option("fields", "id"));
            cmdViewSegment.addSelection(id);
            logger.info("branchedDocuments id: "+id);

            try {
                Response resViewSegment = session.runCommand(cmdViewSegment);

                WorkItemIterator wiIterator = resViewSegment.getWorkItems();
                while (wiIterator.hasNext()) {
                    WorkItem wi = wiIterator.next();
                    String nodeId = wi.getId();
                    logger.info(nodeId);
                    publish("\tNode ID: " + nodeId);
                    branchedNodes.add(nodeId);
                }
                resViewSegment.release();

                //
                // Initialize the Documents Field
                //
                if (projectItemId != null) {
                Command cmdEditSegment = new Command("im", "editissue");
                cmdEditSegment.addOption(new Option("field", "Documents=" + projectItemId));
                cmdEditSegment.addSelection(id);
                Response resEditSegment = session.runCommand(cmdEditSegment);
                resEditSegment.release();
                }

            } catch (APIException aex) {
                IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
                publish("Exception...");
                publish(iException.getMessage());
                logger.exception(iException);
            } catch (Exception e) {
                publish("Exception...");
                publish(e.getMessage());
                logger.exception(e);
            }
            setProgress(100 * (i + 1) / branchedDocuments.size());
        }

        //
        // Loop over the source documents and map their nodes to the branched nodes
        //
        publish("%%Building Map of Relationships and Branches");
        setProgress(0);
        // Walks the source documents, not the branched ones, recording each node's trace field
        // values and which branched node it became.
        for (int i = 0; i < issues.size() && !isCancelled(); i++) {
            String id = issues.get(i);
            publish("Finding branched nodes for document id " + id);
            Command cmdViewSegment = new Command("im", "viewsegment");
            StringBuilder fieldList = new StringBuilder("id");
            // Requests only the id plus each configured trace field, so getField below finds each
            // trace on every node.
            for (int y = 0 ; y < traces.size(); y++) {
                fieldList.append(","+traces.get(y));
            }
            cmdViewSegment.addOption(new Option("fields", fieldList.toString()));
            cmdViewSegment.addSelection(id);
            logger.info("doc id: "+id);

            try {
                Response resViewSegment = session.runCommand(cmdViewSegment);
                WorkItemIterator wiIterator = resViewSegment.getWorkItems();
                while (wiIterator.hasNext()) {

                    WorkItem wi = wiIterator.next();
                    String nodeId = wi.getId();
                    logger.info(nodeId);

                    // create a node object
                    IntegrityItem nodeItem = new IntegrityItem(nodeId);

                    // loop over all trace fields
                    for (int y = 0; y < traces.size(); y++) {
                        // get the requirements associated with the node
                        List<Item> itemList = wi.getField(traces.get(y)).getList();
                        logger.info(traces.get(y) + " = " + itemList);
                        if (itemList.size() > 0) {
                            //
                            // Add field value for the node traces field to the item
                            // Set the flag to TRUE
                            //
                            nodeItem.setFieldValue(traces.get(y), itemList);
                            // The flag marks nodes with at least one trace, so only those are
                            // re-linked later.
                            nodeItem.setFlag(true);
                        }
                    }

                    //
                    // If flag was set, add the node to the named array
                    //
                    if (nodeItem.getFlag()) {
                        relatedItems.add(nodeItem);
                    }

                    //
                    // Now get the nodes branches
                    //
                    Command cmdViewIssue = new Command("im", "viewissue");
                    cmdViewIssue.addOption(new Option("showbranches"));
                    cmdViewIssue.addSelection(nodeId);
                    Response resViewIssue = session.runCommand(cmdViewIssue);

                    List<Item> branches = resViewIssue.getWorkItems().next().getField("MKSIssueBranches").getList();
                    for (int y = 0; y < branches.size(); y++) {
                        Item branch = branches.get(y);
                        String branchId = branch.getId();
                        // A node may have branches in other projects; the first branch found among
                        // this run's branched nodes is taken, and the rest are ignored.
                        if (branchedNodes.indexOf(branchId) != -1) {
                            publish("\t" + branchId + " is a branch of " + nodeId);
                            branchLookup.put(nodeId, branchId);
                            break;
                        }
                    }
                    resViewIssue.release();
                }
                resViewSegment.release();
            } catch (APIException aex) {
                IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
                publish("Exception...");
                publish(iException.getMessage());
                logger.exception(iException);
            } catch (Exception e) {
                publish("Exception...");
                publish(e.getMessage());
                logger.exception(e);
            }
            setProgress(100 * (i + 1) / issues.size());
        }

        //
        // Update the relationships on the all nodes of the branched document
        //
        publish("%%Updating traces on branched items");
        publish("Updating traces on branched items");
        setProgress(0);
        // Maps each trace field to its reverse field, so a link added on one side can be recorded
        // as seen from the other end.
        HashMap<String, String> relFields = session.getRelationshipFieldPairing();
        HashMap<String, HashMap<String, List<String>>> linksMap = new HashMap<String, HashMap<String, List<String>>>();
        for (int i = 0; i < traces.size(); i++) {
            linksMap.put(traces.get(i), new HashMap<String, List<String>>());
            // Both directions get their own cache, keyed first by field name and then by item id.
            linksMap.put(relFields.get(traces.get(i)), new HashMap<String, List<String>>());
        }

        //
        // Loop over all related items
        //
        for (int i = 0; i < relatedItems.size() && !isCancelled(); i++) {
            IntegrityItem item = relatedItems.get(i);

            // Null when no branched node was found for this source node; the edits below then run
            // with a null selection.
            String branchedNodeId = branchLookup.get(item.getId());
            publish("\tbranched id " + branchedNodeId + " from id " + item.getId());

            //
            // Loop over all trace fields
            //
            for (int y = 0; y < traces.size(); y++) {
                List<Item> itemList = (List<Item>) item.getFieldValue(traces.get(y));
                if (itemList != null) {
                    publish("\t\t" + traces.get(y));
                    //
                    // Loop over all linked items of the source branch
                    //
                    for (int z = 0; z < itemList.size(); z++) {
                        logger.info(itemList.get(z).toString());
                        String actualId = itemList.get(z).getId();
                        // Targets that were branched in this run are redirected to their branch;
                        // the rest stay linked to the original item.
                        if (branchLookup.get(actualId) != null) {
                            actualId = branchLookup.get(actualId);
                        }

                        //
                        // Get forward and reverse maps
                        //
                        String revRel = relFields.get(traces.get(y));
                        HashMap<String, List<String>> revRelMap = linksMap.get(revRel);
                        HashMap<String, List<String>> fwdRelMap = linksMap.get(traces.get(y));
                        List<String> revItems = revRelMap.get(actualId);
                        List<String> fwdItems = fwdRelMap.get(branchedNodeId);
                        if (revItems == null) {
                            revItems = new ArrayList<String>();
                        }
                        if (fwdItems == null) {
                            fwdItems = new ArrayList<String>();
                        }

                        //
                        // Update the relationships on both ends
                        //
                        if (!revItems.contains(branchedNodeId)) {
                            //
                            // Not already related
                            //
                            publish("\t\t\t" + actualId);
                            Command cmdEditIssue = new Command("im", "editissue");
                            cmdEditIssue.addSelection(branchedNodeId);
                            cmdEditIssue.addOption(new Option("addRelationships", traces.get(y)+ ":" + actualId));
                            try {
                                Response resEditIssue = session.runCommand(cmdEditIssue);
                                resEditIssue.release();
                            } catch (IntegrityAPIExceptionEx aex) {
                                publish("Exception...");
                                publish(aex.getMessage());
                                logger.exception(aex);
                            } catch (Exception e) {
                                publish("Exception...");
                                publish(e.getMessage());
                                logger.exception(e);
                            }
                        } else {
                            //
                            // This item is already related to the other item we are linking
                            //
                            logger.info("Item " + branchedNodeId + " is already related to " + actualId +" via the "+revRel + " field!");
                        }

                        //
                        // Update the cached mapping
                        // Reverse map
                        //
                        if(!revItems.contains(branchedNodeId))
                            revItems.add(branchedNodeId);
                        revRelMap.put(actualId, revItems);
                        linksMap.put(revRel, revRelMap);

                        //
                        // Forward map
                        //
                        if(!fwdItems.contains(actualId))
                            fwdItems.add(actualId);
                        fwdRelMap.put(branchedNodeId, fwdItems);                
                        linksMap.put(traces.get(y), fwdRelMap);
                    }
                }
            }
            // relatedItems is nonempty whenever this runs, so the division cannot be by zero.
            setProgress(100 * (i + 1) / relatedItems.size());
        }
        publish("%%Complete!");
        publish("Complete!");

        // In this case, nothing to return, so return Void.
        return null;
    }

    //
    // The process method will handle displaying messages from
    // the session.
    //
    @Override
    protected void process(List<String> chunks) {
        //
        // Print the returned data to the logging window
        //
        for (String logLine : chunks) {
            // check for control code
            if (logLine.startsWith("%%")) {
                // Lines prefixed "%%" update the status label with the prefix removed; every other
                // line goes to the log area.
                lblStatus.setText(logLine.substring(2));
            } else {
                textAreaLog.append(logLine + "\n");
            }
        }
    }
    
    //
    // Allow user to close app
    //
    @Override
    protected void done() {
    	// done runs on the event thread after the job ends, including after cancellation or an
    	// exception.
    	doneBtn.setText("Close");
    }
}
