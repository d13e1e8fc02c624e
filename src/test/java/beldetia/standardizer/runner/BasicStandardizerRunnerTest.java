/*
 * Tests that BasicStandardizerRunner follows an action with a partial 2D clean that places only
 * the atoms the action changed. The clean is skipped when the action changed no atoms. The action
 * is a dynamic proxy of StandardizerAction that may add one bonded carbon and records it in its
 * Changes. The runner's applied-action list holds that action when it added an atom and is empty
 * when it didn't; the clean is listed in neither case.
 */
package beldetia.standardizer.runner;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.advancedactions.Clean2DAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

class BasicStandardizerRunnerTest {

    /** An action of the test (the licence check refuses every real one); it may bond a C to atom 0. */
    private static StandardizerAction adder(boolean add) {
        // The handler dispatches on method name: standardize does the work, isValid and isActive
        // answer true, and any other method answers null.
        return (StandardizerAction) Proxy.newProxyInstance(StandardizerAction.class.getClassLoader(),
                new Class<?>[] {StandardizerAction.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "standardize":
                            Molecule mol = (Molecule) args[0];
                            Changes changes = new Changes(mol);
                            if (add) {
                                IAtomContainer ac = mol.getContainer();
                                IAtom atom = ac.newAtom(6, 3);
                                // The new carbon is bonded to atom 0, the first carbon of CCO.
                                ac.newBond(ac.getAtom(0), atom);
                                // Atom 0 now has two heavy neighbours, so its implicit hydrogens
                                // drop from 3 to 2.
                                ac.getAtom(0).setImplicitHydrogenCount(2);
                                // Recording the atom in Changes is what marks it as changed for
                                // the runner and the clean.
                                changes.addAtom(new MolAtom(atom));
                            }
                            return changes;
                        case "isValid":
                        case "isActive":
                            return true;
                        default:
                            return null;
                    }
                });
    }

    private static BasicStandardizerRunner run(Molecule mol, StandardizerAction action) {
        StandardizerConfiguration configuration = new StandardizerConfiguration();
        configuration.addAction(action);
        // Empty parameters give a partial 2D clean, which runs after the test action.
        configuration.addAction(new Clean2DAction(new HashMap<>()));
        BasicStandardizerRunner runner = new BasicStandardizerRunner(configuration);
        runner.setMolecule(mol);
        // Blocks until the standardization has finished, so the tests can check the molecule and
        // the applied actions at once.
        runner.standardizeAndWait();
        return runner;
    }

    @Test
    void partialCleanPlacesOnlyTheNewAtom() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        // The molecule gets 2D coordinates before the run, and the first and last atoms' points
        // are saved for comparison.
        mol.clean(2, null);
        Point2d first = new Point2d(mol.getAtom(0).getIAtom().getPoint2d());
        Point2d last = new Point2d(mol.getAtom(2).getIAtom().getPoint2d());
        StandardizerAction adder = adder(true);
        BasicStandardizerRunner runner = run(mol, adder);
        assertEquals(2, mol.getDim());
        // The carbon and oxygen already placed keep their exact points. Only the added carbon
        // needed a place.
        assertEquals(first, mol.getAtom(0).getIAtom().getPoint2d());
        assertEquals(last, mol.getAtom(2).getIAtom().getPoint2d());
        assertEquals(1, runner.getAppliedActions().size());
        assertSame(adder, runner.getAppliedActions().get(0));
    }

    @Test
    void partialCleanSkippedWithoutChangedAtoms() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        BasicStandardizerRunner runner = run(mol, adder(false));
        // A dimension of 0 shows the SMILES-read molecule still has no coordinates, so the clean
        // didn't run when no atom changed.
        assertEquals(0, mol.getDim());
        assertTrue(runner.getAppliedActions().isEmpty());
    }
}
