package beldetia.standardizer.advancedactions;

import beldetia.calculations.clean.Cleaner;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Calculates 2D or 3D coordinates: of the atoms that have none (partial) or of the whole structure
 * (full). Only coordinates change, so the returned changes mark no atom.
 */
@StandardizerActionInfo(name = "Clean",
        description = "Calculates 2D or 3D coordinates",
        actionStringToken = "clean",
        xmlToken = "Clean",
        helpText = "clean:3 (clean:2): calculates 3D (2D) coordinates of the whole structure")
public class CleanAction extends AbstractStandardizerAction {

    public static final String TYPE_KEY = "type";

    public static final String DIMENSION_KEY = "dimension";

    public enum Type { PARTIAL, FULL }

    private final Type type;

    private int dimension = 2;

    /**
     * The "type" parameter: absent or "partial", "full", or "2" or "3" for a full clean in that
     * dimension; else the action is invalid. A "dimension" parameter (2 or 3) gives the dimension
     * of the other types.
     */
    public CleanAction(Map<String, String> params) {
        super(params);
        String value = params == null ? null : params.get(TYPE_KEY);
        String dim = params == null ? null : params.get(DIMENSION_KEY);
        boolean valid = value == null || value.matches("(?i)partial|full|[23]");
        type = value == null || "partial".equalsIgnoreCase(value) ? Type.PARTIAL : Type.FULL;
        if (value != null && value.matches("[23]")) {
            dim = value;
        }
        if (dim != null) {
            valid &= dim.matches("[23]");
            dimension = "3".equals(dim) ? 3 : 2;
        }
        setValid(valid);
    }

    public Type getType() {
        return type;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        if (type == Type.PARTIAL) {
            Clean2DAction.layoutMissing(molecule, dimension);
        } else {
            Cleaner.clean(molecule, dimension, null);
        }
        return changes;
    }
}
