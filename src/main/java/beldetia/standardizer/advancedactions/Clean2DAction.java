package beldetia.standardizer.advancedactions;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.openscience.cdk.interfaces.IAtom;

/**
 * Calculates 2D coordinates: of the atoms that have none (partial), of the whole structure (full),
 * or with the part that matches a template placed as in the template (template).
 * Only coordinates change, so the returned changes mark no atom.
 */
@StandardizerActionInfo(name = "Clean 2D",
        description = "Calculates 2D coordinates",
        actionStringToken = "clean",
        xmlToken = "Clean2D",
        helpText = "clean: lays out the changed atoms; clean:full: the whole structure; "
                + "clean:<file>: the part matching a structure of the file takes its coordinates")
public class Clean2DAction extends AbstractStandardizerAction {

    public static final String TYPE_KEY = "type";

    public enum Type { PARTIAL, FULL, TEMPLATE }

    private final Type type;

    private final List<Molecule> templates = new ArrayList<Molecule>();

    /**
     * The "type" parameter: absent or "partial", "full", else a template file (relative to
     * configPath); the action is invalid if the file gives no structure, or for dimension 3.
     */
    public Clean2DAction(Map<String, String> params) {
        super(params);
        String value = params == null ? null : params.get(TYPE_KEY);
        if (value == null || "partial".equalsIgnoreCase(value)) {
            type = Type.PARTIAL;
        } else if ("full".equalsIgnoreCase(value)) {
            type = Type.FULL;
        } else {
            type = Type.TEMPLATE;
            File file = new File(value);
            if (!file.isAbsolute() && params.get(CONFIG_PATH_KEY) != null) {
                file = new File(params.get(CONFIG_PATH_KEY), value);
            }
            readTemplates(file);
        }
        if (params != null && "3".equals(params.get(CleanAction.DIMENSION_KEY))) {
            // clean:dimension=3 is a CleanAction
            setValid(false);
        }
    }

    private void readTemplates(File file) {
        try {
            MolImporter importer = new MolImporter(file.getPath());
            try {
                for (Molecule template; (template = importer.read()) != null;) {
                    if (template.getDim() != 2) {
                        Cleaner.clean(template, 2, null);
                    }
                    templates.add(template);
                }
            } finally {
                importer.close();
            }
        } catch (Exception e) {
            // an unreadable template leaves the action invalid
        }
        setValid(!templates.isEmpty());
    }

    public Type getType() {
        return type;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        if (type == Type.PARTIAL) {
            layoutMissing(molecule, 2);
        } else if (type == Type.FULL || RxnMolecule.getReaction(molecule) != null || !alignToTemplate(molecule)) {
            // a reaction scheme is laid out as a whole, without templates
            Cleaner.clean(molecule, 2, null);
        }
        return changes;
    }

    /** Lays out the atoms without coordinates in dim around the others. */
    static void layoutMissing(Molecule molecule, int dim) {
        int[] fixed = new int[molecule.getAtomCount()];
        int count = 0;
        for (int i = 0; i < fixed.length; i++) {
            IAtom atom = molecule.getAtom(i).getIAtom();
            if ((dim == 3 ? atom.getPoint3d() : atom.getPoint2d()) != null) {
                fixed[count++] = i;
            }
        }
        if (count < fixed.length && !Cleaner.partialClean(molecule, dim, Arrays.copyOf(fixed, count), null)) {
            Cleaner.clean(molecule, dim, null);
        }
    }

    /**
     * Gives the atoms that match the first matching template its coordinates and lays out the
     * rest around them.
     *
     * @return false if no template matches or the rest can not be laid out
     */
    private boolean alignToTemplate(Molecule molecule) {
        MolSearch search = new MolSearch();
        search.setSearchOptions(new SearchOptions(2));
        search.setTarget(molecule);
        for (Molecule template : templates) {
            search.setQuery(template);
            int[] hit;
            try {
                hit = search.findNext();
            } catch (SearchException e) {
                hit = null;
            }
            if (hit != null) {
                int[] fixed = new int[hit.length];
                int count = 0;
                for (int i = 0; i < hit.length; i++) {
                    if (hit[i] >= 0) {
                        Point2d point = template.getAtom(i).getIAtom().getPoint2d();
                        molecule.getAtom(hit[i]).getIAtom().setPoint2d(new Point2d(point));
                        fixed[count++] = hit[i];
                    }
                }
                return Cleaner.partialClean(molecule, 2, Arrays.copyOf(fixed, count), null);
            }
        }
        return false;
    }
}
