/*
 * Tests the Swing editors for the strip-salts and transform actions and the molecule cell
 * renderer. Each test builds an editor for an action, finds child components by type, drives them
 * on the event dispatch thread, and checks what reached the action. Salt text edits are checked
 * only after a 600 ms pause, which gives the edit time to reach the action. Renderer tests draw
 * into an image and count pixels that match colour tests.
 */
package beldetia.standardizer.actions.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.sss.search.MolSearchOptions;
import beldetia.standardizer.advancedactions.StripSaltsAction;
import beldetia.standardizer.advancedactions.TransformAction;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.RxnMolecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ActionEditorsTest {

    /**
     * A mapped reaction scheme. Map numbers 1 to 3 pair each nitrogen and oxygen across the arrow,
     * so those atoms are edited rather than replaced.
     */
    private static final String NITRO = "[O:3]=[N:1]=[O:2]>>[#8-:2][N+:1]=[O:3]";

    @Test
    void customSaltTextGoesIntoTheAction() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("id", "s");
        StripSaltsAction action = new StripSaltsAction(params);
        Container editor = new StripSaltsActionEditor().getEditorComponent(action);
        // In component order, index 0 is the default-salts choice and index 1 the custom list, as
        // the assertions below show.
        List<JRadioButton> radios = find(editor, JRadioButton.class);
        JTextArea area = find(editor, JTextArea.class).get(0);
        // The radio change reaches the action at once, without a pause.
        SwingUtilities.invokeAndWait(() -> radios.get(1).setSelected(true));
        assertFalse(action.isUseDefaultSalts());

        // One salt per line as SMILES and ID, after a # header line. Two lines give two salts in
        // line order, and the white background marks accepted text.
        SwingUtilities.invokeAndWait(() -> area.setText("#SMILES ID\n[Na+] sodium\n[Cl-] chloride\n"));
        Thread.sleep(600);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(2, action.getSaltCount());
            assertEquals("sodium", action.getSaltID(0));
            assertEquals("chloride", action.getSaltID(1));
            assertEquals(Color.white, area.getBackground());
        });

        // a line without an ID rejects the whole list
        SwingUtilities.invokeAndWait(() -> area.setText("[Na+]\n"));
        Thread.sleep(600);
        SwingUtilities.invokeAndWait(() -> {
            // A rejected list leaves the action with no salts, makes it invalid, and turns the
            // area pink.
            assertEquals(0, action.getSaltCount());
            assertFalse(action.isValid());
            assertEquals(Color.pink, area.getBackground());
            // The default choice is read after invokeAndWait returns, when the click has been
            // handled.
            radios.get(0).setSelected(true);
        });
        assertTrue(action.isUseDefaultSalts());

        // a long list makes the area taller than its scroll pane, which then scrolls
        SwingUtilities.invokeAndWait(() -> {
            // Thirty lines of text make the area's preferred height exceed 200 pixels.
            area.setText("[Na+] sodium\n".repeat(30));
            assertTrue(area.getPreferredSize().height > 200);
        });
    }

    @Test
    void searchOptionsAreWrittenAndReadBack() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("structure", NITRO);
        TransformAction action = new TransformAction(params);
        List<JCheckBox> boxes = find(new TransformActionEditor().getEditorComponent(action), JCheckBox.class);
        // query atom, query bond, undefined R-atoms, fragment
        SwingUtilities.invokeAndWait(() -> {
            // Ticks the query-bond box and the fragment box, going by the order in the comment
            // above.
            boxes.get(1).doClick();
            boxes.get(3).doClick();
        });
        // The options string stored in the action is loaded into a fresh options object so its
        // settings can be read back.
        MolSearchOptions stored = new MolSearchOptions(2);
        stored.setOptions(action.getSearchOptions());
        assertEquals(7, stored.getSearchType());
        // The query-bond box means exact bond matching. The query-atom box was left unticked, so
        // exact query-atom matching stays off.
        assertTrue(stored.isExactBondMatching());
        assertFalse(stored.isExactQueryAtomMatching());

        // A second editor built for the same action has to show the stored options: only boxes 1
        // and 3 ticked.
        List<JCheckBox> shown = find(new TransformActionEditor().getEditorComponent(action), JCheckBox.class);
        boolean[] expected = {false, true, false, true};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], shown.get(i).isSelected(), shown.get(i).getText());
        }
    }

    @Test
    void aReadOnlyTransformOpensNoSketcher() throws Exception {
        TransformAction action = new TransformAction(Map.of("structure", NITRO));
        action.setEditable(false);
        Container editor = new TransformActionEditor().getEditorComponent(action);
        Component scheme = find(editor, JTabbedPane.class).get(0).getComponentAt(0);
        // The transform is taken before the double click, so assertSame can show that nothing
        // replaced it.
        RxnMolecule transform = action.getTransform();
        // headless, a sketcher that opened would throw
        SwingUtilities.invokeAndWait(() -> scheme.dispatchEvent(
                new MouseEvent(scheme, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
        assertSame(transform, action.getTransform());
    }

    @Test
    void rendererDrawsQuerySchemeAndNothingForNull() throws Exception {
        // A new image of this type starts all black. The render with null must turn every pixel
        // white, so no non-white pixel remains.
        BufferedImage img = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
        MoleculeCellRenderer renderer = new MoleculeCellRenderer();
        renderer.render(img.getGraphics(), null, new Rectangle(0, 0, 300, 120), Color.WHITE);
        assertEquals(0, count(img, rgb -> rgb != 0xffffff));
        renderer.render(img.getGraphics(), ConfigurationIOUtility.decodeMolecule(NITRO),
                new Rectangle(0, 0, 300, 120), Color.WHITE);
        // A real scheme leaves more than 100 non-white pixels.
        assertTrue(count(img, rgb -> rgb != 0xffffff) > 100);
        // drawn, not written as text: the oxygens are red
        assertTrue(count(img, rgb -> (rgb >> 16) > 150 && (rgb >> 8 & 0xff) < 100) > 20);
    }

    /**
     * Visits every pixel and masks off the alpha byte with 0xffffff, so the predicate sees plain
     * RGB values such as 0xffffff for white.
     */
    private static int count(BufferedImage img, IntPredicate test) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                n += test.test(img.getRGB(x, y) & 0xffffff) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Searches depth-first in component order and doesn't look inside a component that already
     * matched. The tests rely on this order when they pick components by index.
     */
    private static <T> List<T> find(Container parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            } else if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
