/*
 * Edits a salt-stripping action through two radio buttons and a text area of SMILES salt records.
 * getEditorComponent binds the action, copies its salts into the text area as SMILES, and returns
 * a panel that is built once and then reused. Each text change restarts a 250 ms timer, so the
 * text is parsed back into the action only after typing pauses, and the area turns pink while the
 * action reports itself invalid. The radio listeners and the timer both dereference the action
 * field, so it has to be bound before any selection or text change happens.
 */
package beldetia.standardizer.actions.editors;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.standardizer.StandardizerLogger;
import beldetia.standardizer.advancedactions.StripSaltsAction;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor for {@link StripSaltsAction}
 */
public class StripSaltsActionEditor implements ActionEditor<StripSaltsAction> {

    /**
     * The main panel of editor.
     */
    private JPanel mainPanel;
    /**
     * The edited action.
     */
    private StripSaltsAction action;
    /**
     * The radio button for default salt dictionary choices.
     */
    private JRadioButton useDefaultsRadio;
    /**
     * The radio button for custom salt dictionary choices.
     */
    private JRadioButton useCustomRadio;
    /**
     * The text area for custom salt definition.
     */
    private JTextArea customTextArea;

    /**
     * The timer for saving and validating the text in the custom text area.
     */
    private final Timer timer;

    /**
     * Both radios share one group, so selecting one deselects the other.
     */
    public StripSaltsActionEditor() {
	ButtonGroup group = new ButtonGroup();
	group.add(getUseDefaultsRadio());
	group.add(getUseCustomRadio());

	// A Swing Timer repeats by default, so the handler stops it first; a burst of edits therefore
	// yields a single save and recolor, 250 ms after the last change.
	timer = new Timer(250, new ActionListener() {

	    @Override
	    public void actionPerformed(ActionEvent e) {
		timer.stop();
		saveSaltsToAction();
		validate();
	    }

	});
    }

    public JPanel getComponent() {
	if (mainPanel == null) {

	    mainPanel = new JPanel();
	    // One column between 4dlu margins; the rows hold the defaults radio, the custom radio, the
	    // label and a growing row for the scrolled text area, with gaps between them.
	    mainPanel.setLayout(new FormLayout("4dlu,fill:pref:grow,4dlu",
		    "4dlu,pref,2dlu,pref,6dlu,pref,2dlu,fill:pref:grow,4dlu"));
	    CellConstraints cc = new CellConstraints();
	    mainPanel.add(getUseDefaultsRadio(), cc.xy(2, 2));
	    mainPanel.add(getUseCustomRadio(), cc.xy(2, 4));
	    mainPanel.add(new JLabel("Custom salt list (SMILES):"),
		    cc.xy(2, 6));
	    JScrollPane customScrollPane = new JScrollPane(getCustomTextArea(),
		    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	    // The scroll pane, not the text area, has the fixed size, so a longer list scrolls.
	    customScrollPane.setPreferredSize(new Dimension(300, 200));
	    mainPanel.add(customScrollPane, cc.xy(2, 8));

	}
	return mainPanel;
    }

    /**
     * @return the radio button for default salt loading.
     */
    private JRadioButton getUseDefaultsRadio() {
	if (useDefaultsRadio == null) {
	    useDefaultsRadio = new JRadioButton("Use default salt dictionary");
	    // Fires on both selection and deselection; either way the text area is enabled only in
	    // custom mode and the action's flag mirrors this radio.
	    useDefaultsRadio.addItemListener(new ItemListener() {

		@Override
		public void itemStateChanged(ItemEvent e) {
		    validate();
		    getCustomTextArea().setEnabled(!useDefaultsRadio.isSelected());
		    action.setUseDefaultSalts(useDefaultsRadio.isSelected());
		}
	    });
	}
	return useDefaultsRadio;
    }

    /**
     * @return the radio button for custom salt definition.
     */
    private JRadioButton getUseCustomRadio() {
	if (useCustomRadio == null) {
	    useCustomRadio = new JRadioButton("Use custom salt dictionary");
	    // Mirrors the defaults listener, so whichever radio fires, the text area state and the
	    // action's flag agree.
	    useCustomRadio.addItemListener(new ItemListener() {

		@Override
		public void itemStateChanged(ItemEvent e) {
		    validate();
		    getCustomTextArea().setEnabled(useCustomRadio.isSelected());
		    action.setUseDefaultSalts(!useCustomRadio.isSelected());
		}
	    });
	}
	return useCustomRadio;
    }

    /**
     * @return the text area for custom salt definition.
     */
    private JTextArea getCustomTextArea() {
	if (customTextArea == null) {
	    // Paints a gray usage hint over an empty or whitespace-only area while it lacks focus,
	    // showing the expected layout of one SMILES string and one ID per line.
	    customTextArea = new JTextArea() {
		@Override
		protected void paintComponent(Graphics g) {
		    super.paintComponent(g);
		    if ((this.getText() == null || this.getText().trim()
			    .length() < 1)
			    && !hasFocus()) {
			// Draws on a copy of the graphics context so the gray color and font do not carry into
			// later painting; the copy is disposed after use.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(Color.GRAY);
			g2.setFont(this.getFont());
			// The first baseline sits one line height below the top inset, and each later hint
			// line moves down by one more line height, all at x = 10.
			int y = getInsets().top
				+ g2.getFontMetrics().getHeight();
			g2.drawString("Enter salt list here:", 10, y);
			y += g2.getFontMetrics().getHeight();
			g2.drawString("E.g:", 10, y);
			y += g2.getFontMetrics().getHeight();
			g2.drawString("#SMILES     ID", 10, y);
			y += g2.getFontMetrics().getHeight();
			g2.drawString("[Na+]       sodium", 10, y);
			y += g2.getFontMetrics().getHeight();

			g2.drawString("[O-]C(=O)C([O-])=O     oxalate", 10, y);

			g2.dispose();
		    }
		}
	    };
	    // Enter saves immediately and stops the pending timer instead of waiting for it.
	    customTextArea.addKeyListener(new KeyAdapter() {

		@Override
		public void keyReleased(KeyEvent event) {
		    if (event.getKeyCode() == KeyEvent.VK_ENTER) {
			timer.stop();
			saveSaltsToAction();
		    }
		}
	    });
	    customTextArea.setMinimumSize(new Dimension(200, 150));
	    customTextArea.getDocument().addDocumentListener(
		    new DocumentListener() {

		@Override
		public void removeUpdate(DocumentEvent e) {
		    update();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
		    update();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		    update();
		}

		// Restarting a running timer resets its 250 ms delay, so continuous typing keeps
		// postponing the save.
		private void update() {
		    if (timer.isRunning()) {
			timer.restart();
		    } else {
			timer.start();
		    }
		}
	    });

	    // The placeholder depends on hasFocus, so focus changes need a repaint to show or hide it.
	    customTextArea.addFocusListener(new FocusListener() {

		@Override
		public void focusLost(FocusEvent e) {
		    customTextArea.repaint();
		}

		@Override
		public void focusGained(FocusEvent e) {
		    customTextArea.repaint();
		}
	    });
	}

	return customTextArea;
    }

    /**
     * Loads and shows the salt data of the action into the editor components.
     *
     * @param action
     *            the action which contain salt data.
     */
    private void loadSaltsFromAction(StripSaltsAction action) {
	// Selecting either radio fires its item listener, which writes the flag back to the action and
	// recolors the text area.
	getUseDefaultsRadio().setSelected(action.isUseDefaultSalts());
	getUseCustomRadio().setSelected(!action.isUseDefaultSalts());
	if (action.getSaltCount() > 0) {
	    MolExporter exporter = null;
	    try {
		ByteArrayOutputStream smilesStream = new ByteArrayOutputStream();
		// Writes every salt as a SMILES record into an in-memory stream that becomes the text;
		// setText also fires the document listener, so the timer later parses this text back into
		// the action.
		exporter = new MolExporter(smilesStream, "smiles:T*");
		for (Molecule salt : action.getSaltList()) {
		    exporter.write(salt);
		}
		getCustomTextArea().setText(smilesStream.toString());
	    } catch (MolExportException e) {
		StandardizerLogger.getLogger().log(Level.WARNING,
			"Importing salt in GUI failed!", e);
		getCustomTextArea().setText("");
	    } catch (IllegalArgumentException e) {
		StandardizerLogger.getLogger().log(Level.WARNING,
			"Importing salt in GUI failed!", e);
		getCustomTextArea().setText("");
	    } catch (IOException e) {
		StandardizerLogger.getLogger().log(Level.WARNING,
			"Importing salt in GUI failed!", e);
		getCustomTextArea().setText("");
	    }finally{
        	if (exporter != null) {
        	    try {
        		exporter.close();
        	    } catch (IOException e) {
        		StandardizerLogger.getLogger().log(Level.WARNING,
        			"Salt exporter can not be closed", e);
        	    }
        	}
	    }
	} else {
	    getCustomTextArea().setText("");
	}
    }

    /**
     * Updates the edited {@link StripSaltsAction} from the current selected
     * salts.
     */
    private void saveSaltsToAction() {
	// In default mode the action's salt list is left untouched.
	if (getUseCustomRadio().isSelected()) {
	    String molecules = getCustomTextArea().getText();
	    // Salts are rebuilt from scratch each time, so removed lines also disappear from the
	    // action.
	    action.removeAllSalts();
	    MolImporter importer = null;
	    try {

		// The text is decoded with the platform default charset by getBytes and parsed as SMILES
		// records.
		importer = new MolImporter(new ByteArrayInputStream(molecules
			.getBytes()), "smiles");
		Molecule salt = null;
		while ((salt = importer.read()) != null) {
		    String saltID = MPropHandler.convertToString(
			    salt.properties(), "ID");
		    // Every salt needs an ID: if a first record carries an ID but the second has none, the
		    // action ends with zero salts, the first included.
		    if (saltID == null || saltID.isEmpty()) {
			action.removeAllSalts();
			return;
		    }
		    action.addSalt(saltID, salt);
		}
	    } catch (MolFormatException e) {
		action.removeAllSalts();
	    } catch (IOException e) {
		action.removeAllSalts();
	    } finally {
		if (importer != null) {
		    try {
			importer.close();
		    } catch (IOException e) {
			StandardizerLogger.getLogger().log(Level.WARNING,
				"Salt importer can not be closed", e);
		    }
		}
	    }

	}

    }

    /**
     * Sets the background color of the custom salt input.
     */
    private void validate() {
	// The color comes from the action's own validity check, not from the text.
	getCustomTextArea().setBackground(
		action.isValid() ? Color.white : Color.pink);
    }

    @Override
    public JComponent getEditorComponent(StripSaltsAction action) {
	// The action is stored before loading, because loading selects radios whose listeners call
	// into it.
	this.action = action;
	loadSaltsFromAction(action);
	return getComponent();
    }

}
