/*
 * Reads the StandardizerActionInfo annotation of an action class once and answers from it, chiefly
 * whether a token from an action string or an XML tag names the class. A class without the
 * annotation gives empty strings and no tags, and matches no token. Each descriptor carries its
 * own PropertyChangeSupport, which clone replaces so that copies don't share listeners.
 */
package beldetia.standardizer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.List;

/**
 * The description of an action class, read from its {@link StandardizerActionInfo}.
 */
public class StandardizerActionDescriptor implements Cloneable {

    private final Class<?> actionClass;
    private final StandardizerActionInfo info;
    private PropertyChangeSupport support = new PropertyChangeSupport(this);

    public StandardizerActionDescriptor(Class<?> actionClass) {
        this.actionClass = actionClass;
        this.info = actionClass.getAnnotation(StandardizerActionInfo.class);
    }

    /** The name, or "" for a class without {@link StandardizerActionInfo}. */
    public String getName() {
        return info == null ? "" : info.name();
    }

    public String getDescription() {
        return info == null ? "" : info.description();
    }

    /** True if the comma-separated list names the token, case-insensitively. */
    static boolean lists(String list, String token) {
        // Each entry is trimmed and compared ignoring case, so lists("Clean2D, clean", "CLEAN") is
        // true; an empty list gives one empty entry, which matches only an empty token.
        return Arrays.stream(list.split(",")).anyMatch(t -> t.trim().equalsIgnoreCase(token));
    }

    public boolean hasActionStringToken(String token) {
        return info != null && lists(info.actionStringToken(), token);
    }

    public boolean hasXmlToken(String token) {
        return info != null && lists(info.xmlToken(), token);
    }

    public List<String> getTags() {
        // Tags are split on commas without trimming, so "a, b" gives "a" and " b".
        return info == null || info.tags().isEmpty() ? List.of() : Arrays.asList(info.tags().split(","));
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    @Override
    public StandardizerActionDescriptor clone() {
        try {
            StandardizerActionDescriptor clone = (StandardizerActionDescriptor) super.clone();
            // super.clone copies the support reference, so the clone gets a new one bound to
            // itself and doesn't notify the original's listeners.
            clone.support = new PropertyChangeSupport(clone);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "name=" + getName() + " class=" + actionClass.getName();
    }
}
