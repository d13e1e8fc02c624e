/*
 * Turns a configuration source into an ordered list of actions held in one
 * StandardizerConfiguration, then runs that list on molecules. The File constructor reads the
 * whole file and treats it as XML when the trimmed text starts with '<', else as an action string.
 * Both readers build a parameter map per item, collect the registered classes whose token matches,
 * and hand them to addAction. addAction tries a preconfigured transform only when no class
 * matched, and otherwise calls create, which turns an item that no candidate can build into an
 * InvalidStandardizerAction rather than an exception.
 */
package beldetia.standardizer;

import beldetia.sss.search.SearchException;
import beldetia.standardizer.actions.InvalidStandardizerAction;
import beldetia.standardizer.actions.StereoCleanAction;
import beldetia.standardizer.advancedactions.Clean2DAction;
import beldetia.standardizer.advancedactions.CleanAction;
import beldetia.standardizer.advancedactions.StripSaltsAction;
import beldetia.standardizer.advancedactions.TransformAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerConfigurationReader;
import beldetia.standardizer.runner.BasicStandardizerRunner;
import beldetia.struc.Molecule;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds a configuration from an XML file or an action string, and runs it on molecules.
 * <p>
 * Action string: items separated by "..". An item with "&gt;&gt;" is a reaction SMARTS for a
 * transform; a name of a preconfigured transform creates it; else "token[:arg]...", where the
 * token names a registered action, "key=value" arguments become parameters and a plain argument
 * becomes the "type" parameter.
 * </p>
 */
public class Standardizer implements StandardizerConfigurationReader {

    /** The registered actions, in the order they are tried for a token. */
    private static final List<Class<? extends StandardizerAction>> ACTIONS = List.of(StripSaltsAction.class,
            TransformAction.class, Clean2DAction.class, CleanAction.class, StereoCleanAction.class);

    private static final String TYPE_KEY = "type";

    private final StandardizerConfiguration configuration = new StandardizerConfiguration();

    /**
     * @param file an XML configuration, or a file holding an action string
     * @throws IllegalArgumentException if the file can not be read
     */
    public Standardizer(File file) {
        // The parent folder is passed to every action as CONFIG_PATH_KEY, so relative paths in the
        // configuration, such as a clean template file, resolve next to the configuration file.
        String path = file.getAbsoluteFile().getParent();
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new IllegalArgumentException("Configuration file can not be read: " + file, e);
        }
        // The text is already trimmed, so a root element or XML declaration after leading blank
        // lines still selects XML; any other content, e.g. "salts..clean", is read as an action
        // string.
        if (text.startsWith("<")) {
            readXml(text, path);
        } else {
            readActionString(text, path);
        }
    }

    public Standardizer(String actionString) {
        // Relative paths in the action string resolve against the working directory.
        this(actionString, System.getProperty("user.dir"));
    }

    /**
     * @param path the folder that relative paths in the action string resolve against
     */
    public Standardizer(String actionString, String path) {
        readActionString(actionString.trim(), path);
    }

    @Override
    public StandardizerConfiguration getConfiguration() {
        return configuration;
    }

    /** Runs the configuration on the molecule, in place. */
    public void standardize(Molecule molecule) throws SearchException {
        // A new runner is made on each call from the current configuration, so actions added after
        // construction also take part.
        BasicStandardizerRunner runner = new BasicStandardizerRunner(configuration);
        runner.setMolecule(molecule);
        runner.standardizeAndWait();
    }

    /** Appends a partial 2D clean unless the last action is a 2D clean. */
    public void setFinalClean() {
        List<StandardizerAction> actions = configuration.getActions();
        // An empty configuration also gets the clean, and a second call adds nothing because it
        // sees the Clean2DAction appended by the first.
        if (actions.isEmpty() || !(actions.get(actions.size() - 1) instanceof Clean2DAction)) {
            Map<String, String> params = new HashMap<>();
            params.put(AbstractStandardizerAction.ID_KEY, "FINAL_CLEAN");
            params.put(TYPE_KEY, "Partial");
            configuration.addAction(new Clean2DAction(params));
        }
    }

    private void readActionString(String actionString, String path) {
        // split takes a regex, so the dots are escaped: "salts..clean:full" gives the items
        // "salts" and "clean:full".
        String[] items = actionString.split("\\.\\.");
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            Map<String, String> params = new HashMap<>();
            params.put(AbstractStandardizerAction.CONFIG_PATH_KEY, path);
            // Reaction SMARTS are caught before the split on ':', because atom maps such as [N:1]
            // contain colons; such an item bypasses the token and preconfigured lookups.
            if (item.contains(">>")) {
                params.put(TransformAction.STRUCTURE_KEY, item);
                configuration.addAction(create(List.of(TransformAction.class), params, item, i));
                continue;
            }
            // Trace of "clean:full:x=1": parts[0] "clean" is the token, "full" becomes type and
            // "x=1" becomes x=1; keys are lower-cased, values are kept as given.
            String[] parts = item.split(":");
            for (int j = 1; j < parts.length; j++) {
                int eq = parts[j].indexOf('=');
                // eq > 0 needs a non-empty key, so "=abc" counts as a plain argument; only the
                // first plain argument becomes type, while an explicit type=... key overwrites it.
                if (eq > 0) {
                    params.put(parts[j].substring(0, eq).toLowerCase(Locale.ROOT), parts[j].substring(eq + 1));
                } else if (!params.containsKey(TYPE_KEY)) {
                    params.put(TYPE_KEY, parts[j]);
                }
            }
            // Several registered classes may share a token; all of them are collected in ACTIONS
            // order, and create picks among them.
            List<Class<? extends StandardizerAction>> candidates = new ArrayList<>();
            for (Class<? extends StandardizerAction> action : ACTIONS) {
                if (new StandardizerActionDescriptor(action).hasActionStringToken(parts[0])) {
                    candidates.add(action);
                }
            }
            // No id is passed, so a preconfigured transform is looked up with the token as both
            // its name and its id.
            addAction(parts[0], null, candidates, params, item, i);
        }
    }

    private void readXml(String xml, String path) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Configuration XML can not be parsed: " + e.getMessage(), e);
        }
        if (!"StandardizerConfiguration".equals(root.getNodeName())) {
            throw new IllegalArgumentException("Not a standardizer configuration: <" + root.getNodeName() + ">");
        }
        NodeList actionsLists = root.getElementsByTagName("Actions");
        // getElementsByTagName searches all descendants, so the first Actions element anywhere
        // below the root is used; without one, the root's own children are the actions.
        Element actions = actionsLists.getLength() > 0 ? (Element) actionsLists.item(0) : root;
        NodeList nodes = actions.getChildNodes();
        // Only element children are counted, so whitespace text and comments don't shift the
        // position given in an error message.
        int position = 0;
        for (int n = 0; n < nodes.getLength(); n++) {
            Node node = nodes.item(n);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Map<String, String> params = new HashMap<>();
            params.put(AbstractStandardizerAction.CONFIG_PATH_KEY, path);
            NamedNodeMap attributes = node.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                Node attribute = attributes.item(a);
                // Attribute names are lower-cased like the action-string keys, so both ID and id
                // reach ID_KEY.
                params.put(attribute.getNodeName().toLowerCase(Locale.ROOT), attribute.getNodeValue());
            }
            String name = node.getNodeName();
            List<Class<? extends StandardizerAction>> candidates = new ArrayList<>();
            for (Class<? extends StandardizerAction> action : ACTIONS) {
                if (new StandardizerActionDescriptor(action).hasXmlToken(name)) {
                    candidates.add(action);
                }
            }
            addAction(name, params.get(AbstractStandardizerAction.ID_KEY), candidates, params, "<" + name + ">",
                    position++);
        }
    }

    private void addAction(String name, String id, List<Class<? extends StandardizerAction>> candidates,
            Map<String, String> params, String item, int position) {
        // A preconfigured transform is tried only when no class claims the name; if the factory
        // gives null, create gets no candidates and returns an "Unknown action"
        // InvalidStandardizerAction.
        TransformAction preconfigured = candidates.isEmpty()
                ? PreconfiguredTransformFactory.createTransform(name, id == null ? name : id) : null;
        configuration.addAction(preconfigured != null ? preconfigured : create(candidates, params, item, position));
    }

    /**
     * Creates the first candidate that is valid with the parameters, else the first candidate;
     * an {@link InvalidStandardizerAction} if there is none or it can't be created.
     */
    private static StandardizerAction create(List<Class<? extends StandardizerAction>> candidates,
            Map<String, String> params, String item, int position) {
        // first keeps the first candidate that was built but is not valid, so an item with a wrong
        // parameter still appears as its own action type rather than as an unknown item.
        StandardizerAction first = null;
        String error = "Unknown action";
        for (Class<? extends StandardizerAction> candidate : candidates) {
            try {
                // Each candidate needs a public constructor taking a Map, and all candidates
                // receive the same map.
                StandardizerAction action = candidate.getConstructor(Map.class).newInstance(params);
                if (action.isValid()) {
                    return action;
                }
                first = first == null ? action : first;
            } catch (InvocationTargetException e) {
                error = "Invalid parameters (" + e.getCause().getMessage() + ")";
            } catch (ReflectiveOperationException e) {
                error = "Action can not be created (" + e + ")";
            }
        }
        // Positions count from 0 inside the readers, so the message counts from 1: the third item
        // of "a..b..c" reads "at position 3".
        return first != null ? first
                : new InvalidStandardizerAction(params, error + ": \"" + item + "\" at position " + (position + 1));
    }
}
