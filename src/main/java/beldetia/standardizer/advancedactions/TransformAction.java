package beldetia.standardizer.advancedactions;

import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionPerformer;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Action to transform the molecule by instance of a chemical transformation using BeldeTia's
 * {@link ReactionPerformer}.
 */
@StandardizerActionInfo(name = "Transform",
                        description = "Transforms the molecule graph",
                        actionStringToken = "reaction,transform",
                        editorClassName = "beldetia.standardizer.actions.editors.TransformActionEditor",
                        iconPath = "/beldetia/standardizer/actions/icons/transform24.png",
                        xmlToken = "Transformation,Reaction",
                        tags = "Transform",
                        helpText = "Transforms the molecule graph")
public final class TransformAction extends AbstractStandardizerAction {

    /**
     * Parameter name of exact
     */
    public static final String EXACT_KEY = "exact";
    /**
     * Parameter name for search options.
     */
    public static final String SEARCH_OPTIONS_KEY = "searchoptions";
    /**
     * Parameter for structure or molecule.
     */
    public static final String STRUCTURE_KEY = "structure";
        
    protected static final String LINE_SEP = System.getProperty("line.separator");
    
    @Persistent(alias = "SearchOptions") private String searchOptions = "";

    @Persistent(alias = "Exact")
    private boolean exact = false;
    
    @Persistent(alias = "Structure")
    private RxnMolecule transform;

    private ReactionPerformer performer;

    private boolean editable = true;

    /**
     * <p>Contructor for the action. The following parameters are used for the construction
     * of the action.</p>
     * 
     * <ol>
     * <li><code>exact</code> is true then exact search will be used with symmetric matching</li>
     * <li><code>searchoptions</code> is the search option string of the transformation</li>
     * <li><code>structure</code> is the molecule or reaction molecule which is changes to search transform
     *     when being provided to the constructor of the action</li>
     * </ol>
     * 
     * @param params parameters of the action involving the transformation configuration
     */
    public TransformAction(Map<String, String> params) {
        super(params);
        if(params.containsKey(EXACT_KEY)){
            setExact(Boolean.valueOf(params.get(EXACT_KEY)));
        }
        if(params.containsKey(SEARCH_OPTIONS_KEY)) {
            searchOptions = params.get(SEARCH_OPTIONS_KEY);
            if(searchOptions != null) {
                setSearchOptions(searchOptions);
            }
        }
        if (params.containsKey(STRUCTURE_KEY)) {
            parseStructure(params, params.get(STRUCTURE_KEY));
        } else {
            setValid(false);
        }
    }

    private void parseStructure(Map<String, String> params, String structure) {
        try {
            String format = params.get("format");
            if(format == null){
                format = "cxsmarts";
            }
            String path = params.get("configPath");
            Molecule molecule = ConfigurationIOUtility.decodeMolecule(structure, format, path);
            setTransform(RxnMolecule.getReaction(molecule));
        }catch(Exception e){
            setValid(false);
        }
        initialize();
    }

    /**
     * Sets the search options of the action which are structure properties and involve for example
     * cip matching of the transformation.
     * 
     * @param optionString string with the configured search options
     */
    public void setSearchOptions(String optionString) {
        final String old = this.searchOptions;
        this.searchOptions = optionString;
        performer = null;
        support.firePropertyChange(SEARCH_OPTIONS_KEY, old, optionString);
    }
        
    /**
     * Gets the configured search option string. This method can be used in combination with the
     * {@link TransformAction#setSearchOptions(String)} to configure the search options.
     * 
     * @return the search options as a string 
     */
    public String getSearchOptions() {
        return this.searchOptions;
    }
    
    /**
     * Can be used to manually allow thet transformation action to be editable as this might appear 
     * in case of the editors as well.
     * 
     * @param val if true the action is editable and false otherwise
     */
    public void setEditable(boolean val) {
        this.editable = val;
    }
    
    /**
     * Determines if the action is editable or not.
     * 
     * @return if the action is editable true and false otherwise
     */
    public boolean isEditable() {
        return this.editable;
    }

    /**
     * Sets the action to be an exact search transformation and symmetric matching. Warning: this will
     * override the search type set for the action.
     * 
     * @param exact if true the action will be exact search
     */
    public void setExact(boolean exact) {
        final boolean old = this.exact;
        this.exact = exact;
        performer = null;
        support.firePropertyChange(EXACT_KEY, old, exact);
    }

    /**
     * Gets whether the action is configured to be exact search.
     * 
     * @return if the action is exact search true and false otherwise
     */
    public boolean isExact() {
        return exact;
    }

    /**
     * Sets the transformation structure of the action using a SMARTS like format molecule string.
     * When the molecule string can not be decoded the action is marked as invalid.
     * 
     * @param structure the structure of the transform which is going to be used
     * 
     * @deprecated use {@link TransformAction#setTransform(RxnMolecule)}
     */
    @Deprecated
    public void setStructure(String structure) {
        try{
            setTransform(RxnMolecule.getReaction(ConfigurationIOUtility.decodeMolecule(structure)));
        }catch(IOException e){
            setValid(false);
        }
    }

    /**
     * Sets the structure of the search transform of the action. 
     * 
     * @param structure the structure which is going to be used a transformation for the reaction 
     */
    public void setTransform(final RxnMolecule structure) {
        final RxnMolecule old = this.transform;
        this.transform = structure;
        performer = null;
        validate();
        support.firePropertyChange(STRUCTURE_KEY, old, structure);
    }
    
    /**
     * Verifies if the current configuration of the action is a valid configuration. This includes
     * the check whether a transform was actually set to the action.
     */
    private void validate(){
        setValid(this.transform != null && RxnMolecule.getReaction(this.transform) != null);
    }

    /**
     * Gets the structure of the search transform as a formatted string.
     * 
     * @return the structure as a formatted string
     * 
     * @deprecated use getTransform
     */
    @Deprecated
    public String getStructure() {
        try{
            return ConfigurationIOUtility.encode(this.transform).getMolecule();
        }catch(IOException e){
            return null;
        }
    }
    
    /**
     * Gets the structure of the search transform as molecule object.
     * @return the search transform
     */
    public RxnMolecule getTransform() {
        return this.transform;
    }
    
    /**
     * Gets the type of the action.
     * 
     * @return "structure" as the type of the action
     */
    public String getType() {
        return "structure";
    }

    /**
     * Performs the standardization using the configured reaction performer instance.
     */
    @Override
    protected Changes standardize1(Molecule mol) {
        if (performer == null) {
            // a setter changed the transform or its options since the performer was built
            initialize();
        }
        final HashSet<MolAtom> changedAtomSet = new HashSet<MolAtom>();
        performer.setChangedAtomSet(changedAtomSet);
        final Changes changes = new Changes(mol);
        int searchType = performer.getSearchOptions().getSearchType();
        if ((searchType == 4) || (searchType == 7) || (searchType == 5)) {
            if (!mol.isEmpty()) {
                for (Molecule component : super.getComponents(mol)) {
                    // skip the container itself for R-group and reaction molecules
                    if ((mol instanceof RgMolecule) || (mol instanceof RxnMolecule)) {
                        if(component == mol) {
                            continue;
                        }
                    }
                    Molecule work = component.cloneMolecule();
                    Molecule copy = null;
                    if (performer.getProductCount() == 0) {
                        // keep a copy of the original component
                        copy = work.clone();
                    }
                    Molecule[] fragments = work.convertToFrags();

                    int emptyFragments = 0;
                    boolean reacted = false;
                    for (int i = 0; i < fragments.length; i++) {
                        reacted |= processReaction(fragments[i], performer);
                        if (copy != null) {
                            if (fragments[i].isEmpty()) {
                                emptyFragments++;
                            }
                        }
                    }
                    if (reacted) {
                        if (emptyFragments < fragments.length) {
                            // at least one fragment remained non-empty
                            component.removeAll();
                            for (int i = 0; i < fragments.length; i++) {
                                component.fuse(fragments[i]);
                            }
                        } else {
                            // all fragments emptied, restore the first fragment from the copy
                            copy.findFrag(0, 1, fragments[0]);
                            component.removeAll();
                            component.fuse(fragments[0]);
                        }
                    }
                }
            }
        } else {
            processReaction(mol, this.performer);
        }

        changes.addAllAtoms(changedAtomSet);
        return changes;
    }
    
    /**
     * Returns <code>true</code> if the reaction was run and there
     * was at least one product.
     */
    private boolean processReaction(Molecule mol, ReactionPerformer performer) {
        try {
            performer.setReactant(mol);
            final Molecule[] products = performer.react();
            return products != null;
        } catch (ReactionException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
    
    /**
     * Initializes the performer of the transformation action
     */
    private void initialize() {
        if (this.transform == null) {
            throw new IllegalArgumentException("Transform molecule must be provided!");
        }

        Reaction reaction = null;
        try{
            reaction = new Reaction();
            reaction.setReaction(this.transform,true);
        } catch (ReactionException ex) {
            throw new IllegalArgumentException("Structure can not be set as reaction molecule: "+this.transform, ex);
        }

        performer = new ReactionPerformer(reaction);
        performer.setTransform(true);
        performer.setDuplicateFiltering(0);
        performer.getSearchOptions().setSearchType(exact ? 7 : 2);
        performer.setSearchOptions(searchOptions);
    }

    /**
     * Transformation is overrideing the standardization of the molecule, thus there is no
     * connected components introduced in the transformation action. Instead the superclass
     * standardization is overriden and the reaction is processed on the molecule if it was
     * configured to be a reaction rule.
     * 
     * @return null as the components of the molecule. 
     */
    @Override
    protected List<Molecule> getComponents(Molecule molecule) {
        return null;
    }

    /**
     * Clones the action by performing a deep copy of the action instance.
     */
    @Override
    public TransformAction clone() throws CloneNotSupportedException {
        TransformAction clone = (TransformAction)super.clone();
        clone.exact = exact;
        clone.transform =
                transform == null ?
                new RxnMolecule() :
                RxnMolecule.getReaction(transform.cloneMoleculeWithDocument());
        clone.searchOptions = searchOptions;
        clone.initialize();
        return clone;
    }

    /**
     * Gives a string representation of the transformation action. This representation contains
     * the parent class string of the action where the metadata for the action is given.
     */
    @Override
    public String toString() {
        return super.toString() + "[transform=" + getStructure() + " exact=" + exact + "]";
    }
}
