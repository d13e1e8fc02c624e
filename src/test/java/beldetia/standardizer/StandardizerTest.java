/*
 * Tests how Standardizer turns an action string or a configuration file into an ordered list of
 * actions. Items are separated by "..", and each item is a built-in action name, a reaction
 * scheme, or a name followed by ":"-separated arguments. Items that can't be understood become
 * invalid placeholder actions, and the configuration's error message names each one with its
 * position. XML files map elements to actions and attributes to parameters, while a file that
 * isn't XML is read as an action string.
 */
package beldetia.standardizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;
import beldetia.standardizer.actions.InvalidStandardizerAction;
import beldetia.standardizer.actions.StereoCleanAction;
import beldetia.standardizer.advancedactions.Clean2DAction;
import beldetia.standardizer.advancedactions.CleanAction;
import beldetia.standardizer.advancedactions.StripSaltsAction;
import beldetia.standardizer.advancedactions.TransformAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.formats.MolImporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandardizerTest {

    @TempDir
    Path dir;

    /**
     * Builds a fresh Standardizer for each call and returns its configuration's action list.
     */
    private static List<StandardizerAction> actions(String actionString) {
        return new Standardizer(actionString).getConfiguration().getActions();
    }

    @Test
    void actionStringItemsBecomeActionsInOrder() {
        // Five items give five actions in order: RemoveWater is a named, exact TransformAction, a
        // literal scheme is a TransformAction, clean:full is a full 2D clean, and wedgeclean is a
        // StereoCleanAction.
        List<StandardizerAction> actions = actions("StripSalts..RemoveWater..[O-][N+]=O>>O=N=O..clean:full..wedgeclean");
        assertInstanceOf(StripSaltsAction.class, actions.get(0));
        assertEquals("RemoveWater", actions.get(1).getID());
        assertTrue(((TransformAction) actions.get(1)).isExact());
        assertInstanceOf(TransformAction.class, actions.get(2));
        assertEquals(Clean2DAction.Type.FULL, ((Clean2DAction) actions.get(3)).getType());
        assertInstanceOf(StereoCleanAction.class, actions.get(4));
        // Named transforms and a literal scheme can be mixed in one valid configuration.
        assertTrue(new Standardizer("RemoveWater..TransformNitro..[O-][N+]=O>>O=N=O").getConfiguration().isValid());
    }

    @Test
    void argumentsChooseAmongActionsOfOneToken() {
        // Plain clean defaults to a partial 2D clean, while clean:3 gives a CleanAction instead of
        // a Clean2DAction.
        assertEquals(Clean2DAction.Type.PARTIAL, ((Clean2DAction) actions("clean").get(0)).getType());
        assertInstanceOf(CleanAction.class, actions("clean:3").get(0));
        // Arguments are key=value pairs. usedefaultsalts=false turns off the default list, and
        // bromide=[Br-] adds a salt whose ID is the key.
        StripSaltsAction custom = (StripSaltsAction) actions("stripsalts:usedefaultsalts=false:bromide=[Br-]").get(0);
        assertFalse(custom.isUseDefaultSalts());
        assertEquals("bromide", custom.getSaltID(0));
    }

    @Test
    void itemsNotUnderstoodAreInvalidAndNamed() {
        // The second item is an unknown name and the third an unreadable scheme, so the first,
        // stripsalts, is the only valid item.
        StandardizerConfiguration configuration = new Standardizer("stripsalts..nosuchaction..[C>>").getConfiguration();
        assertFalse(configuration.isValid());
        assertInstanceOf(InvalidStandardizerAction.class, configuration.getActions().get(1));
        String message = StandardizerConfiguration.createErrorMessage(configuration);
        // The message has one line per invalid item: two lines here. Positions count from 1, so
        // nosuchaction, the second item, is at position 2.
        assertEquals(2, message.lines().count(), message);
        assertTrue(message.contains("[C>>"), message);
        assertTrue(message.contains("nosuchaction") && message.contains("position 2"), message);
        // Clearing the list returned by getActions leaves the count at 3, so changes to that list
        // don't reach the configuration.
        configuration.getActions().clear();
        assertEquals(3, configuration.getActionCount());
    }

    @Test
    void xmlElementsAreActionsAndAttributesParams() throws Exception {
        File xml = dir.resolve("c.xml").toFile();
        // Attribute names become lower-case parameter keys. UseDefaultSalts=false turns off the
        // default list, and Na defines a salt whose ID is na.
        Files.writeString(xml.toPath(), "<StandardizerConfiguration><Actions><StripSalts ID=\"s\" UseDefaultSalts=\"false\""
                + " Na=\"[Na+]\"/><RemoveWater ID=\"w\"/><Transformation ID=\"t\" Exact=\"true\" Structure=\"[O-][N+]=O&gt;&gt;O=N=O\"/>"
                + "<Clean2D Type=\"Full\"/></Actions></StandardizerConfiguration>");
        StandardizerConfiguration configuration = new Standardizer(xml).getConfiguration();
        assertTrue(configuration.isValid());
        List<StandardizerAction> actions = configuration.getActions();
        // Only the first three actions have an ID attribute, so Clean2D is left out of the
        // comparison.
        assertEquals(List.of("s", "w", "t"), actions.subList(0, 3).stream().map(StandardizerAction::getID).toList());
        assertEquals("na", ((StripSaltsAction) actions.get(0)).getSaltID(0));
        assertTrue(((TransformAction) actions.get(2)).isExact());
        // A root element other than StandardizerConfiguration is refused with
        // IllegalArgumentException.
        Files.writeString(xml.toPath(), "<Other/>");
        assertThrows(IllegalArgumentException.class, () -> new Standardizer(xml));
        // Text that isn't XML is read as an action string: two items give two actions.
        Files.writeString(xml.toPath(), "stripsalts..clean");
        assertEquals(2, new Standardizer(xml).getConfiguration().getActionCount());
    }

    @Test
    void finalCleanIsAppendedOnceAndStandardizeIsRefused() throws Exception {
        // Called twice, setFinalClean adds only one clean, so the count is 2: stripsalts plus one
        // clean. standardize is then refused with LicenseException.
        Standardizer standardizer = new Standardizer("stripsalts");
        standardizer.setFinalClean();
        standardizer.setFinalClean();
        assertEquals(2, standardizer.getConfiguration().getActionCount());
        assertThrows(LicenseException.class, () -> standardizer.standardize(MolImporter.importMol("CCO")));
    }
}
