package beldetia.standardizer.concurrent;

import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class holding all the results of a configuration standardization performed by 
 * {@link StandardizerWorker}. In case of succesful standardizations it holds several information
 * about the standardization tasks and all the information about the original input molecule as well.
 * When the standardization fails it only holds the original molecule and the exception which 
 * occured.
 */
public class StandardizerResult {
    
    private final Molecule original;
    private final Molecule standardized;
    private final Exception occurredException;
    
    private final List<StandardizerAction> appliedActions;
    private final List<Changes> changeList;
    // this is a cached map to decrease the need of renconstructing these objects
    private Map<StandardizerAction, Changes> changeMap;
    

    /**
     * Creates a standardizer result after a succesful standardization. A result objects holds the
     * original molecules as well to prevent changes by the user.
     * 
     * @param original the original molecule passed to the standardizer runner instance
     * @param standardized the standardized molecule which is remade after running the standardization
     * @param changeList the list changes for each {@link StandardizerAction} applied to the molecule
     * @param appliedActions the list of the {@link StandardizerAction} applied to the molecule
     */
    public StandardizerResult(Molecule original, Molecule standardized, 
            List<Changes> changeList, List<StandardizerAction> appliedActions) {
        this.original = original;
        this.standardized = standardized;
        this.appliedActions = appliedActions;
        this.changeList = changeList;
        this.occurredException = null;
    }

    /**
     * Creates a standardizer result when there was an exception occured during the standardization
     * of the result. The result of the standardization is not produced in this case and the original
     * is stored to passback to the user. in this case the resulting molecule can be 1 from the 2 
     * options:
     * <ol>
     *  <li>The original molecule is provided as standardized available output of the standardization</li>
     *  <li>Otherwise a new empty molecule is initialized as the output of the standardization.</li>
     * </ol>
     * 
     * Which of these cases is satisfied is the task of the creator of the result using which degree
     * of failure expected by the creator.
     * 
     * @param original the original molecule which is attempted to be standardized
     * @param exception the exception which occured during the standardization process
     */
    public StandardizerResult(Molecule original, Exception exception) {
        this.original = original;
        this.standardized = null;
        this.appliedActions = null;
        this.changeList = null;
        this.occurredException = exception;
    }
    
    /**
     * Gets the original molecule before any standardization has been performed on it.  
     * @return a clone of the original molecule with all properties
     */
    public Molecule getOriginal() {
        return original;
    }

    /**
     * Gets the molecule which is the result of the standardization.
     * @return the instance of the molecule which had been standardized using the configuration
     *     of the executed standardization runner
     */
    public Molecule getStandardized() {
        return standardized;
    }

    /**
     * Gets the list of actions which had been applied to the molecule by the standardization runner.
     * @return the list of standardizer actions used in the standardization
     */
    public List<StandardizerAction> getAppliedActions() {
        return new ArrayList<StandardizerAction>(this.appliedActions);
    }

    /**
     * Gets the list of changes of the standardization. This makes possible to map old atom indices
     * to new ones and keep track of every atom mapping during the standardization process.
     * 
     * @return a copy of the list of changes
     */
    public List<Changes> getChangeList() {
        return new ArrayList<Changes>(this.changeList);
    }

    /**
     * Gives an array containing the new to old atom relation. Index in the array is going to
     * be pointing to the new atom containing an atom index pointing to the original atom.
     * 
     * @return the array containing the new to old atom relations
     */
    public int[] getNewToOldMap() {
        return Changes.newToOld(this.changeList, this.standardized);
    }
    
    /**
     * Gives an array containing the old to new atom relation. a original atom index is the index
     * of the array where the value is going to indicate the index of the atom in the standardized
     * molecule.
     * 
     * @return the array containing the old to new atom relations.
     */
    public int[] getOldToNewMap() {
        return Changes.oldToNew(this.changeList, this.standardized);
    }

    /**
     * Gives the changes of each applied action, in the order the actions were applied.
     * 
     * @return map from the applied actions to their changes
     */
    public Map<StandardizerAction, Changes> getChangeMap() {
        if(this.changeMap == null) {
            this.changeMap = new LinkedHashMap<StandardizerAction, Changes>();
            for(final StandardizerAction action : appliedActions) {
                Changes target = null;
                for(final Changes current : this.changeList) {
                    if(current.getAction().equals(action)) {
                        target = current;
                    }
                }
                this.changeMap.put(action, target);
            }
        }
        return this.changeMap;
    }
    
    /**
     * Gets the occured exception during the standardization of the molecule. If the standardization
     * was successful this exception is considered to be null. If this is not the case the exception
     * can be analyzed to know which error occured during the standardization process
     * 
     * @return <code>null</code> if no error occured, or the original exception that occured
     */
    public Exception getOccurredException() {
        return this.occurredException;
    }

    /**
     * Returns whether an exception occured during the standardization.
     * 
     * @return true if an error occured during standardization and false if not
     */
    public boolean isExceptionOccured() {
        return this.occurredException != null;
    }
    
}
