package com.lorlevik.techsales;

import com.lorlevik.integrity.api.IntegrityAPI;
import com.lorlevik.integrity.api.IntegrityAPIExceptionEx;
import com.lorlevik.integrity.utils.Logger;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Swing window that picks a source and destination project, the options to carry over, and runs a
 * BranchDocumentTask while showing its log and progress. The only way out that shuts the API
 * session down is the Cancel button, through terminate().
 */
public class IntegrityAnnexWindow {

	JFrame frmBranchExtended;
	private JXDatePicker datePicker;
	private JLabel lblStatus = new JLabel();
	IntegrityAPI session;
	private JTextField textFieldSourceProjectFilter;
	private JTable tableSourceProject;
	private JTextField textFieldDestinationProjectFilter;
	private JTable tableDestinationProject;
	private boolean branchProject = false;

	BranchDocumentTask task = null;
	Logger logger = Logger.getInstance();

	/**
	 * Create the application.
	 */
	public IntegrityAnnexWindow(Vector<String[]> projects, Vector<String> traces, Vector<String> relationships, Vector<String> fields, Vector<String> ids, boolean branchProject) {
		// The session is kept for the life of the window and is released only in terminate().
		session = IntegrityAPI.getClientApi();
		this.branchProject = branchProject;
		// Each element of projects is a String[], so this line logs array identities rather than
		// project names.
		logger.info(projects.toString());
		initialize(projects, traces, relationships, fields, ids);
	}

	/**
	 * Cancels any running task, with interruption allowed, then shuts the API session down, then
	 * disposes the frame. A shutdown failure is only logged, so the window is still disposed. This
	 * runs only from Cancel; the title-bar close button takes the EXIT_ON_CLOSE path instead.
	 */
	private void terminate(){
		if (task != null){
			task.cancel(true);
		}
		
		try {
			session.shutdown();
		} catch (IntegrityAPIExceptionEx e) {
			logger.exception(e);
		}
		frmBranchExtended.dispose();
	}

	/**
	 * Display the window
	 */
	public void showWindow(){
		frmBranchExtended.setVisible(true);
	}

	/**
	 * Initialize the contents of the frame.
	 */
	@SuppressWarnings({ "rawtypes", "serial", "unchecked" })
	private void initialize(Vector<String[]> projects, Vector<String> traces, Vector<String> relationships, Vector<String> fields, Vector<String> ids) {
		frmBranchExtended = new JFrame();
		frmBranchExtended.setTitle("Branch Extended");
		frmBranchExtended.setBounds(100, 100, 437, 678);
		// Closing from the title bar ends the JVM directly, without going through terminate().
		frmBranchExtended.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		// Row 0, the tabbed pane, starts at 199 px. With weight 2.0 it takes all extra height,
		// while the progress and button rows keep their preferred size.
		gridBagLayout.rowHeights = new int[]{199, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{2.0, 0.0, 0.0, Double.MIN_VALUE};
		frmBranchExtended.getContentPane().setLayout(gridBagLayout);

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
		gbc_tabbedPane.fill = GridBagConstraints.BOTH;
		gbc_tabbedPane.insets = new Insets(0, 0, 5, 0);
		gbc_tabbedPane.gridx = 0;
		gbc_tabbedPane.gridy = 0;
		frmBranchExtended.getContentPane().add(tabbedPane, gbc_tabbedPane);

		JPanel panel_1 = new JPanel();
		tabbedPane.addTab("Main", null, panel_1, null);
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		gbl_panel_1.columnWidths = new int[]{0, 0, 0};
		gbl_panel_1.rowHeights = new int[]{0, 0, 0, 0, 0};
		// Both columns share extra width equally. Every section spans the two columns with
		// gridwidth 2.
		gbl_panel_1.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		gbl_panel_1.rowWeights = new double[]{1.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		panel_1.setLayout(gbl_panel_1);

		JPanel panelSourceProject = new JPanel();
		// When not branching a project, the source panel is hidden but stays in the grid. No
		// source row can then be chosen, which makes the source argument null.
		if (branchProject == false){
			panelSourceProject.setVisible(false);
			panel_1.revalidate();
		}
		panelSourceProject.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Source Project", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelSourceProject = new GridBagConstraints();
		gbc_panelSourceProject.insets = new Insets(0, 0, 5, 0);
		gbc_panelSourceProject.gridwidth = 2;
		gbc_panelSourceProject.fill = GridBagConstraints.BOTH;
		gbc_panelSourceProject.gridx = 0;
		gbc_panelSourceProject.gridy = 0;
		panel_1.add(panelSourceProject, gbc_panelSourceProject);
		GridBagLayout gbl_panelSourceProject = new GridBagLayout();
		gbl_panelSourceProject.columnWidths = new int[]{0, 128, 0};
		gbl_panelSourceProject.rowHeights = new int[]{0, 0, 0};
		gbl_panelSourceProject.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_panelSourceProject.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panelSourceProject.setLayout(gbl_panelSourceProject);

		JLabel lblSourceProjectFilter = new JLabel("Show Projects Containing:");
		GridBagConstraints gbc_lblSourceProjectFilter = new GridBagConstraints();
		gbc_lblSourceProjectFilter.insets = new Insets(0, 0, 5, 5);
		gbc_lblSourceProjectFilter.anchor = GridBagConstraints.EAST;
		gbc_lblSourceProjectFilter.gridx = 0;
		gbc_lblSourceProjectFilter.gridy = 0;
		panelSourceProject.add(lblSourceProjectFilter, gbc_lblSourceProjectFilter);

		textFieldSourceProjectFilter = new JTextField();
		// The filter fields are created disabled and nothing here enables them, so the tables
		// always list every project.
		textFieldSourceProjectFilter.setEnabled(false);
		GridBagConstraints gbc_textFieldSourceProjectFilter = new GridBagConstraints();
		gbc_textFieldSourceProjectFilter.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldSourceProjectFilter.insets = new Insets(0, 0, 5, 0);
		gbc_textFieldSourceProjectFilter.gridx = 1;
		gbc_textFieldSourceProjectFilter.gridy = 0;
		panelSourceProject.add(textFieldSourceProjectFilter, gbc_textFieldSourceProjectFilter);
		textFieldSourceProjectFilter.setColumns(10);

		JScrollPane scrollPane_2 = new JScrollPane();
		GridBagConstraints gbc_scrollPane_2 = new GridBagConstraints();
		gbc_scrollPane_2.fill = GridBagConstraints.BOTH;
		gbc_scrollPane_2.gridwidth = 2;
		gbc_scrollPane_2.gridx = 0;
		gbc_scrollPane_2.gridy = 1;
		panelSourceProject.add(scrollPane_2, gbc_scrollPane_2);

		tableSourceProject = new JTable();
		// Single selection means getSelectedRow() gives the one chosen project, or -1 when none is
		// chosen.
		tableSourceProject.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSourceProject.setFillsViewportHeight(true);
		tableSourceProject.setShowVerticalLines(false);
		tableSourceProject.setShowHorizontalLines(false);
		tableSourceProject.setShowGrid(false);
		tableSourceProject.setModel(new DefaultTableModel(
				new Object[][] {
				},
				new String[] {
						"Name", "Description"
				}
				) {
			// Both columns are typed String and never editable, so the tables serve only for
			// selection. getColumnClass and isCellEditable index these arrays directly and fit
			// only the two columns declared.
			private static final long serialVersionUID = -4464426054116412628L;
			Class[] columnTypes = new Class[] {
					String.class, String.class
			};
			public Class getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}
			boolean[] columnEditables = new boolean[] {
					false, false
			};
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		// Keeps the name column at least 50 px and the description column at least 100 px when the
		// window narrows.
		tableSourceProject.getColumnModel().getColumn(0).setMinWidth(50);
		tableSourceProject.getColumnModel().getColumn(1).setPreferredWidth(100);
		tableSourceProject.getColumnModel().getColumn(1).setMinWidth(100);
		scrollPane_2.setViewportView(tableSourceProject);

		JPanel panelDestinationProject = new JPanel();
		panelDestinationProject.setBorder(new TitledBorder(null, "Destination Project", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelDestinationProject = new GridBagConstraints();
		gbc_panelDestinationProject.insets = new Insets(0, 0, 5, 0);
		gbc_panelDestinationProject.gridwidth = 2;
		gbc_panelDestinationProject.fill = GridBagConstraints.BOTH;
		gbc_panelDestinationProject.gridx = 0;
		gbc_panelDestinationProject.gridy = 1;
		panel_1.add(panelDestinationProject, gbc_panelDestinationProject);
		GridBagLayout gbl_panelDestinationProject = new GridBagLayout();
		gbl_panelDestinationProject.columnWidths = new int[]{0, 293, 0};
		gbl_panelDestinationProject.rowHeights = new int[]{0, 0, 0};
		gbl_panelDestinationProject.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_panelDestinationProject.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panelDestinationProject.setLayout(gbl_panelDestinationProject);

		JLabel lblDestinationProjectFilter = new JLabel("Show Projects Containing:");
		GridBagConstraints gbc_lblDestinationProjectFilter = new GridBagConstraints();
		gbc_lblDestinationProjectFilter.insets = new Insets(0, 0, 5, 5);
		gbc_lblDestinationProjectFilter.anchor = GridBagConstraints.EAST;
		gbc_lblDestinationProjectFilter.gridx = 0;
		gbc_lblDestinationProjectFilter.gridy = 0;
		panelDestinationProject.add(lblDestinationProjectFilter, gbc_lblDestinationProjectFilter);

		textFieldDestinationProjectFilter = new JTextField();
		textFieldDestinationProjectFilter.setEnabled(false);
		GridBagConstraints gbc_textFieldDestinationProjectFilter = new GridBagConstraints();
		gbc_textFieldDestinationProjectFilter.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldDestinationProjectFilter.insets = new Insets(0, 0, 5, 0);
		gbc_textFieldDestinationProjectFilter.gridx = 1;
		gbc_textFieldDestinationProjectFilter.gridy = 0;
		panelDestinationProject.add(textFieldDestinationProjectFilter, gbc_textFieldDestinationProjectFilter);
		textFieldDestinationProjectFilter.setColumns(10);

		JScrollPane scrollPane_3 = new JScrollPane();
		GridBagConstraints gbc_scrollPane_3 = new GridBagConstraints();
		gbc_scrollPane_3.fill = GridBagConstraints.BOTH;
		gbc_scrollPane_3.gridwidth = 2;
		gbc_scrollPane_3.insets = new Insets(0, 0, 0, 5);
		gbc_scrollPane_3.gridx = 0;
		gbc_scrollPane_3.gridy = 1;
		panelDestinationProject.add(scrollPane_3, gbc_scrollPane_3);

		tableDestinationProject = new JTable();
		tableDestinationProject.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableDestinationProject.setFillsViewportHeight(true);
		tableDestinationProject.setShowVerticalLines(false);
		tableDestinationProject.setShowHorizontalLines(false);
		tableDestinationProject.setShowGrid(false);
		tableDestinationProject.setModel(new DefaultTableModel(
				new Object[][] {
				},
				new String[] {
						"Name", "Description"
				}
				) {
			private static final long serialVersionUID = -4652839854879631642L;
			Class[] columnTypes = new Class[] {
					String.class, String.class
			};
			public Class getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}
			boolean[] columnEditables = new boolean[] {
					false, false
			};
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		tableDestinationProject.getColumnModel().getColumn(0).setMinWidth(50);
		tableDestinationProject.getColumnModel().getColumn(1).setPreferredWidth(100);
		tableDestinationProject.getColumnModel().getColumn(1).setMinWidth(100);
		scrollPane_3.setViewportView(tableDestinationProject);

		DefaultTableModel tableModelSourceProject = (DefaultTableModel) tableSourceProject.getModel();
		DefaultTableModel  tableModelDestinationProject = (DefaultTableModel) tableDestinationProject.getModel();

		datePicker = new JXDatePicker();
		datePicker.setVisible(false);

		JPanel panelAsOf = new JPanel();
		GridBagConstraints gbc_panelAsOf = new GridBagConstraints();
		gbc_panelAsOf.fill = GridBagConstraints.HORIZONTAL;
		gbc_panelAsOf.gridwidth = 2;
		gbc_panelAsOf.insets = new Insets(0, 0, 5, 0);
		gbc_panelAsOf.gridx = 0;
		gbc_panelAsOf.gridy = 2;
		panel_1.add(panelAsOf, gbc_panelAsOf);
		panelAsOf.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "As Of", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_panelAsOf = new GridBagLayout();
		gbl_panelAsOf.columnWidths = new int[]{0, 0};
		gbl_panelAsOf.rowHeights = new int[]{0, 0, 0};
		gbl_panelAsOf.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panelAsOf.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		panelAsOf.setLayout(gbl_panelAsOf);

		JComboBox comboBox = new JComboBox();
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JComboBox box = (JComboBox) arg0.getSource();
				// Index 1 is "Date" because of the order in the model set below. Reordering or
				// inserting entries there changes which choice shows the picker.
				if (box.getSelectedIndex() == 1){
					datePicker.setVisible(true);
				} else {
					datePicker.setVisible(false);
				}
				// Revalidate so the panel relayouts when the picker is shown or hidden.
				panelAsOf.revalidate();
			}
		});
		// The model is set after the listener is attached. The picker starts hidden to match the
		// default "Now" selection.
		comboBox.setModel(new DefaultComboBoxModel(new String[] {"Now", "Date"}));

		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.insets = new Insets(0, 0, 5, 0);
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.gridx = 0;
		gbc_comboBox.gridy = 0;
		panelAsOf.add(comboBox, gbc_comboBox);

		GridBagConstraints gbc_datePicker = new GridBagConstraints();
		gbc_datePicker.fill = GridBagConstraints.HORIZONTAL;
		gbc_datePicker.gridx = 0;
		gbc_datePicker.gridy = 1;
		panelAsOf.add(datePicker, gbc_datePicker);

		JPanel panelOptions = new JPanel();
		GridBagConstraints gbc_panelOptions = new GridBagConstraints();
		gbc_panelOptions.fill = GridBagConstraints.HORIZONTAL;
		gbc_panelOptions.gridwidth = 2;
		gbc_panelOptions.gridx = 0;
		gbc_panelOptions.gridy = 3;
		panel_1.add(panelOptions, gbc_panelOptions);
		panelOptions.setBorder(new TitledBorder(null, "Options", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_panelOptions = new GridBagLayout();
		gbl_panelOptions.columnWidths = new int[]{119, 0};
		gbl_panelOptions.rowHeights = new int[]{0, 0, 0};
		gbl_panelOptions.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panelOptions.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panelOptions.setLayout(gbl_panelOptions);

		JPanel panel_4 = new JPanel();
		GridBagConstraints gbc_panel_4 = new GridBagConstraints();
		gbc_panel_4.insets = new Insets(0, 0, 5, 0);
		gbc_panel_4.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel_4.gridx = 0;
		gbc_panel_4.gridy = 0;
		panelOptions.add(panel_4, gbc_panel_4);

		JCheckBox chckbxPropagateTraces = new JCheckBox("Propagate Traces");
		panel_4.add(chckbxPropagateTraces);

		JCheckBox chckbxPropogateRelationships = new JCheckBox("Propogate Relationships");
		// Relationships and Copy Fields start disabled. Their tabs can only appear if these boxes
		// are enabled elsewhere. The OK handler reads only the trace selections.
		chckbxPropogateRelationships.setEnabled(false);
		panel_4.add(chckbxPropogateRelationships);

		JCheckBox chckbxCopyFields = new JCheckBox("Copy Fields");
		chckbxCopyFields.setEnabled(false);
		panel_4.add(chckbxCopyFields);

		JPanel panelLogTab = new JPanel();	
		GridBagLayout gbl_panelLogTab = new GridBagLayout();
		gbl_panelLogTab.columnWidths = new int[]{205, 0};
		gbl_panelLogTab.rowHeights = new int[]{20, 0};
		gbl_panelLogTab.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panelLogTab.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		panelLogTab.setLayout(gbl_panelLogTab);

		JScrollPane scrollPane_1 = new JScrollPane();
		GridBagConstraints gbc_scrollPane_1 = new GridBagConstraints();
		gbc_scrollPane_1.fill = GridBagConstraints.BOTH;
		gbc_scrollPane_1.gridx = 0;
		gbc_scrollPane_1.gridy = 0;
		panelLogTab.add(scrollPane_1, gbc_scrollPane_1);

		final JTextArea textAreaLog = new JTextArea();
		textAreaLog.setEditable(false);
		scrollPane_1.setViewportView(textAreaLog);

		JPanel panelTracesTab = new JPanel();
		GridBagLayout gbl_panelTracesTab = new GridBagLayout();
		gbl_panelTracesTab.columnWidths = new int[]{0, 0};
		gbl_panelTracesTab.rowHeights = new int[]{0, 0, 0};
		gbl_panelTracesTab.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panelTracesTab.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panelTracesTab.setLayout(gbl_panelTracesTab);

		JCheckBox chckbxAllTraces = new JCheckBox("All Traces");		
		GridBagConstraints gbc_chckbxAllTraces = new GridBagConstraints();
		gbc_chckbxAllTraces.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxAllTraces.anchor = GridBagConstraints.WEST;
		gbc_chckbxAllTraces.gridx = 0;
		gbc_chckbxAllTraces.gridy = 0;
		panelTracesTab.add(chckbxAllTraces, gbc_chckbxAllTraces);

		JPanel panelTraces = new JPanel();
		panelTraces.setBorder(new TitledBorder(null, "Traces To Propagate", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelTraces = new GridBagConstraints();
		gbc_panelTraces.fill = GridBagConstraints.BOTH;
		gbc_panelTraces.gridx = 0;
		gbc_panelTraces.gridy = 1;
		panelTracesTab.add(panelTraces, gbc_panelTraces);

		JPanel panelRelationshipsTab = new JPanel();
		panelRelationshipsTab.setBorder(null);
		GridBagLayout gbl_panelRelationshipsTab = new GridBagLayout();
		gbl_panelRelationshipsTab.columnWidths = new int[]{0, 0};
		gbl_panelRelationshipsTab.rowHeights = new int[]{0, 0, 0};
		gbl_panelRelationshipsTab.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panelRelationshipsTab.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panelRelationshipsTab.setLayout(gbl_panelRelationshipsTab);

		JCheckBox chckbxAllRelationships = new JCheckBox("All Relationships");
		GridBagConstraints gbc_chckbxAllRelationships = new GridBagConstraints();
		gbc_chckbxAllRelationships.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxAllRelationships.anchor = GridBagConstraints.WEST;
		gbc_chckbxAllRelationships.gridx = 0;
		gbc_chckbxAllRelationships.gridy = 0;
		panelRelationshipsTab.add(chckbxAllRelationships, gbc_chckbxAllRelationships);

		JPanel panelRelationships = new JPanel();
		panelRelationships.setBorder(new TitledBorder(null, "Relationships To Propagate", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelRelationships = new GridBagConstraints();
		gbc_panelRelationships.fill = GridBagConstraints.BOTH;
		gbc_panelRelationships.gridx = 0;
		gbc_panelRelationships.gridy = 1;
		panelRelationshipsTab.add(panelRelationships, gbc_panelRelationships);
		panelRelationships.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		JPanel panelFieldsTab = new JPanel();
		panelFieldsTab.setBorder(new TitledBorder(null, "Fields To Copy", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelFieldsTab.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		// This panel is only ever shown as a tab, which the Propagate Traces checkbox adds and
		// removes.
		panelTracesTab.setVisible(false);

		// The same row array is added to both tables. Each array is read as {name, description} to
		// match the two columns. Extra elements are ignored by DefaultTableModel, and missing ones
		// leave empty cells. An empty projects list leaves both tables empty.
		for (int i = 0; i < projects.size(); i++){
			tableModelSourceProject.addRow(projects.get(i));
			tableModelDestinationProject.addRow(projects.get(i));
		}

		JPanel panelProgress = new JPanel();		
		GridBagConstraints gbc_panelProgress = new GridBagConstraints();
		gbc_panelProgress.insets = new Insets(0, 0, 5, 0);
		gbc_panelProgress.fill = GridBagConstraints.HORIZONTAL;
		gbc_panelProgress.gridx = 0;
		gbc_panelProgress.gridy = 1;
		frmBranchExtended.getContentPane().add(panelProgress, gbc_panelProgress);
		GridBagLayout gbl_panelProgress = new GridBagLayout();
		gbl_panelProgress.columnWidths = new int[]{146, 0};
		gbl_panelProgress.rowHeights = new int[]{0, 17, 0};
		gbl_panelProgress.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panelProgress.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panelProgress.setLayout(gbl_panelProgress);

		GridBagConstraints gbc_lblStatus = new GridBagConstraints();
		gbc_lblStatus.anchor = GridBagConstraints.WEST;
		gbc_lblStatus.insets = new Insets(0, 0, 5, 0);
		gbc_lblStatus.gridx = 0;
		gbc_lblStatus.gridy = 0;
		panelProgress.add(lblStatus, gbc_lblStatus);

		final JProgressBar progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		GridBagConstraints gbc_progressBar = new GridBagConstraints();
		gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_progressBar.anchor = GridBagConstraints.NORTH;
		gbc_progressBar.gridx = 0;
		gbc_progressBar.gridy = 1;
		panelProgress.add(progressBar, gbc_progressBar);

		JPanel panel_2 = new JPanel();
		GridBagConstraints gbc_panel_2 = new GridBagConstraints();
		gbc_panel_2.anchor = GridBagConstraints.EAST;
		gbc_panel_2.fill = GridBagConstraints.VERTICAL;
		gbc_panel_2.gridx = 0;
		gbc_panel_2.gridy = 2;
		frmBranchExtended.getContentPane().add(panel_2, gbc_panel_2);

		final JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				terminate();
			}
		});

		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disabled at once so a second click cannot start a second task. It also stops the
				// Log tab from being added again.
				btnOk.setEnabled(false);

				// The Log tab is added on first run and selected so the task output is visible
				// straight away.
				tabbedPane.addTab("Log", null, panelLogTab, null);
				tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);

				Vector<String> tracesToPropagate = new Vector<String>();
				// Every child of panelTraces is cast to JCheckBox. This holds only as long as
				// panelTraces is filled solely by the loop further down. Adding any other
				// component there makes this cast throw. The same applies to the "All" handlers
				// below.
				for (int i = 0; i < panelTraces.getComponentCount(); i++) {
					JCheckBox cb = (JCheckBox) panelTraces.getComponent(i);
					if (cb.isSelected()){
						tracesToPropagate.add(cb.getText());
					}
				}

				logger.info("Traces to propagate: " + tracesToPropagate);

				// Source is null when no source row is selected. This is always the case when
				// branchProject is false, because the source panel is hidden and the user cannot
				// select a row. Column 0 of each table holds the project name, so the first
				// element of each projects entry is what gets passed on.
				task = new BranchDocumentTask(textAreaLog, ids, tableSourceProject.getSelectedRow() == -1 ? null : (String) tableSourceProject.getValueAt(tableSourceProject.getSelectedRow(), 0)
						, (String) tableDestinationProject.getValueAt(tableDestinationProject.getSelectedRow(), 0), tracesToPropagate, lblStatus, btnCancel);
				// Only "progress" events are forwarded, and their value is passed to the bar
				// unchanged. The bar keeps its default 0–100 range, so values are expected in that
				// range.
				task.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if ("progress".equals(evt.getPropertyName())) {
							progressBar.setValue((Integer) evt.getNewValue());
						}
					}
				});
				// Runs the work off the event thread so the window keeps repainting. The task
				// reports back through the log area, the status label and the Cancel button it was
				// given.
				task.execute();
			}
		});
		panel_2.add(btnOk);
		panel_2.add(btnCancel);

		// One checkbox per trace name, in the order given. Duplicate names produce duplicate
		// boxes, and each checked duplicate is collected again on OK.
		for(int i = 0; i < traces.size(); i++){
			JCheckBox cb = new JCheckBox(traces.get(i));

			panelTraces.add(cb);
		}

		for (int i = 0; i < relationships.size(); i++){
			JCheckBox cb = new JCheckBox(relationships.get(i));

			panelRelationships.add(cb);
		}

		for (int i = 0; i < fields.size(); i++){
			JCheckBox cb = new JCheckBox(fields.get(i));

			panelFieldsTab.add(cb);
		}

		chckbxPropagateTraces.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (chckbxPropagateTraces.isSelected()){
					// addTab appends at the end, so getTabCount() - 1 is the tab just added.
					// Removing by component drops the tab wherever it currently sits. The same
					// pattern is used for the Fields and Relationships tabs.
					tabbedPane.addTab("Traces", null, panelTracesTab, null);
					tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
				} else {
					tabbedPane.remove(panelTracesTab);
				}
			}
		});

		chckbxCopyFields.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (chckbxCopyFields.isSelected()){
					tabbedPane.addTab("Fields", null, panelFieldsTab, null);
					tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
				} else {
					tabbedPane.remove(panelFieldsTab);
				}
			}
		});

		chckbxPropogateRelationships.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (chckbxPropogateRelationships.isSelected()){
					tabbedPane.addTab("Relationships", null, panelRelationshipsTab, null);
					tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
				} else {
					tabbedPane.remove(panelRelationshipsTab);
				}
			}
		});

		// setSelected on each box changes its state without firing that box's own action
		// listeners. The OK handler reads isSelected(), so it sees the new state.
		chckbxAllTraces.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				boolean selected = chckbxAllTraces.isSelected();
				for (int i = 0; i < panelTraces.getComponentCount(); i++) {
					JCheckBox cb = (JCheckBox) panelTraces.getComponent(i);
					cb.setSelected(selected);
				}
			}
		});

		chckbxAllRelationships.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				boolean selected = chckbxAllRelationships.isSelected();
				for (int i = 0; i < panelRelationships.getComponentCount(); i++) {
					JCheckBox cb = (JCheckBox) panelRelationships.getComponent(i);
					cb.setSelected(selected);
				}
			}
		});
		// A missing icon is logged and the window still opens with the default icon.
		try {
			frmBranchExtended.setIconImage(IntegrityAPI.getIntegrityIcon());
		} catch (IOException ioe) {
			logger.error(ioe.getMessage());
			logger.exception(ioe);
		}
	}
}
