/*
 * Keeps the ordered list of actions a standardizer runs. It can filter that list by group tag,
 * check that every action is valid, build a per-action error report, and copy the whole
 * configuration by cloning each action. The getters return new lists, so editing a returned list
 * leaves the stored order alone. addAction and removeAction change the stored list directly, and
 * createErrorMessage reads it in place, so positions in the report follow the stored order.
 */
package beldetia.standardizer.configuration;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.InvalidStandardizerAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered list of actions that a standardizer runs.
 */
public class StandardizerConfiguration {

    /**
     * Insertion order is run order. Nothing stops the same action from being added twice; it then
     * appears twice.
     */
    private final List<StandardizerAction> actions = new ArrayList<>();

    /** A copy of the action list. */
    public List<StandardizerAction> getActions() {
        return new ArrayList<>(actions);
    }

    /** The actions tagged with one of the groups; all actions for null or no group. */
    public List<StandardizerAction> getActions(String... groups) {
        // A missing or empty group list means no filtering, so the result matches the no-argument
        // getter.
        if (groups == null || groups.length == 0) {
            return getActions();
        }
        List<StandardizerAction> result = new ArrayList<>();
        for (StandardizerAction action : actions) {
            for (String group : groups) {
                // A null entry among the groups matches every action, so getActions("a", null)
                // returns all actions. The break stops an action tagged with several of the
                // requested groups from being added more than once.
                if (group == null || action.getDescriptor().getTags().contains(group)) {
                    result.add(action);
                    break;
                }
            }
        }
        return result;
    }

    public int getActionCount() {
        return actions.size();
    }

    public void addAction(StandardizerAction action) {
        actions.add(action);
    }

    /**
     * Uses List.remove(Object), so only the first equal entry goes, and an action not in the list
     * changes nothing.
     */
    public void removeAction(StandardizerAction action) {
        actions.remove(action);
    }

    /** True if every action is valid. */
    public boolean isValid() {
        // An empty configuration counts as valid, because allMatch on an empty stream is true.
        return actions.stream().allMatch(StandardizerAction::isValid);
    }

    /** One line for each invalid action, with its error. */
    public static String createErrorMessage(StandardizerConfiguration configuration) {
        StringBuilder sb = new StringBuilder();
        List<StandardizerAction> list = configuration.actions;
        for (int i = 0; i < list.size(); i++) {
            StandardizerAction action = list.get(i);
            if (action.isValid()) {
                continue;
            }
            // A separator is added only before the second and later messages, so there is no
            // trailing line break. The result is "" when every action is valid.
            if (sb.length() > 0) {
                sb.append(System.lineSeparator());
            }
            if (action instanceof InvalidStandardizerAction) {
                sb.append(((InvalidStandardizerAction) action).getErrorMessage());
            } else {
                // Positions start at one: the third action in the list is reported as position 3.
                // The ID part is left out when the action has no ID.
                sb.append("The action ").append(action.getDescriptor().getName())
                        .append(action.getID() == null ? "" : " (ID: " + action.getID() + ")")
                        .append(" at position ").append(i + 1).append(" has invalid parameters!");
            }
        }
        return sb.toString();
    }

    /** A configuration of clones of the actions. */
    public StandardizerConfiguration cloneConfiguration() {
        StandardizerConfiguration clone = new StandardizerConfiguration();
        for (StandardizerAction action : actions) {
            // The copy gets its own list, filled with cloneItem results in the same order.
            clone.addAction(action.cloneItem());
        }
        return clone;
    }
}
