/*
 * Builds two parameter maps on the Swing event thread and creates a Strip Salts action and a
 * Transform action from them. It asks the matching editor of each action for its component and
 * shows both components in one window split into two equal columns. Each editor gets a titled
 * border before it is added to the panel.
 */
import beldetia.standardizer.actions.editors.StripSaltsActionEditor;
import beldetia.standardizer.actions.editors.TransformActionEditor;
import beldetia.standardizer.advancedactions.StripSaltsAction;
import beldetia.standardizer.advancedactions.TransformAction;

import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows the two action editors side by side, as a host application would: a Strip Salts action
 * with the default salts and a Transform action with the nitro scheme.
 */
public class ActionEditorsExample {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            Map<String, String> saltParams = new HashMap<>();
            saltParams.put("id", "salts");
            Map<String, String> transformParams = new HashMap<>();
            transformParams.put("id", "nitro");
            // The reaction SMARTS carries atom maps 1 to 3 on both sides, so the transform can
            // tell which reactant atom becomes which product atom.
            transformParams.put("structure", "[O:3]=[N:1]=[O:2]>>[#8-:2][N+:1]=[O:3]");
            // One row and two columns with an 8-pixel horizontal gap, so each editor takes half of
            // the window's width.
            JPanel panel = new JPanel(new GridLayout(1, 2, 8, 0));
            panel.add(titled("Strip Salts",
                    new StripSaltsActionEditor().getEditorComponent(new StripSaltsAction(saltParams))));
            panel.add(titled("Transform",
                    new TransformActionEditor().getEditorComponent(new TransformAction(transformParams))));
            JFrame frame = new JFrame("Action editors");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(panel);
            frame.setSize(800, 400);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * The border is set on the editor component itself, so any border the editor had is replaced
     * by the title.
     */
    private static JComponent titled(String title, JComponent editor) {
        editor.setBorder(BorderFactory.createTitledBorder(title));
        return editor;
    }
}
