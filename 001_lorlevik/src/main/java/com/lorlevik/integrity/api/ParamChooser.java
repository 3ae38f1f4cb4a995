package com.lorlevik.integrity.api;

import com.mks.api.response.APIException;
import com.lorlevik.integrity.utils.Centralizer;
import com.lorlevik.integrity.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is responsible for creating and showing a
 * Parameters Selection window to be used by the Integrity
 * Test Session Manager test cases to prompt the user for
 * the selection of the test session parameter and its end
 * state before the execution.
 */
public class ParamChooser extends JDialog implements ActionListener {

	private static final long serialVersionUID = 93445465923L;
	private JPanel mainPanel;
	private JPanel paramSelectionPanel;
	private JPanel stateSelectionPanel;
	private JPanel buttonSelectionPanel;
	private JLabel paramSelectionLabel;
	private JLabel stateSelectionLabel;
	private JComboBox paramComboBox;
	private JComboBox stateComboBox;
	private JButton runButton;
	private JButton cancelButton;
	private List<Parameter> parameterList;
	private List<String> endStates;
	private static final Logger logger = Logger.getInstance();

	/**
	 * Constructor.
	 * @param pList list of parameters defined in the TIMSession
	 * @param sessionStates list of the possible session end states
	 */
	public ParamChooser(List<Parameter> pList, List<String> sessionStates)
	throws APIException {
		// The dialog is modal, so setVisible(true) in showWindow blocks the caller until Run,
		// Cancel or the close box disposes it.
		super(new JFrame(), 
				"Integrity Test Session Manager", 
				true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		parameterList = pList;
		endStates = sessionStates;
	}

	/**
	 * Creates the Parameters Selection GUI window.
	 */
	private void createSelectionWindow() {

		logger.debug("Creating parameters selection window...");

		// Parameter Selection Components:
		paramSelectionLabel = new JLabel("Select a parameter: ");
		paramSelectionLabel.setPreferredSize(new Dimension(120, 20));
		paramComboBox = new JComboBox();
		// Combo entries keep the list order, so a selected index maps straight back to
		// parameterList in getParamSelection.
		for (Parameter p : parameterList) {
			paramComboBox.addItem(p.getName());
		}
		paramComboBox.setPreferredSize(new Dimension(300, 20));
		// State Selection Components:
		stateSelectionLabel = new JLabel("Test Session end state: ");
		stateSelectionLabel.setPreferredSize(new Dimension(120, 20));
		stateComboBox =  new JComboBox();
		// Same order rule as the parameter combo: getStateSelection indexes endStates by the combo
		// index.
		for (String s : endStates) {
			stateComboBox.addItem(s);
		}			
		stateComboBox.setPreferredSize(new Dimension(300, 20));
		// buttons:
		runButton = new JButton("Run");
		runButton.addActionListener(new ActionListener() {

			// Run only closes the dialog; the caller reads the choice afterwards through
			// getParamSelection and getStateSelection.
			public void actionPerformed(ActionEvent e) {
				logger.debug("Closing parameters selection window...");
				setVisible(false);
				dispose();
			}
		});
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){			
			public void actionPerformed(ActionEvent e) {
				logger.debug("Closing parameters selection window...");
				setVisible(false);
				dispose();
				// Cancel ends the whole JVM, so the caller of showWindow never regains control
				// after Cancel.
				System.exit(0);
			}
		});

		// Parameters Selection Panel:
		paramSelectionPanel = new JPanel(new FlowLayout());
		paramSelectionPanel.add(paramSelectionLabel);
		paramSelectionPanel.add(paramComboBox);
		// State Selection Panel:
		stateSelectionPanel = new JPanel(new FlowLayout());
		stateSelectionPanel.add(stateSelectionLabel);
		stateSelectionPanel.add(stateComboBox);
		// buttons Panel:
		buttonSelectionPanel = new JPanel(new FlowLayout());
		buttonSelectionPanel.add(runButton);
		buttonSelectionPanel.add(cancelButton);
		// Main Panel:
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPanel.add(paramSelectionPanel, BorderLayout.PAGE_START);
		mainPanel.add(stateSelectionPanel, BorderLayout.CENTER);
		mainPanel.add(buttonSelectionPanel, BorderLayout.PAGE_END);
		mainPanel.setOpaque(true);
	}

	/**
	 * Closes the Parameters Selection window.
	 */
	public void actionPerformed(ActionEvent e) {
		logger.debug("Closing parameters selection window...");
		setVisible(false);
		dispose();
	}

	/**
	 * Shows the Parameters Selection Window.
	 */
	public void showWindow() {
		createSelectionWindow();
		// setContentPane right after replaces the content pane, so the panel ends up as the
		// content pane itself.
		add(mainPanel, BorderLayout.CENTER);
		setContentPane(mainPanel);
		// Preferred and minimum size are both 465x140, so pack() will not shrink the dialog below
		// that.
		setPreferredSize(new Dimension(465, 140));
		setMinimumSize(new Dimension(465, 140));		
		
		// A failed icon read is only logged; the dialog is still shown with the default icon.
		try {
			BufferedImage mksIcon = ImageIO.read(
					this.getClass().getResource("icon16x16_SI.gif"));
			this.setIconImage(mksIcon);
		} catch (IOException e) {
			logger.exception(e);
		}
		// Centering happens before pack(); it works from whatever size the dialog has at that
		// moment.
		Centralizer.centralize(this);
		pack();
		setVisible(true);
	}

	/**
	 * Returns the selected parameter.
	 * @return selected parameter.
	 */
	public Parameter getParamSelection() {

		// Null before showWindow has built the combos, and also when nothing is selected, for
		// example with an empty parameter list.
		if (paramComboBox != null && paramComboBox.getSelectedIndex() >= 0) {
			return parameterList.get(paramComboBox.getSelectedIndex());
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the selected Session's end state.
	 * @return end state
	 */
	public String getStateSelection() {

		// Returns null before showWindow runs or when the state list is empty.
		if (stateComboBox != null && stateComboBox.getSelectedIndex() >= 0) {
			return endStates.get(stateComboBox.getSelectedIndex());
		}
		else {
			return null;
		}
	}
}
