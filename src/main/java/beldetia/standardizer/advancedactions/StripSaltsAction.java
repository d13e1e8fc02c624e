/*
 * Removes salt fragments from a molecule. The salts come either from a dictionary read once when
 * the class loads, or from a custom list decoded from the parameter map. standardize1 searches the
 * molecule for each salt in turn, deletes the atoms of every hit, records them in the returned
 * Changes and stores the salt's SMILES under numbered properties. Every mutator re-runs validate()
 * before firing a change event, so listeners see the validity that matches the new state.
 */
package beldetia.standardizer.advancedactions;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.StandardizerLogger;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

@StandardizerActionInfo(
        name = "Strip Salts", 
        description = "Searchs for salts in the molecule and extracts them",
        actionStringToken = "stripsalts",
        iconPath="/beldetia/standardizer/actions/icons/strip_salts24.png",
        editorClassName = "beldetia.standardizer.actions.editors.StripSaltsActionEditor",
        xmlToken = "StripSalts",
        helpText = "Searchs for salts in the molecule and extracts them")
public class StripSaltsAction extends AbstractStandardizerAction {

    /**
     * Property name of change events fired when the custom list changes.
     */
    public static final String SALT_LIST_KEY = "saltlist";
    
    /**
     * Key read from the parameter map and also the persistent alias of useDefaultSalts.
     */
    public static final String USE_DEFAULT_SALTS_KEY = "usedefaultsalts";

    public static final String DEFAULT_SALT_DICTIONARY_PATH = "/beldetia/standardizer/resource/salt_dictionary.sdf";
    
    /**
     * The ID property of a salt molecule.
     */
    public static final String SALT_ID_PROPERTY = "ID";
    
    /**
     * Result properties are this prefix plus a running index, such as Salt0 and Salt1.
     */
    private static final String RESULT_PROPERTY_PREFIX = "Salt";

    /**
     * All salts read from the default salt dictionary file.
     */
    private static final List<Molecule> DEFAULT_SALT_LIST = readSaltDictionary();
    
    /**
     * Custom salt list.
     */
    private List<Molecule> saltList;

    /**
     * True if the default salt dictionary has to be used, has precedence over
     * saltList.
     */
    @Persistent(alias = USE_DEFAULT_SALTS_KEY)
    private boolean useDefaultSalts = true;

    public StripSaltsAction(Map<String, String> params) {
        super(params);
        if(params.containsKey(USE_DEFAULT_SALTS_KEY)) {
            // parseBoolean yields true only for "true" in any letter case, so any other value
            // turns the defaults off.
            useDefaultSalts = Boolean.parseBoolean(params.get(USE_DEFAULT_SALTS_KEY));
        }
        saltList = createSaltList(params);
        validate();
    }
    
    /**
     * Every entry except those keyed id, configPath, format or usedefaultsalts (ignoring case) is
     * read as a salt. The key becomes the salt's ID and the value is decoded in the given format,
     * cxsmarts by default. An entry "HCl" becomes a salt whose ID property is HCl.
     */
    private List<Molecule> createSaltList(Map<String, String> params) {
        List<Molecule> list = new ArrayList<Molecule>();
        if (params != null) {
            String format = "cxsmarts";
            if(params.containsKey("format")) {
                format = params.get("format");
            }
            for(Map.Entry<String, String> entry: params.entrySet()) {
                if("id".equalsIgnoreCase(entry.getKey())
                  || "configPath".equalsIgnoreCase(entry.getKey())
                  || "format".equalsIgnoreCase(entry.getKey())
                  || USE_DEFAULT_SALTS_KEY.equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                String saltID = entry.getKey();
                Molecule currentSalt = null;
                try {
                   currentSalt = ConfigurationIOUtility.decodeMolecule(entry.getValue(), format);
                   currentSalt.setProperty(SALT_ID_PROPERTY, saltID);
                   list.add(currentSalt);
                } catch (IOException e) {
                    // A salt that cannot be decoded is logged and left out of the list.
                    StandardizerLogger.getLogger().log(Level.SEVERE, "Salt can not be loaded: \"" + entry.getValue() + "\"", e);
                }
            }
        }
        return list;
    }

    public boolean isUseDefaultSalts() {
        return useDefaultSalts;
    }

    public void setUseDefaultSalts(boolean useDefaultSalts) {
        boolean old = this.useDefaultSalts;
        this.useDefaultSalts = useDefaultSalts;
        validate();
        support.firePropertyChange(USE_DEFAULT_SALTS_KEY, old, useDefaultSalts);
    }

    public void addSalt(String saltID, Molecule molecule) {
        molecule.setProperty(SALT_ID_PROPERTY, saltID);
        saltList.add(molecule);
        validate();
        // The list changes in place, so no earlier copy exists and null is passed as the old
        // value.
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }

    public void setSaltID(int index, String saltID) {
        saltList.get(index).setProperty(SALT_ID_PROPERTY, saltID);
        validate();
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }
    
    public void setMolecule(int index, Molecule molecule) {
        // The replacement molecule keeps the ID of the salt it replaces.
        String saltID = MPropHandler.convertToString(saltList.get(index).properties(), SALT_ID_PROPERTY);
        molecule.setProperty(SALT_ID_PROPERTY, saltID);
        saltList.set(index, molecule);
        validate();
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }
    
    public int getSaltCount() {
        return saltList.size();
    }

    public Molecule getMolecule(int index) {
        return saltList.get(index);
    }

    public String getSaltID(int index) {
        return MPropHandler.convertToString(saltList.get(index).properties(), SALT_ID_PROPERTY);
    }

    public void removeSalt(int index) {
        saltList.remove(index);
        validate();
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }
    
    public void removeAllSalts() {
        saltList.clear();
        validate();
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }

    @Override
    protected Changes standardize1(Molecule molecule) throws IllegalArgumentException {
        if (molecule instanceof RxnMolecule) {
            // Reactions are not processed, and null is returned in place of a Changes object.
            return null;
        }
        Changes changes = new Changes(molecule);
        List<Molecule> currentList;
        // While the flag is set, the default dictionary is used and the custom list is ignored.
        if (useDefaultSalts) {
            currentList = DEFAULT_SALT_LIST;
        } else {
            currentList = saltList;
        }
        MolSearch search = new MolSearch();
        search.setTarget(molecule);
        search.setSearchOptions(new SearchOptions(7));

        // The counter runs across all salts. Two hits of the first salt and one of the second give
        // Salt0, Salt1 and Salt2, with Salt0 and Salt1 holding the same SMILES.
        int extractedSaltIndex = 0;
        try {
            for (Molecule salt : currentList) {
                search.setQuery(salt);
                int[] hit = null;
                // Keeps searching with the same salt until no hit remains.
                while ((hit = search.findNext()) != null) {
                    List<MolAtom> removedAtoms = removeSaltFromMolecule(molecule, hit);
                    changes.removeAllAtoms(removedAtoms);
                    molecule.setProperty(RESULT_PROPERTY_PREFIX + extractedSaltIndex,
                            MolExporter.exportToFormat(salt, "smiles"));
                    // Removing atoms shifts atom indices, so the target is reset to make the next
                    // hit refer to the current molecule.
                    search.setTarget(molecule);
                    ++extractedSaltIndex;
                }
            }
        } catch (SearchException | IOException e) {
            // Search and export failures are both rethrown. Any salts removed before the failure
            // stay removed.
            throw new IllegalArgumentException("Salts can not be stripped: " + e.getMessage(), e);
        }

        return changes;
    }

    /**
     * Removes the atoms of the hit from the molecule.
     * 
     * @param molecule
     * @param hit
     * @return the removed atoms
     */
    private List<MolAtom> removeSaltFromMolecule(Molecule molecule, int[] hit) {
        // All atoms are fetched before any removal, because removing one shifts the indices that
        // the remaining hit entries point to.
        List<MolAtom> toRemove = new ArrayList<MolAtom>();
        for (int atomIndex : hit) {
            toRemove.add(molecule.getAtom(atomIndex));
        }
        for (MolAtom atom : toRemove) {
            molecule.removeAtom(atom);
        }
        return toRemove;
    }

    /**
     * @return the salts of the default salt dictionary
     */
    private static final List<Molecule> readSaltDictionary() {
        List<Molecule> result = new ArrayList<Molecule>();
        InputStream saltStream = null;
        MolImporter importer = null;
        try {
            // An IOException while reading is swallowed, so the list keeps only the molecules read
            // before it.
            saltStream = StripSaltsAction.class.getResourceAsStream(DEFAULT_SALT_DICTIONARY_PATH);
            importer = new MolImporter(saltStream);
            Molecule current = null;
            while ((current = importer.read()) != null) {
                result.add(current);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (importer != null) {
                    importer.close();
                }
                if (saltStream != null) {
                    saltStream.close();
                }
            } catch (Exception e) {
                // Close failures are only logged, and the result is still returned.
                StandardizerLogger.getLogger().log(Level.WARNING, "Can not close salt dictionary.");
            }
        }
        return result;
    }

    public List<Molecule> getSaltList() {
        // The list is a new copy, but its molecules are the same objects.
        return new ArrayList<Molecule>(saltList);
    }

    @Override
    public StripSaltsAction clone() throws CloneNotSupportedException {
        // super.clone() is shallow, so the custom list is rebuilt from molecule clones and edits
        // to the clone do not reach this action.
        StripSaltsAction clone = (StripSaltsAction) super.clone();
        clone.useDefaultSalts = useDefaultSalts;
        if(saltList != null) {
            clone.saltList = new ArrayList<Molecule>();
            for(Molecule salt: saltList) {
                clone.saltList.add(salt.cloneMolecule());
            }
        }
        return clone;

        
    }
    
    @Override
    public String toString() {
        
        StringBuilder result = new StringBuilder(super.toString());
        result.append("[useDefaults=");
        result.append(useDefaultSalts);
        result.append(", salt count=");
        result.append(saltList == null ? 0 : saltList.size());
        if(saltList != null) {
            result.append(", saltList=");
            for(Molecule salt: saltList) {
                try {
                    // The salts are written one after another without a separator.
                    result.append(MolExporter.exportToFormat(salt, "cxsmarts"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        result.append("]");
        return result.toString();
    }
    
    private void validate() {
        // The action is valid when defaults are used or at least one custom salt exists.
        setValid(isUseDefaultSalts() || !getSaltList().isEmpty());
    }

    @Override
    protected List<Molecule> getComponents(Molecule molecule) {
        return null;
    }
}
