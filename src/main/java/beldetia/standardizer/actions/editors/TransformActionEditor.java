/*
 * Edits a transform action in two tabs: a Scheme tab that renders the action's reaction and opens
 * a sketch dialog on double-click, and an Options tab whose four check boxes are stored in the
 * action as one search-options string. getEditorComponent binds the action, reads its options
 * string into the boxes, and shows the edit hint only for editable actions. Any box change
 * rebuilds the whole string from all four boxes and then reads it back, with a flag that makes
 * saves return early while the boxes are being set.
 */
package beldetia.standardizer.actions.editors;

import beldetia.sss.search.MolSearchOptions;
import beldetia.standardizer.advancedactions.TransformAction;
import beldetia.struc.RxnMolecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Editor for {@link TransformAction}.
 */
public class TransformActionEditor implements ActionEditor<TransformAction> {

	/**
	 * True only while updateOptions is setting the boxes; saveSearchOptions returns early while it
	 * is set.
	 */
	private boolean updatingOptions = false;
	private JLabel moleculeViewLabel = null;
	private SketchDialogHandler sketchDialogHandler = null;
	private JTabbedPane tabbedPane = null;
	private JPanel structurePanel = null;
	private JPanel optionsPanel = null;
	private JCheckBox exactMatchQueryAtomCheck = null;
	private JCheckBox exactMatchQueryBondCheck = null;
	private JCheckBox exactMatchFragmentCheck = null;
	private JCheckBox exactMatchUndefinedRAtomsCheck = null;
	private JPanel editor = null;

	private TransformAction transformAction = null;

	/**
	 * Shared by all four check boxes, so toggling any one of them rebuilds the full options
	 * string.
	 */
	private final Action checkAction = new AbstractAction() {
		private static final long serialVersionUID = 1071493270590302936L;

		@Override
		public void actionPerformed(ActionEvent e) {
			saveSearchOptions();
		}
	};

	private MouseListener clickListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only a left-button double click on an editable action opens the sketcher; if the
			// dialog is not accepted, the transform stays unchanged.
			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1
					&& transformAction.isEditable()) {
				// The dialog opens on the current transform; only on Accept is the sketched
				// molecule converted to a reaction and stored.
				if (SketchDialogHandler.Operation.Accept == getSketchDialogHandler().showSketchDialog(
						"Edit Transform", transformAction.getTransform())) {
					transformAction.setTransform(RxnMolecule.getReaction(getSketchDialogHandler().getMolecule()));
					// Repaints so the scheme component redraws from the updated transform.
					getStructurePanel().repaint();
				}
			}
		}
	};

    @Override
    public JComponent getEditorComponent(TransformAction value) {
	this.transformAction = value;
	updateOptions();
	// The hint label is hidden for non-editable actions, matching the editability check in the
	// click listener.
	getMoleculeViewLabel().setVisible(value.isEditable());
	return getEditor();
    }

    public JPanel getEditor() {
		if (editor == null) {
			editor = new JPanel(new BorderLayout());
			editor.add(getTabbedPane(), BorderLayout.CENTER);
		}
		return editor;
	}

	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			tabbedPane.add("Scheme", getStructurePanel());
			tabbedPane.add("Options", getOptionsPanel());
		}
		return tabbedPane;
	}

	private JPanel getStructurePanel() {
		if (structurePanel == null) {
			structurePanel = new JPanel();
			structurePanel.setLayout(new FormLayout(
					"4dlu, fill:pref:grow, 4dlu", "4dlu, fill:pref:grow, 2dlu, min, 4dlu"));
			CellConstraints cc = new CellConstraints();
			// Reads the transform field on every paint, so it follows both setTransform and a
			// later rebinding to another action.
			structurePanel.add(new JComponent() {

				private static final long serialVersionUID = 784972754406245898L;
				MoleculeCellRenderer renderer = new MoleculeCellRenderer();

				@Override
				protected void paintComponent(Graphics g) {
					renderer.render(g, transformAction.getTransform(),
							getVisibleRect(), Color.WHITE);
				}
			}, cc.xy(2, 2));
			structurePanel.add(getMoleculeViewLabel(), cc.xy(2, 4,
					"center, center"));
			// The panel and the hint label get the same listener, so a double-click on either one
			// runs the same edit path.
			structurePanel.addMouseListener(clickListener); 
		}
		return structurePanel;
	}

	private JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = new JPanel();
			// Four minimum-height rows, one per box, in the order atom, bond, undefined R-atoms,
			// fragment.
			optionsPanel.setLayout(new FormLayout(
					"4dlu, fill:pref:grow, 4dlu", 
					"4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
			CellConstraints cc = new CellConstraints();
			optionsPanel.add(getExactMatchQueryAtomCheck(), cc.xy(2, 2));
			optionsPanel.add(getExactMatchQueryBondCheck(), cc.xy(2, 4));
			optionsPanel.add(getExactMatchUndefinedRAtomsCheck(), cc.xy(2, 6));
			optionsPanel.add(getExactMatchFragmentCheck(), cc.xy(2, 8));
		}
		return optionsPanel;
	}

	private JCheckBox getExactMatchQueryAtomCheck() {
		if (exactMatchQueryAtomCheck == null) {
			exactMatchQueryAtomCheck = new JCheckBox(checkAction);
			exactMatchQueryAtomCheck.setText("Exact Match Query Atom");
		}
		return exactMatchQueryAtomCheck;
	}

	private JCheckBox getExactMatchQueryBondCheck() {
		if (exactMatchQueryBondCheck == null) {
			exactMatchQueryBondCheck = new JCheckBox(checkAction);
			exactMatchQueryBondCheck.setText("Exact Match Query Bond");
		}
		return exactMatchQueryBondCheck;
	}

	private JCheckBox getExactMatchFragmentCheck() {
		if (exactMatchFragmentCheck == null) {
			exactMatchFragmentCheck = new JCheckBox(checkAction);
			exactMatchFragmentCheck.setText("Exact Match Fragment");
		}
		return exactMatchFragmentCheck;
	}

	private JCheckBox getExactMatchUndefinedRAtomsCheck() {
		if (exactMatchUndefinedRAtomsCheck == null) {
			exactMatchUndefinedRAtomsCheck = new JCheckBox(checkAction);
			exactMatchUndefinedRAtomsCheck.setText("Exact Match Undefined R-atoms");
		}
		return exactMatchUndefinedRAtomsCheck;
	}

	protected void saveSearchOptions() {
		if (updatingOptions) {
			return;
		}
		// A checked fragment box selects search type 7, otherwise 2; for example, with only
		// fragment and bond checked the result is type 7, exact bond matching on, exact query atom
		// matching off and undefined R-atom 0.
		MolSearchOptions options = new MolSearchOptions(getExactMatchFragmentCheck().isSelected()
				? 7 : 2);
		options.setExactBondMatching(getExactMatchQueryBondCheck().isSelected());
		options.setExactQueryAtomMatching(getExactMatchQueryAtomCheck().isSelected());
		options.setUndefinedRAtom(getExactMatchUndefinedRAtomsCheck().isSelected()
				? 1
				: 0);
		// Only the serialized string is stored; reading it back at once makes the boxes show
		// exactly what the string holds.
		transformAction.setSearchOptions(options.getAllOptionsAsString());
		updateOptions();
	}

	protected void updateOptions() {
		updatingOptions = true;

		// Parsing starts from search type 2 before the stored string is applied.
		MolSearchOptions options = new MolSearchOptions(2);
		options.setOptions(transformAction.getSearchOptions());

		getExactMatchQueryBondCheck().setSelected(options.isExactBondMatching());
		getExactMatchQueryAtomCheck().setSelected(options.isExactQueryAtomMatching());
		// The fragment box is checked only for type 7 and the R-atom box only for value 1,
		// matching the values saveSearchOptions writes.
		getExactMatchFragmentCheck().setSelected(options.getSearchType() == 7);
		getExactMatchUndefinedRAtomsCheck().setSelected(
				options.getUndefinedRAtom() == 1);

		updatingOptions = false;
	}

	private JLabel getMoleculeViewLabel() {
		if (moleculeViewLabel == null) {
			moleculeViewLabel = new JLabel("(Double-click to edit structure)");
			moleculeViewLabel.addMouseListener(clickListener);
		}
		return moleculeViewLabel;
	}

	private SketchDialogHandler getSketchDialogHandler() {
		if (sketchDialogHandler == null) {
			// Created on first use and reused for every later edit.
			sketchDialogHandler = new SketchDialogHandler(null);
		}
		return sketchDialogHandler;
	}

}
