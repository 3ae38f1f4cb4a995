/*
 * Builds a Swing window that lets the user pick source and destination projects, an as-of time and
 * traces to carry over, then starts either a PropagateTracesTask or a BranchDocumentTask in the
 * background. The constructor opens an IntegrityAPI client session and stores the two mode flags,
 * which initialize then reads to choose the title and which project and as-of panels to hide. The
 * OK handler reads the table selections, the combo box, the date picker and the trace checkboxes,
 * creates one task and sends its "progress" events to the progress bar. showWindow must be called
 * after construction to display the frame. terminate, reached from the Cancel button, cancels any
 * started task, shuts down the session and disposes the frame.
 */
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
import java.util.Arrays;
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

public class IntegrityAnnexWindow {
	/**
	 * Frame built by initialize; it stays hidden until showWindow and is disposed by terminate.
	 */
	JFrame frmBranchExtended;
	/**
	 * Hidden until the as-of combo box selects "Date"; the OK handler reads its date only in that
	 * case.
	 */
	private JXDatePicker datePicker;
	/**
	 * Created with the field so it exists before initialize places it in the progress panel; it is
	 * also passed to whichever task the OK handler starts.
	 */
	private JLabel lblStatus = new JLabel();
	/**
	 * Client session obtained in the constructor and shut down in terminate.
	 */
	IntegrityAPI session;
	private JTextField textFieldSourceProjectFilter;
	private JTable tableSourceProject;
	private JTextField textFieldDestinationProjectFilter;
	private JTable tableDestinationProject;
	/**
	 * Mode flags are set by the constructor before initialize runs, because initialize reads them
	 * to pick the title, the visible panels and the task type.
	 */
	private boolean branchProject = false;
	private boolean propagateTraces = false;
	/**
	 * Both tasks stay null until OK is pressed, and at most one of them is ever created, so
	 * terminate must check each for null before cancelling.
	 */
	BranchDocumentTask branchTask = null;
	PropagateTracesTask propagateTask = null;
	Logger logger = Logger.getInstance();

	/**
	 * Create the application.
	 * @param projects - project rows (name, description)
	 * @param featureTraces - traces that can be propagated
	 * @param branchProject - branch project flag
	 * @param propagateTraces - propagate traces flag
	 */
	public IntegrityAnnexWindow(Vector<String[]> projects, Vector<String> featureTraces, Vector<String> featureRelationships, Vector<String> featureFields, Vector<String> ids, boolean branchProject, boolean propagateTraces) {
		// The session is acquired before the UI is built, so it is open for the whole life of the
		// window.
		session = IntegrityAPI.getClientApi();
		this.branchProject = branchProject;
		this.propagateTraces = propagateTraces;
		// deepToString is needed because each row is a String[]; a plain toString would print
		// array identities instead of names and descriptions.
		logger.info(Arrays.deepToString(projects.toArray()));
		// Runs last, because it depends on the flags assigned just above.
		initialize(projects, featureTraces, featureRelationships, featureFields, ids);
	}
	
	/**
	 * cleanup when closing window
	 */
	private void terminate() {
		// A task exists only if OK was pressed, hence the null checks; cancel(true) asks a running
		// task to stop.
		if(branchTask != null)
			branchTask.cancel(true);
		if(propagateTask != null)
			propagateTask.cancel(true);
		// A shutdown failure is logged rather than rethrown, so the frame is still disposed below.
		try {
			session.shutdown();
		} catch (IntegrityAPIExceptionEx e) {
			logger.exception(e);
		}
		frmBranchExtended.dispose();
	}
	
	/**
	 * show the window
	 */
	public void showWindow() {
		// Nothing is shown during construction; callers must call this afterwards.
		frmBranchExtended.setVisible(true);
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize(Vector<String[]> projects, Vector<String> featureTraces, Vector<String> featureRelationships, Vector<String> featureFields, Vector<String> ids) {
		frmBranchExtended = new JFrame();
		// propagateTraces takes precedence: with both flags true the title is "Propagate Traces",
		// and with both false it is "Branch Extended - Documents".
		if(propagateTraces)
			frmBranchExtended.setTitle("Propagate Traces");
		else if (branchProject)
			frmBranchExtended.setTitle("Branch Extended - Project");
		else
			frmBranchExtended.setTitle("Branch Extended - Documents");
		frmBranchExtended.setBounds(100, 100, 437, 678);
		// Closing through the title bar ends the application directly; only the Cancel button goes
		// through terminate.
		frmBranchExtended.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Three content rows: the tabbed pane, which takes extra height through its weight of 2.0,
		// then the progress panel and the button row, which keep their natural height.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{199, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{2.0, 0.0, 0.0, Double.MIN_VALUE};
		frmBranchExtended.getContentPane().setLayout(gridBagLayout);
		
		final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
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
		gbl_panel_1.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		gbl_panel_1.rowWeights = new double[]{1.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		panel_1.setLayout(gbl_panel_1);
		
		final JPanel panelSourceProject = new JPanel();
		// The source panel is hidden only when both flags are false, that is in document-branch
		// mode; revalidate makes the layout account for the change.
		if(!(branchProject || propagateTraces)) {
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
		gbl_panelSourceProject.columnWidths = new int[] {0, 128, 0};
		gbl_panelSourceProject.rowHeights = new int[] {0, 0, 0};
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
		// The filter fields are disabled and have no listeners, so both tables always list every
		// project row.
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
		// Single selection keeps getSelectedRow pointing at the one project the OK handler will
		// pass on.
		tableSourceProject.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSourceProject.setFillsViewportHeight(true);
		tableSourceProject.setShowVerticalLines(false);
		tableSourceProject.setShowHorizontalLines(false);
		tableSourceProject.setShowGrid(false);
		// Starts with two String columns and no rows; the project rows are added further down,
		// after both tables exist.
		tableSourceProject.setModel(new DefaultTableModel(
			new Object[][] {
			},
			new String[] {
				"Name", "Description"
			}
		) {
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
			// Every column is marked non-editable, so the names read from column 0 are exactly the
			// supplied project names.
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		// Column 0 holds the project name and column 1 the description; the minimum widths keep
		// both columns readable when the window is narrowed.
		tableSourceProject.getColumnModel().getColumn(0).setMinWidth(50);
		tableSourceProject.getColumnModel().getColumn(1).setPreferredWidth(100);
		tableSourceProject.getColumnModel().getColumn(1).setMinWidth(100);
		scrollPane_2.setViewportView(tableSourceProject);

		final JPanel panelDestinationProject = new JPanel();
		// The destination panel is hidden only in propagate-only mode (propagateTraces true,
		// branchProject false); both branch modes show it.
		if(!branchProject && propagateTraces) {
			panelDestinationProject.setVisible(false);
			panel_1.revalidate();
		}
		panelDestinationProject.setBorder(new TitledBorder(null, "Destination Project", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelDestinationProject = new GridBagConstraints();
		gbc_panelDestinationProject.insets = new Insets(0, 0, 5, 0);
		gbc_panelDestinationProject.gridwidth = 2;
		gbc_panelDestinationProject.fill = GridBagConstraints.BOTH;
		gbc_panelDestinationProject.gridx = 0;
		gbc_panelDestinationProject.gridy = 1;
		panel_1.add(panelDestinationProject, gbc_panelDestinationProject);
		GridBagLayout gbl_panelDestinationProject = new GridBagLayout();
		gbl_panelDestinationProject.columnWidths = new int[] {0, 293, 0};
		gbl_panelDestinationProject.rowHeights = new int[] {0, 0, 0};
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
		
		// Built the same way as the source table and filled with the same rows, so an index refers
		// to the same project in both tables.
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
		
		// These casts hold because both tables were just given DefaultTableModel subclasses.
		DefaultTableModel tableModelSourceProject = (DefaultTableModel) tableSourceProject.getModel();
		DefaultTableModel tableModelDestinationProject = (DefaultTableModel) tableDestinationProject.getModel();
		
		datePicker = new JXDatePicker();
		// Starts hidden to match the combo box default, index 0 "Now".
		datePicker.setVisible(false);
		
		final JPanel panelAsOf = new JPanel();
		// Uses the same condition as the destination panel, so the as-of choice appears only when
		// a branch can be run.
		if(!branchProject && propagateTraces) {
			panelAsOf.setVisible(false);
			panel_1.revalidate();
		}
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
		// Index 1 is "Date", the only choice that shows the picker; revalidate lets the panel make
		// room for it or close the gap.
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JComboBox cb = (JComboBox)event.getSource();
			    if(cb.getSelectedIndex() == 1) {
			    	datePicker.setVisible(true);
				} else {
					datePicker.setVisible(false);
				}
				panelAsOf.revalidate();
			}
		});
		// The item order matters: the OK handler also treats index 1 as "use the picked date" and
		// any other index as null.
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
		
		final JPanel panelOptions = new JPanel();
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
		
		// This is the only option enabled at start; toggling it adds or removes the Traces tab.
		final JCheckBox chckbxPropagateTraces = new JCheckBox("Propagate Traces");
		panel_4.add(chckbxPropagateTraces);
		
		final JCheckBox chckbxPropogateRelationships = new JCheckBox("Propogate Relationships");
		// Disabled at creation; their listeners still add and remove the Relationships and Fields
		// tabs.
		chckbxPropogateRelationships.setEnabled(false);
		panel_4.add(chckbxPropogateRelationships);
		
		final JCheckBox chckbxCopyFields = new JCheckBox("Copy Fields");
		chckbxCopyFields.setEnabled(false);
		panel_4.add(chckbxCopyFields);
		
		// The log panel is built now but is added as a tab only when OK is pressed.
		final JPanel panelLogTab = new JPanel();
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
		
		// Read-only log area, handed to the task so it can write its output there.
		final JTextArea textAreaLog = new JTextArea();
		textAreaLog.setEditable(false);
		scrollPane_1.setViewportView(textAreaLog);
		
		final JPanel panelTracesTab = new JPanel();
		GridBagLayout gbl_panelTracesTab = new GridBagLayout();
		gbl_panelTracesTab.columnWidths = new int[]{0, 0};
		gbl_panelTracesTab.rowHeights = new int[]{0, 0, 0};
		gbl_panelTracesTab.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panelTracesTab.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panelTracesTab.setLayout(gbl_panelTracesTab);
		
		// This checkbox sits in panelTracesTab, not in panelTraces, so every loop over panelTraces
		// sees only the per-trace checkboxes.
		final JCheckBox chckbxAllTraces = new JCheckBox("All Traces");
		GridBagConstraints gbc_chckbxAllTraces = new GridBagConstraints();
		gbc_chckbxAllTraces.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxAllTraces.anchor = GridBagConstraints.WEST;
		gbc_chckbxAllTraces.gridx = 0;
		gbc_chckbxAllTraces.gridy = 0;
		panelTracesTab.add(chckbxAllTraces, gbc_chckbxAllTraces);
		
		// Filled with one checkbox per feature trace further down, and uses the default JPanel
		// FlowLayout.
		final JPanel panelTraces = new JPanel();
		panelTraces.setBorder(new TitledBorder(null, "Traces To Propagate", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelTraces = new GridBagConstraints();
		gbc_panelTraces.fill = GridBagConstraints.BOTH;
		gbc_panelTraces.gridx = 0;
		gbc_panelTraces.gridy = 1;
		panelTracesTab.add(panelTraces, gbc_panelTraces);
		
		final JPanel panelRelationshipsTab = new JPanel();
		panelRelationshipsTab.setBorder(null);
		GridBagLayout gbl_panelRelationshipsTab = new GridBagLayout();
		gbl_panelRelationshipsTab.columnWidths = new int[] {0, 0};
		gbl_panelRelationshipsTab.rowHeights = new int[] {0, 0, 0};
		gbl_panelRelationshipsTab.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panelRelationshipsTab.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panelRelationshipsTab.setLayout(gbl_panelRelationshipsTab);
		
		final JCheckBox chckbxAllRelationships = new JCheckBox("All Relationships");
		GridBagConstraints gbc_chckbxAllRelationships = new GridBagConstraints();
		gbc_chckbxAllRelationships.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxAllRelationships.anchor = GridBagConstraints.WEST;
		gbc_chckbxAllRelationships.gridx = 0;
		gbc_chckbxAllRelationships.gridy = 0;
		panelRelationshipsTab.add(chckbxAllRelationships, gbc_chckbxAllRelationships);
		
		final JPanel panelRelationships = new JPanel();
		panelRelationships.setBorder(new TitledBorder(null, "Relationships To Propagate", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelRelationships = new GridBagConstraints();
		gbc_panelRelationships.fill = GridBagConstraints.BOTH;
		gbc_panelRelationships.gridx = 0;
		gbc_panelRelationships.gridy = 1;
		panelRelationshipsTab.add(panelRelationships, gbc_panelRelationships);
		panelRelationships.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		// The fields tab holds its field checkboxes directly, with no separate select-all box.
		final JPanel panelFieldsTab = new JPanel();
		panelFieldsTab.setBorder(new TitledBorder(null, "Fields To Copy", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelFieldsTab.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		panelTracesTab.setVisible(false);
		
		// Each row is added to both tables in the same order and is read as name then description,
		// matching the two columns.
		for(int i = 0; i < projects.size(); i++) {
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
		gbl_panelProgress.columnWidths = new int[] {146, 0};
		gbl_panelProgress.rowHeights = new int[] {0, 17, 0};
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
		// Shows the percentage text; its value is set only from the task's "progress" events.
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
		// Cancel closes the whole window through terminate; the same button is also handed to the
		// task.
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				terminate();
			}
		});

		final JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disabling OK ensures each window starts at most one task; nothing here enables
				// it again.
				btnOk.setEnabled(false);
				// The Log tab is appended after any existing tabs and selected at once, so output
				// is visible as soon as the task starts.
				tabbedPane.addTab("Log", null, panelLogTab, null);
				tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
				
				Vector<String> tracesToPropagate = new Vector<String>();
				
				// Collects the text of each selected trace checkbox. The cast holds because
				// panelTraces receives only JCheckBoxes. Selections persist even after the Traces
				// tab is removed, because removing the tab does not clear panelTraces.
				for(int i = 0; i < panelTraces.getComponentCount(); i++) {
					JCheckBox cb = (JCheckBox)panelTraces.getComponent(i);
					if(cb.isSelected()) tracesToPropagate.add(cb.getText());
				}

				logger.info("Traces to propagate: " + tracesToPropagate);

				// The flag alone picks the task; the Relationships and Fields selections are not
				// read here.
				if(propagateTraces) {
					// propagate traces
					logger.info("Propagate Traces For All Documents");
					// The source project is the name in column 0 of the selected row, or null when
					// no row is selected; the ids given to the constructor are passed through
					// unchanged.
					propagateTask = new PropagateTracesTask(textAreaLog, ids, tableSourceProject.getSelectedRow() == -1 ? null : (String)tableSourceProject.getValueAt(tableSourceProject.getSelectedRow(), 0), tracesToPropagate, lblStatus, btnCancel);
                    // Only "progress" events are forwarded to the bar; every other property name
                    // is ignored.
                    propagateTask.addPropertyChangeListener(new PropertyChangeListener() {
                        public  void propertyChange(PropertyChangeEvent evt) {
                            if ("progress".equals(evt.getPropertyName())) {
                                progressBar.setValue((Integer)evt.getNewValue());
                            } 
                        }
                    });
                    propagateTask.execute();
				} else {
					// Branch 
					logger.info("Branch Documents");

                    // The as-of argument is the picked date only when the combo box is on "Date"
                    // (index 1); with "Now" the task receives null.
                    branchTask = new BranchDocumentTask(textAreaLog, ids, tableSourceProject.getSelectedRow() == -1 ? null : (String)tableSourceProject.getValueAt(tableSourceProject.getSelectedRow(), 0), (String)tableDestinationProject.getValueAt(tableDestinationProject.getSelectedRow(), 0), tracesToPropagate, comboBox.getSelectedIndex() == 1 ? datePicker.getDate() : null, lblStatus, btnCancel);
                    branchTask.addPropertyChangeListener(new PropertyChangeListener() {
                        public  void propertyChange(PropertyChangeEvent evt) {
                            if ("progress".equals(evt.getPropertyName())) {
                                progressBar.setValue((Integer)evt.getNewValue());
                            } 
                        }
                    });
                    branchTask.execute();
				}
			}
		});
		panel_2.add(btnOk);
		panel_2.add(btnCancel);
		
		// Add traces to the trace panel
		for(int i = 0; i < featureTraces.size(); i++) {
			// Each trace checkbox is labelled with the trace name, and that label is what the OK
			// handler collects as the trace to propagate.
			JCheckBox cb = new JCheckBox(featureTraces.get(i));
			panelTraces.add(cb);
		}
		
		// Add relationships to the relationship panel
		for(int i = 0; i < featureRelationships.size(); i++) {
			// Relationship checkboxes go into panelRelationships, the panel that the All
			// Relationships box iterates over.
			JCheckBox cb = new JCheckBox(featureRelationships.get(i));
			panelRelationships.add(cb);
		}
		// Add fields to the field panel
		for(int i = 0; i < featureFields.size(); i++) {
			JCheckBox cb = new JCheckBox(featureFields.get(i));
			panelFieldsTab.add(cb);
		}
		
		// Checking appends the Traces tab at the end, after Log if it already exists, and selects
		// it; unchecking removes the tab by its component wherever it sits.
		chckbxPropagateTraces.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(chckbxPropagateTraces.isSelected()) {
					tabbedPane.addTab("Traces", null, panelTracesTab, null);
					tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
				} else {
					tabbedPane.remove(panelTracesTab);
				}
			}
		});
		// Same add-and-select or remove pattern as the Traces tab, applied to the Fields panel.
		chckbxCopyFields.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(chckbxCopyFields.isSelected()) {
					tabbedPane.addTab("Fields", null, panelFieldsTab, null);
					tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
				} else {
					tabbedPane.remove(panelFieldsTab);
				}
			}
		});
		// Same pattern again for the Relationships panel.
		chckbxPropogateRelationships.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(chckbxPropogateRelationships.isSelected()) {
					tabbedPane.addTab("Relationships", null, panelRelationshipsTab, null);
					tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
				} else {
					tabbedPane.remove(panelRelationshipsTab);
				}
			}
		});
		chckbxAllTraces.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Copies this box's state onto each trace checkbox. For example, checking it
				// selects all three boxes when three traces were supplied. Later changes to single
				// boxes do not update it.
				boolean b = chckbxAllTraces.isSelected();
				for(int i = 0; i < panelTraces.getComponentCount(); i++) {
					JCheckBox cb = (JCheckBox)panelTraces.getComponent(i);
					cb.setSelected(b);
				}
			}
		});
		chckbxAllRelationships.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Same select-all behaviour for the relationship checkboxes in panelRelationships.
				boolean b = chckbxAllRelationships.isSelected();
				for(int i = 0; i < panelRelationships.getComponentCount(); i++) {
					JCheckBox cb = (JCheckBox)panelRelationships.getComponent(i);
					cb.setSelected(b);
				}
			}
		});

		// If the icon cannot be loaded, the error is logged and the window keeps its default icon;
		// construction still completes.
		try {
			frmBranchExtended.setIconImage(IntegrityAPI.getIntegrityIcon());
		} catch (IOException ioe) {
			logger.error(ioe.getMessage());
			logger.exception(ioe);
		}
	}
}
