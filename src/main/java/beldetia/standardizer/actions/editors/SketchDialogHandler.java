/*
 * Stand-in for the maker's structure sketcher, which can't be had: a modal dialog that shows the
 * structure as CXSMARTS text to edit; OK reads the text back into a molecule.
 */
package beldetia.standardizer.actions.editors;

import beldetia.formats.MolExporter;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog.ModalityType;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SketchDialogHandler {

    /** How the dialog was closed. */
    public enum Operation {
        Accept, Cancel
    }

    private final Component parent;
    private Molecule molecule;
    private Operation operation;

    public SketchDialogHandler(Component parent) {
        this.parent = parent;
    }

    /**
     * Shows the molecule in a modal dialog. OK replaces the molecule with the edited text read
     * back (a text that can't be read is reported and the dialog stays open); Cancel keeps it.
     */
    public Operation showSketchDialog(String title, Molecule mol) {
        molecule = mol;
        operation = Operation.Cancel;
        String text;
        try {
            text = mol == null ? "" : MolExporter.exportToFormat(mol, "cxsmarts");
        } catch (Exception e) {
            text = "";
        }
        Window owner = parent == null || parent instanceof Window ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog = new JDialog(owner, title, ModalityType.APPLICATION_MODAL);
        final JTextArea area = new JTextArea(text, 6, 50);
        area.setLineWrap(true);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            try {
                molecule = ConfigurationIOUtility.decodeMolecule(area.getText().trim());
                operation = Operation.Accept;
                dialog.dispose();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(dialog, "Can not read the structure: " + ex.getMessage(),
                        title, JOptionPane.ERROR_MESSAGE);
            }
        });
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.add(new JScrollPane(area), BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        return operation;
    }

    /** The molecule read back on OK, else the one shown. */
    public Molecule getMolecule() {
        return molecule;
    }
}
