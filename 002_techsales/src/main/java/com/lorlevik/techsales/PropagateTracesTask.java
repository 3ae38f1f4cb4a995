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
 * Background task in three passes: find project documents that have a branch among the selected
 * documents, collect the node ids of the selected documents, then copy each source node's trace
 * links onto its branched node. Log lines go to the text area, and lines starting with "%%" go to
 * the status label.
 */
public class PropagateTracesTask extends SwingWorker<Void,String> {
	private IntegrityAPI session;
	private JTextArea textAreaLog;
	private JLabel lblStatus;
	private JButton doneBtn;
	private Vector<String> issues;
	private Vector<String> sourceProjectDocs = new Vector<String>();
	private String sourceProject;
	private Vector<String> traces;
	private Map<String,String> branchLookup = new HashMap<String,String>();
	private Vector<IntegrityItem> relatedItems = new Vector<IntegrityItem>();
	Logger logger = Logger.getInstance();

	//Constructor
	PropagateTracesTask(JTextArea log, Vector<String> ids, String srcProject, Vector<String> traces, JLabel status, JButton btn){
		textAreaLog = log;
		session = IntegrityAPI.getClientApi();
		issues = ids;
		sourceProject = srcProject;
		this.traces = traces;
		lblStatus = status;
		doneBtn = btn;
		logger.info("traces = " + traces);
		logger.info("srcProject = " + srcProject);
		logger.info("PropagateTracesTask: " + issues.size());
	}

	/** 
	 * Propagate Traces via all documents in a given project to a target list of documents
	 */
	@Override
	protected Void doInBackground() throws Exception {			
		Response res;
		WorkItemIterator wit;
		String nodeId;
		String docId;
		
		// If a project is selected, retrieve all possible documents that have branches.
		//   This will reduce the amount of documents requiring analysis.
		if(sourceProject != null){
			publish("%%Finding all parent documents for " + sourceProject);
			setProgress(0);

			Command cmdProjectItems = new Command("im", "issues"); 
			cmdProjectItems.addOption(new Option("queryDefinition", "((item.segment) and (field[Project] = \"" + sourceProject + "\"))"));

			try {
				res = session.runCommand(cmdProjectItems);
				int numDocs = res.getWorkItemListSize();
				int i = 0;

				publish("\tFound " + numDocs + " documents");

				wit = res.getWorkItems();
				while (wit.hasNext() && !isCancelled()) {
					Item item = wit.next();
					Command cmdViewIssue = new Command("im","viewissue");
					cmdViewIssue.addOption(new Option("showbranches"));
					cmdViewIssue.addSelection(item.getId());
					Response resViewIssue = session.runCommand(cmdViewIssue);

					List<Item> branches = resViewIssue.getWorkItems().next().getField("MKSIssueBranches").getList();
				
					// Loop over all of the branches looking for branches of our target document
					for (int branchIndex = 0; branchIndex < branches.size(); branchIndex++) 
					{
						Item branch = branches.get(branchIndex);
						String branchId = branch.getId();
										
						// Is this branched document in our selected target documents list?
						if (issues.indexOf(branchId) != -1) {
							publish("\t" + branchId + " is a branch of " + item.getId());
							// Inserted at the front, so matching documents end up in reverse of
							// the order the query returned them.
							sourceProjectDocs.add(0,item.getField("ID").getValueAsString());
							publish("\t\t Adding document " + item.getField("ID").getValueAsString());
							// One matching branch is enough to include the document, so the rest
							// of its branches are skipped.
							break;
						}					
					}//next branch
					resViewIssue.release();
					// The percentage comes from the count reported before iterating, e.g. 3 of 4
					// documents gives 75. If the query finds no documents the loop body never
					// runs, so there is no division by zero.
					setProgress(100 * (i+1) / numDocs);
					i++;
				}//next
			}// end try
			catch (APIException aex) {
				IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
				publish("Exception...");
				publish(iException.getMessage());
				logger.exception(iException);
			}
			catch (Exception e) {
				publish("Exception...");
				publish(e.getMessage());
				logger.exception(e);
			}//end try
		}//endif

		
		// Runs even when no project was given. Then sourceProjectDocs stays empty, nothing is
		// added to relatedItems, and the final pass does no edits.
		publish("%%Analyzing Documents To Propagate Traces To");
		setProgress(0);
		
		/* We represent each selected document as a list of its nodes so that we can easily test for membership  
		 * in this list for later when we determine if there are associated nodes in target documents that need to  
		 * have their traces propagated to source items.
		 */
		Vector<String> branchedNodes = new Vector<String>();
					
		/*****************************************************************************************************************
		 * Build up the list of descendant (or branched) items that these target documents are related to.
		 *****************************************************************************************************************
 		 */
		for(int currentIndex=0; currentIndex < issues.size() && !isCancelled(); currentIndex++){
			String branchedDocumentId = issues.get(currentIndex);
			publish("Finding nodes for branched document id " + branchedDocumentId);
			Command cmdViewSegment  = new Command("im","viewsegment");
			cmdViewSegment.addOption(new Option("fields","id"));
			cmdViewSegment.addSelection(branchedDocumentId);	
			logger.info("branchedDocuments id: " + branchedDocumentId );

			try {
				Response resViewSegment = session.runCommand(cmdViewSegment);

				WorkItemIterator wiIterator = resViewSegment.getWorkItems();
				while (wiIterator.hasNext()) {
					WorkItem wi = wiIterator.next();
					nodeId = wi.getId();
					logger.info(nodeId);

					publish("\tNode ID: " +  nodeId);
					branchedNodes.add(nodeId);
				} // end while wiIterator.hasNext()

				resViewSegment.release();
			}//end try
			catch (APIException aex) {
				IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
				publish("Exception...");
				publish(iException.getMessage());
				logger.exception(iException);
			}
			catch (Exception e) {
				publish("Exception...");
				publish(e.getMessage());
				logger.exception(e);
			}//end try

			// Division by issues.size() is only reached inside the loop, so an empty selection
			// never divides by zero.
			setProgress(100 * (currentIndex+1) / issues.size());
		} // End of for(currentIndex


		/*****************************************************************************************************************
		 * Build up a structure that contains all of the items we might need to propagate traces from (ancestors)
		 * from all possible documents (within a project).
		 *****************************************************************************************************************
		 */
		publish("%%Building Map of Relationships and Branches");
		setProgress(0);
		for(int currentIndex=0; currentIndex < sourceProjectDocs.size() && !isCancelled(); currentIndex++){
			docId = sourceProjectDocs.get(currentIndex);
			publish("Finding branched nodes for document id " + docId);
			
			// Prepare the command
			Command cmdViewSegment  = new Command("im","viewsegment");
			// Asks for the id plus every trace field, e.g. traces [A, B] gives "id,A,B", so each
			// node's links come back in a single call.
			StringBuilder fieldList = new StringBuilder("id");
			for(int i=0;i<traces.size(); i++)
				fieldList.append("," + traces.get(i));
			cmdViewSegment.addOption(new Option("fields",fieldList.toString()));
			cmdViewSegment.addSelection(docId);	
			logger.info("doc id: " + docId );

			try {											
				Response resViewSegment = session.runCommand(cmdViewSegment);

				WorkItemIterator wiIterator = resViewSegment.getWorkItems();
				while (wiIterator.hasNext()) {
					WorkItem wi = wiIterator.next();
					nodeId = wi.getId();
					logger.info(nodeId);

					IntegrityItem nodeItem = new IntegrityItem(nodeId);
					List<Item> itemList;

					for(int traceIndex = 0; traceIndex < traces.size(); traceIndex++) 
					{
						// An empty trace list leaves the field unset, and item.getFieldValue later
						// yields no list for it, so that trace is skipped for this node.
						itemList = wi.getField(traces.get(traceIndex)).getList();							
						logger.info(traces.get(traceIndex) + " = " + itemList);
						if(itemList.size() > 0 ) {
							nodeItem.setFieldValue(traces.get(traceIndex),itemList);
							nodeItem.setFlag(true);
						}
					} //end loop over traces

					// Only nodes with at least one non-empty trace are kept for propagation.
					// Branch lookup below still runs for every node, because other items' traces
					// may point at them.
					if(nodeItem.getFlag())
						relatedItems.add(nodeItem);
					
					//check each node of each document to see if it is a branch of nodes in the selected documents
					Command cmdViewIssue = new Command("im","viewissue");
					cmdViewIssue.addOption(new Option("showbranches"));
					cmdViewIssue.addSelection(nodeId);
					Response resViewIssue = session.runCommand(cmdViewIssue);
					List<Item> branches = resViewIssue.getWorkItems().next().getField("MKSIssueBranches").getList();
				
					// Loop over all of the branches looking for branches in our target documents
					for (int branchIndex = 0; branchIndex < branches.size(); branchIndex++) 
					{
						Item branch = branches.get(branchIndex);
						String branchId = branch.getId();
										
						// Is this branched node in one of our selected target documents?
						if (branchedNodes.indexOf(branchId) != -1) 
						{
							publish("\t" + branchId + " is a branch of " + nodeId);
							// Maps the source node to the first of its branches that lies in a
							// selected document. That id is both the edit target and the
							// replacement for trace targets.
							branchLookup.put(nodeId, branchId);
							break;
						}
					}//next branch
					resViewIssue.release();					
				}// end while wiIterator.hasNext()
				resViewSegment.release();
			} //end try
			catch (APIException aex) {
				IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
				publish("Exception...");
				publish(iException.getMessage());
				logger.exception(iException);
			}
			catch (Exception e) {
				publish("Exception...");
				publish(e.getMessage());
				logger.exception(e);
			}//end try
			
			setProgress(100 * (currentIndex+1) / sourceProjectDocs.size());
		}//end loop over sourceProjectDocs

		// Loop over related items and update traces on branched items...
		publish("%%Updating traces on branched items");
		publish("Updating traces on branched items");	
		
		setProgress(0);
		// Maps each trace field to its reverse field. Both directions get a map so that a link
		// added from one side can be recognised when seen from the other.
		HashMap<String,String> relFields = session.getRelationshipFieldPairing();
		
		// A map that keeps track of all of the links.  It allows us to limit the number of API calls
		//  to the server to add traces (e.g. where one item is associated with multiple branches).
		HashMap<String, HashMap<String, List<String>>> linksMap = new HashMap<String, HashMap<String, List<String>>>();
		
		// One map for each relationship...
		for(int traceIndex=0; traceIndex < traces.size(); traceIndex++) {

			linksMap.put(traces.get(traceIndex), new HashMap<String, List<String>>());
			// If a trace field is its own reverse, this put replaces the map created just above
			// with a fresh empty one under the same key. Both directions then share one map.
			linksMap.put(relFields.get(traces.get(traceIndex)), new HashMap<String, List<String>>());
		}
					
		for(int currentIndex=0; currentIndex < relatedItems.size() && !isCancelled(); currentIndex++){
			IntegrityItem item = relatedItems.get(currentIndex);
			// This is null when no branch of the node was found in the selected documents; such a
			// node has nothing to add traces on and is skipped.
			String branchedNodeId = branchLookup.get(item.getId());
	
			publish("\tbranched id " + branchedNodeId + " from id " + item.getId());
			
		 	for(int traceIndex=0; traceIndex < traces.size(); traceIndex++) {

			 	List<Item> itemList = (List<Item>) (item.getFieldValue(traces.get(traceIndex)));
			 	
			 	if(itemList != null && branchedNodeId != null) {
					publish("\t\t" + traces.get(traceIndex));
					
					for(int listItemIndex = 0; listItemIndex < itemList.size(); listItemIndex++)
					{
						logger.info(itemList.get(listItemIndex).toString());
						String actualId = itemList.get(listItemIndex).getId();
						
						// Remember to point to the branched item
						if (branchLookup.get(actualId) != null) {
							actualId = branchLookup.get(actualId);
						}

						// Get current status of links so that we can determine which operations need 
						//  to be done and more importantly, limit the number of API calls to the server to
						//  update the links on branched items.
						String revRel = relFields.get(traces.get(traceIndex));
						HashMap<String, List<String>> revRelMap = linksMap.get(revRel);
					 	HashMap<String, List<String>> fwdRelMap = linksMap.get(traces.get(traceIndex));
						List<String> revItems = revRelMap.get(actualId);
						List<String> fwdItems = fwdRelMap.get(branchedNodeId);
						if(revItems == null)
							revItems = new ArrayList<String>();
						if(fwdItems == null)
							fwdItems = new ArrayList<String>();
							
						// If branched item doesn't already have a trace to the target item, add one 
						if(!revItems.contains(branchedNodeId)) {
							publish("\t\t\t" + actualId);
							
							/**
							 * Add the trace back to the item.
							 */
							Command cmdEditIssue = new Command("im", "editissue");
							cmdEditIssue.addSelection(branchedNodeId);
							cmdEditIssue.addOption(new Option("addRelationships",traces.get(traceIndex) + ":" + actualId));

							try {
								Response resEditIssue = session.runCommand(cmdEditIssue);
								resEditIssue.release();
							} 
							catch (IntegrityAPIExceptionEx aex) {
								publish("Exception...");
								publish(aex.getMessage());
								logger.exception(aex);
							}
							catch (Exception e) {
								publish("Exception...");
								publish(e.getMessage());
								logger.exception(e);
							}//end try		
														
						}//end if
						else logger.info("Item " + branchedNodeId + " is already related to " + actualId + " via the " + revRel + " field!");
											
						// If we are going to propagate the trace on the branched item, then the actual item will have a corresponding reverse trace
						if(!revItems.contains(branchedNodeId))
							revItems.add(branchedNodeId);
						// revItems may be a new list, so it is stored back. Putting the map back
						// into linksMap does not change anything, since it is the same map object.
						revRelMap.put(actualId, revItems);
						linksMap.put(revRel, revRelMap);
						
						if(!fwdItems.contains(actualId))
							fwdItems.add(actualId);
						fwdRelMap.put(branchedNodeId, fwdItems);
						linksMap.put(traces.get(traceIndex), fwdRelMap);	
		 			} // loop over linked items	 
				}
		 	}//end loop over traces
		 	
			setProgress(100 * (currentIndex+1) / relatedItems.size());
		} // End of for(currentIndex
		
		publish("%%Complete!");
		publish("Complete!");
		return null;
	}

	@Override
	protected void process(List<String> chunks) {
		// Chunks arrive on the event dispatch thread, possibly several publish calls batched
		// together. Null lines are ignored.
		for(String logLine : chunks)
		{
			if(logLine != null){
				if(logLine.startsWith("%%"))
					lblStatus.setText(logLine.substring(2));
				else
					textAreaLog.append(logLine + "\n");
			}
		}
	}

	@Override
	protected void done()
	{
		// Runs on the event dispatch thread after doInBackground ends, including after
		// cancellation or an exception.
		doneBtn.setText("Close");
	}	
}
