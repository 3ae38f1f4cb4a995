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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;



/**
 * Background worker that branches documents into the destination project, then re-points trace
 * relationships of the branched nodes at the branched copies of their related items. Lines
 * starting with "%%" are published as status text, all others as log lines.
 */
public class BranchDocumentTask extends SwingWorker<Void, String> {

	private IntegrityAPI session;
	private JTextArea textAreaLog;
	private JLabel lblStatus;
	private JButton doneBtn;
	private Vector<String> issues;
	private String destinationProject;
	private String sourceProject;
	private Vector<String> traces;
	/** The documents are branched as of this date; null branches them as they are now. */
	private Date asOf;
	private Map<String, String> branchLookup = new HashMap<String, String>();
	private Vector<IntegrityItem> relatedItems = new Vector<IntegrityItem>();
	Logger logger = Logger.getInstance();
	
    /**
     * When srcProject is non-null, the passed ids vector is cleared and later refilled with every
     * segment of that project, so the caller's vector is changed in place.
     */
    BranchDocumentTask(JTextArea log, 
    		Vector<String> ids, 
    		String srcProject,
    		String destProject, 
    		Vector<String> traces, 
    		Date asOf,
    		JLabel status, 
    		JButton btn) {
        this.textAreaLog = log;
        this.session = IntegrityAPI.getClientApi();
        this.issues = ids;
        this.destinationProject = destProject;
        this.sourceProject = srcProject;
        this.traces = traces;
        this.asOf = asOf;
        this.lblStatus = status;
        this.doneBtn = btn;
        
        //if we have a srcProject as param, it means we are not processing 
        // a set of issues
        if(this.sourceProject != null){
        	// we need to find all (:item.segment) of the sourceProject
        	// before we move on with anything.
        	issues.clear();
        }
        logger.info("traces = " + traces);
        logger.info("srcProject = " + srcProject);
        
        logger.info("BranchDocumentTask: " + destProject);
        logger.info("BranchDocumentTask: " + issues.size());

    	
    }
	
	@Override
	protected Void doInBackground() throws Exception {
		
		String newDocumentId;
		String projectItemId = null;
		com.lorlevik.integrity.api.IntegrityItem projectItem;
		com.lorlevik.integrity.api.IntegrityItem destProjectItem;
		Vector<String> branchedDocuments = new Vector<String>();
		
		String nodeId;
		String docId;
		
		//when branching a whole project, copy the project item and collect its documents first
		if(this.sourceProject != null){
			
			// A backing item already in the destination is reused rather than copied again, so
			// repeated runs do not create duplicate project items.
			destProjectItem = this.session.getBackingItem(this.destinationProject);
			
			//if the destination project item does not exist
			if(destProjectItem == null){
				
				publish("%%Copying backing Project for " + this.sourceProject);
				setProgress(0);

				projectItem = this.session.getBackingItem(this.sourceProject);
				
				//the project we are copying from could have been moved/deleted
				if(projectItem != null){
					List<IntegrityField> fields = new ArrayList<IntegrityField>();
					fields.add(new IntegrityField(this.session.getProjectFieldName(),this.destinationProject));
					// The copy keeps the id of the source project item in "Original Project",
					// linking the copy back to its origin.
					fields.add(new IntegrityField("Original Project",projectItem.getId() + ""));
					
					projectItemId = this.session.copyItem(projectItem.getId()+"", projectItem.getField(this.session.getTypeFieldName()), fields, true);
					
					logger.info("Successfully created project copy " + projectItemId);
					publish("Successfully created project copy " + projectItemId);
				}
			}else{
				projectItemId = destProjectItem.getId() + "";
				
				logger.info("Destination project item id = " + projectItemId);
				publish("Found destination project item id " + projectItemId);
			}

			publish("%%Finding all documents for " + this.sourceProject);
			setProgress(0);
			
			//find all documents (segments) of the source project
			Command cmdProjectItems = new Command("im", "issues");
			// The project name is inserted between quotes in the query as it stands.
			cmdProjectItems.addOption(new Option("queryDefinition", "((item.segment) and (field[Project] = \"" + this.sourceProject + "\"))"));
			
			try {
			
				Response res = this.session.runCommand(cmdProjectItems);
			
				int numDocs = res.getWorkItemListSize();
				
				int i = 0;
				
				publish("\tFound " + numDocs + " documents");
				
				WorkItemIterator wit = res.getWorkItems();
					
				while(wit.hasNext() && !isCancelled()){
					Item item = wit.next();
					// Each found id is inserted at the front, so documents are branched in the
					// reverse of the query order.
					this.issues.add(0, item.getField("ID").getValueAsString());
					publish("\t" + item.getField("ID").getValueAsString());
					
					// Loop only runs when numDocs is at least one, so the division never sees
					// zero. Example: 4 documents give 25, 50, 75, 100.
					setProgress((100 * (i+1)) / numDocs);
					i++;
				}
				res.release();
			}catch(APIException aex){
				IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
				publish("Exception...");
				publish(iException.getMessage());
				logger.exception(iException);
			}catch(Exception e){
				publish("Exception...");
				publish(e.getMessage());
				logger.exception(e);
			}
		}
		
		publish("%%Branching Documents");
		setProgress(0);
		
		// A failed branch is logged and skipped, so branchedDocuments can hold fewer ids than
		// issues and its indexes do not line up with issues.
		for(int i=0; i<this.issues.size() && !isCancelled(); i++){
			
			logger.info("index = " + i);
			
			//branch each document into the destination project
			Command cmdBranch = new Command("im", "branchsegment");
			cmdBranch.addOption(new Option("project", this.destinationProject));
			cmdBranch.addOption(new Option("yes"));
			if(this.asOf != null){
				cmdBranch.addOption(new Option("asOf", new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US).format(this.asOf)));
			}
			cmdBranch.addSelection(this.issues.get(i));
	
	        logger.info("issue id: " + this.issues.get(i));
			
			try {
			
				Response resBranch = session.runCommand(cmdBranch);
				
				// Only the first work item's result is read; its primary value is taken as the new
				// document id.
				newDocumentId = resBranch.getWorkItems().next().getResult().getPrimaryValue().toString();
				logger.info(newDocumentId);
				
				publish("Branched " + this.issues.get(i) + " to " + this.destinationProject + ", new id = " + newDocumentId);
				
				branchedDocuments.add(newDocumentId);
				
				resBranch.release();
			}catch(APIException aex){
				IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
				publish("Exception...");
				publish(iException.getMessage());
				logger.exception(iException);
			}catch(Exception e){
				publish("Exception...");
				publish(e.getMessage());
				logger.exception(e);
			}
			
			// With issues empty the loop body never runs, so this division by size is never
			// reached with zero.
			setProgress((100 * (i+1)) / this.issues.size());
		}//end for on issues
		
		//update the progress bar
		publish("%%Analyzing Branched Documents");
		setProgress(0);
		
		Vector<String> branchedNodes = new Vector<String>();
		
		//for each branched document, collect its node ids
		for(int i=0; i<branchedDocuments.size() && !isCancelled(); i++){
			
			//for this branched document, we need to find the node ids
			String branchedDocumentId = branchedDocuments.get(i);
			publish("Finding nodes for branched document id " + branchedDocumentId);
			Command cmdViewSegment;
			
			cmdViewSegment = new Command("im","viewsegment");
			//set the fields
			String fieldList = "id";
			
			cmdViewSegment.addOption(new Option("fields",fieldList));
			cmdViewSegment.addSelection(branchedDocumentId);
			
			logger.info("branchedDocuments id: " + branchedDocumentId);
			try{
				//run the cmd
				Response resViewSegment = session.runCommand(cmdViewSegment);
				
				// iterate over the nodes
				WorkItemIterator wiIterator = resViewSegment.getWorkItems();
				while(wiIterator.hasNext()){
					
					WorkItem wi = wiIterator.next();
					
					nodeId = wi.getId();
					
					logger.info(nodeId);
					publish("\tNode ID: " + nodeId);
					
					// Node ids of all branched documents are pooled here so the branch lookup
					// below can tell which branches this run produced.
					branchedNodes.add(nodeId);
				}	
				
				resViewSegment.release();
				
				// Stays null when the source project item was missing, in which case the branched
				// documents are not attached to any project item.
				if(projectItemId != null){
					//we need to associate the branched document to the copy of the project item
					
					Command cmdEditSegment = new Command("im", "editissue");
					cmdEditSegment.addOption(new Option("field", "Documents=" + projectItemId));
					cmdEditSegment.addSelection(branchedDocumentId);

					Response resEditSegment = session.runCommand(cmdEditSegment);
					resEditSegment.release();
				}
				
			}catch(APIException aex){
				IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
				publish("Exception...");
				publish(iException.getMessage());
				logger.exception(iException);
			}catch(Exception e){
				publish("Exception...");
				publish(e.getMessage());
				logger.exception(e);
			}
			
			setProgress((100 * (i+1)) / branchedDocuments.size());
				
		}//end for on branchedDocuments

		
		publish("%%Building Map of Relationships and Branches");
		setProgress(0);
		
		// Second pass over the source documents: records nodes with non-empty trace fields and
		// maps each node to its branch from this run.
		for(int i=0; i<this.issues.size() && !isCancelled(); i++){
			
			//for this source document, find its nodes, their traces and their branches
			docId = this.issues.get(i);
			publish("Finding branched nodes for document id " + docId);
			Command cmdViewSegment;
			
			cmdViewSegment = new Command("im","viewsegment");
			//set the fields
			String fieldList = "id";
			
			// Trace field names are appended to "id". Example: traces [A, B] give "id,A,B".
			for(int j=0; j<this.traces.size(); j++){
				fieldList += "," + this.traces.get(j);	
			}
			cmdViewSegment.addOption(new Option("fields",fieldList));
			cmdViewSegment.addSelection(docId);
			
	        
			logger.info("doc id: " + docId);
			try{
				//run the cmd
				Response resViewSegment = session.runCommand(cmdViewSegment);
				
				// iterate over the nodes
				WorkItemIterator wiIterator = resViewSegment.getWorkItems();
				while(wiIterator.hasNext()){
					
					WorkItem wi = wiIterator.next();
					
					nodeId = wi.getId();
					
					logger.info(nodeId);
					
					IntegrityItem nodeItem = new IntegrityItem(nodeId);
		        	//for each trace being followed
					for(int j=0; j<traces.size();j++){
						List<Item> itemList = wi.getField(this.traces.get(j)).getList();
						logger.info(traces.get(j) + " = " + itemList);
		        	
						if(itemList.size() > 0){
							//remember the related items of this trace field
							nodeItem.setFieldValue(traces.get(j), itemList);
							// The flag marks nodes with at least one related item; only flagged
							// nodes are kept for the trace update.
							nodeItem.setFlag(true);
						}
		        	}//end for
		        
					if(nodeItem.getFlag()){
						this.relatedItems.add(nodeItem);
					}
					
					Command cmdViewIssue = new Command("im", "viewissue");
					cmdViewIssue.addOption(new Option("showbranches"));
					cmdViewIssue.addSelection(nodeId);
					
					Response resViewIssue = session.runCommand(cmdViewIssue);
					List<Item> branches = resViewIssue.getWorkItems().next().getField("MKSIssueBranches").getList();
					for(int j=0;j<branches.size();j++){
						Item branch = branches.get(j);
						String branchId = branch.getId();
						//check to see if we branched this one
						if(branchedNodes.indexOf(branchId) != -1){
							publish("\t" + branchId + " is a branch of " + nodeId);
							branchLookup.put(nodeId, branchId);
							break;
						}
							
					}
					resViewIssue.release();
				}
				resViewSegment.release();
				
			}catch(APIException aex){
				IntegrityAPIExceptionEx iException = IntegrityAPIExceptionEx.create("APIException", aex);
				publish("Exception...");
				publish(iException.getMessage());
				logger.exception(iException);
			}catch(Exception e){
				publish("Exception...");
				publish(e.getMessage());
				logger.exception(e);
			}
			
			setProgress((100 * (i+1)) / issues.size());
				
		}//end for on issues


		publish("%%Updating traces on branched items");
		publish("Updating traces on branched items");
		setProgress(0);
		
		//for each related branched item
		//	for each relationship field
		//		for each item in said relationship field
		//			issue an editissue on the branched document to 
		//			point to the branched item
		
		//now that we have two sections, the document on the branch segment and the related items,
		//we need to sync the two up and push back relationships into the branched items
		String branchedNodeId;
		IntegrityItem item;
		
		HashMap<String,String> relFields = this.session.getRelationshipFieldPairing();
		
		//maintain local array of related items for tracking
		HashMap<String,HashMap<String,List<String>>> linksMap = 
												new HashMap<String,HashMap<String,List<String>>>();
		
		String revRel;
		String actualId;
		
		// Both each trace field and its paired reverse field get a map, since edits are recorded
		// under both names.
		for(int j=0; j<this.traces.size(); j++){
			linksMap.put(this.traces.get(j), new HashMap<String,List<String>>());
			linksMap.put(relFields.get(this.traces.get(j)), new HashMap<String,List<String>>());
		}
		
		//for each item in the updated items vector
		for(int i=0; i<this.relatedItems.size() && !isCancelled(); i++){

			item = this.relatedItems.get(i);
			
			//get the branched node of its parent item; null when it was not branched (its document
			//failed to branch, or the node was left out by As Of), and then it is skipped
			branchedNodeId = this.branchLookup.get(item.getId());
			
			publish("\tbranched id " + branchedNodeId + " from id " + item.getId());
			
			//for each relationship
			for(int j=0; j<this.traces.size(); j++){
				
				List<Item> itemList = (List<Item>)item.getFieldValue(this.traces.get(j));
				
				//if this relationship field has items
				if(itemList != null && branchedNodeId != null){
				
					publish("\t\t" + this.traces.get(j));
			
					//for each related item
					for(int k=0; k<itemList.size(); k++){
			
						logger.info(itemList.get(k).toString());
	
						//actual id = item id, or its branch if it was branched
						actualId = itemList.get(k).getId();
						// Related items that were branched in this run are replaced by their
						// branch, so the copy links to copies and not to the originals.
						if(this.branchLookup.get(actualId) != null){
							actualId = this.branchLookup.get(actualId);
						}

						//reverse relationship is item's rel.id
						revRel = relFields.get(this.traces.get(j));
						
						//reverse relationship map of relationships per rel field
						HashMap<String,List<String>> revRelMap = linksMap.get(revRel);
						//forward relationship map of relationships per rel field
						HashMap<String,List<String>> fwdRelMap = linksMap.get(this.traces.get(j));
						
						//revItems = {<itemid1,[<itemid2>]}
						List<String> revItems = revRelMap.get(actualId);
	
						//fwdItems = {<branchedNodeId,[<itemid1]}
						List<String> fwdItems = fwdRelMap.get(branchedNodeId);
						
						if(revItems == null){
							revItems = new ArrayList<String>();
						}
						
						if(fwdItems == null){
							fwdItems = new ArrayList<String>();
						}
						
						// revItems holds branched nodes already linked to actualId in this run, so
						// the same relationship is not added twice.
						if(!revItems.contains(branchedNodeId)){
							publish("\t\t\t" + actualId);
						
							//build the issue up now
							Command cmdEditIssue = new Command("im", "editissue");
							
							//Set the branched node id as the target id
							cmdEditIssue.addSelection(branchedNodeId);
							
							//add related item to branched node
							cmdEditIssue.addOption(new Option("addRelationships", 
									this.traces.get(j) + ":" + actualId ));
							
							//run the command
							try{
								Response resEditIssue = session.runCommand(cmdEditIssue);
								resEditIssue.release();
							}catch(IntegrityAPIExceptionEx aex){
								publish("Exception...");
								publish(aex.getMessage());
								logger.exception(aex);
							}catch(Exception e){
								publish("Exception...");
								publish(e.getMessage());
								logger.exception(e);
							}
						}else{
							logger.info("Item " + branchedNodeId + 
									" is already related to " + 
									actualId + " via the " + revRel + " field!");
						}
						

						// Recorded even when the edit failed, so a failed link is not retried
						// later in the run.
						if(!revItems.contains(branchedNodeId)){
							revItems.add(branchedNodeId);
						}
						revRelMap.put(actualId, revItems);

						linksMap.put(revRel, revRelMap);
						
						if(!fwdItems.contains(actualId)){
							fwdItems.add(actualId);
						}
						
						fwdRelMap.put(branchedNodeId, fwdItems);

						linksMap.put(this.traces.get(j), fwdRelMap);
						
					}//end k for on possible related items
				}
			}//end j for on traces
					
				
			setProgress((100 * (i+1)) / this.relatedItems.size());
		}//end i for on this.relatedItems
			
		
		publish("%%Complete!");
		publish("Complete!");
		
		
		return null;
	}
	
	
	/**
	 * Runs on the event thread with batched publish calls; "%%" lines replace the status label
	 * minus the prefix, other lines go to the log area with a newline.
	 */
	@Override
	protected void process(List<String> chunks) {
		String logLine;
		//status lines ("%%" prefix) go to the label, the rest to the log
		for(Iterator<String> i = chunks.iterator(); i.hasNext(); ){
			logLine = i.next();
			
			if(logLine != null){
				if(logLine.startsWith("%%")){
					this.lblStatus.setText(logLine.substring(2));
				}else{
					this.textAreaLog.append(logLine + "\n");
				}
			}
		}
		
	}
	
	

	@Override
	protected void done(){
		// Called after doInBackground ends, whether completed, cancelled or failed; a failure that
		// escaped doInBackground is shown in the log.
		try{
			if(!isCancelled()){
				get();
			}
		}catch(Exception e){
			this.textAreaLog.append("Exception...\n" + e.getMessage() + "\n");
			logger.exception(e);
		}
		this.doneBtn.setText("Close");
	}
}
