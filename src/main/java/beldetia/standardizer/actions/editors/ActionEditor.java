package beldetia.standardizer.actions.editors;

import javax.swing.JComponent;

/**
 * Editor of a standardizer action: gives the component that shows and changes the action.
 *
 * @param <T> the type of the edited action
 */
public interface ActionEditor<T> {

    /**
     * @param action the action to edit
     * @return the component editing the action
     */
    JComponent getEditorComponent(T action);
}
