package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * A configuration item that was not understood. It is never valid.
 */
@StandardizerActionInfo(name = "Invalid Action", description = "A configuration item that was not understood")
public class InvalidStandardizerAction extends AbstractStandardizerAction {

    private final String errorMessage;

    /**
     * @param errorMessage what was not understood, and where
     */
    public InvalidStandardizerAction(Map<String, String> params, String errorMessage) {
        super(params);
        this.errorMessage = errorMessage;
        setValid(false);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        throw new IllegalArgumentException(errorMessage);
    }
}
