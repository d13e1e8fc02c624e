/*
 * Stand-in for the maker's structure search, which can't be had: finds a query (a plain molecule
 * or one read from SMARTS) in a target through CDK's isomorphism.
 */
package beldetia.sss.search;

import beldetia.struc.Molecule;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.graph.ConnectedComponents;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.SmartsPattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MolSearch {

    private Molecule target;
    private Molecule query;
    private SearchOptions options = new SearchOptions(2);
    private Iterator<int[]> hits;
    /** The target prepared for matching and its fragment of each atom, kept across queries. */
    private IAtomContainer prepared;
    private int[] frag;

    public void setTarget(Molecule target) {
        this.target = target;
        hits = null;
        prepared = null;
    }

    public void setQuery(Molecule query) {
        this.query = query;
        hits = null;
    }

    public void setSearchOptions(SearchOptions options) {
        this.options = options;
        hits = null;
    }

    /**
     * The next hit: the target atom index of each query atom in query order, or null. Hydrogens
     * of the query are folded into their neighbours (they match implicit ones), so they have no
     * entry. No two hits hold the same atoms; with search type 7 each covers every heavy atom
     * of the target fragments it touches.
     */
    public int[] findNext() throws SearchException {
        if (hits == null) {
            if (target == null || query == null) {
                throw new SearchException("Target and query are needed", null);
            }
            try {
                hits = search().iterator();
            } catch (RuntimeException e) {
                throw new SearchException("Search failed: " + e.getMessage(), e);
            }
        }
        return hits.hasNext() ? hits.next() : null;
    }

    private List<int[]> search() {
        if (prepared == null) {
            prepared = target.cloneMolecule().getContainer();
            SmartsPattern.prepare(prepared);
            frag = new ConnectedComponents(GraphUtil.toAdjList(prepared)).components();
        }
        IAtomContainer tgt = prepared;
        QueryAtomContainer q = toQuery(query.getContainer(), options);
        foldHydrogens(q);
        List<int[]> result = new ArrayList<>();
        for (int[] hit : Pattern.findSubstructure(q).matchAll(tgt).uniqueAtoms()) {
            if (options.getSearchType() != 7 || coversFragments(tgt, frag, hit)) {
                result.add(hit.clone());
            }
        }
        return result;
    }

    /** True if the hit holds every heavy atom of each fragment it touches. */
    private static boolean coversFragments(IAtomContainer tgt, int[] frag, int[] hit) {
        boolean[] touched = new boolean[frag.length + 1];
        int inHit = 0;
        for (int i : hit) {
            touched[frag[i]] = true;
            inHit += tgt.getAtom(i).getAtomicNumber() == 1 ? 0 : 1;
        }
        int heavy = 0;
        for (int i = 0; i < frag.length; i++) {
            heavy += touched[frag[i]] && tgt.getAtom(i).getAtomicNumber() != 1 ? 1 : 0;
        }
        return heavy == inHit;
    }

    /**
     * A query copy of the molecule, atom for atom. Plain atoms match by element, charge and
     * isotope, bonds by order; query atoms and bonds keep their expressions. Unless the options
     * ask for exact matching (null: exact), an aliphatic atom also matches aromatic atoms of its
     * element (an aromatic one only aromatic atoms), and single and double bonds match aromatic
     * ones, so Kekule and aromatic forms of a ring match. Pseudo atoms match anything, or
     * (undefined R-atom option 1) only pseudo atoms. Reaction roles and stereo are dropped; atom
     * maps are kept.
     */
    public static QueryAtomContainer toQuery(IAtomContainer mol, SearchOptions options) {
        boolean anyElement = options != null && !options.isExactQueryAtomMatching();
        boolean anyOrder = options != null && !options.isExactBondMatching();
        // expressions are copied: QueryAtomContainer.create would change those of query atoms
        QueryAtomContainer q = new QueryAtomContainer(mol.getBuilder());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            IAtom atom = AtomRef.deref(mol.getAtom(i));
            Expr e = atom instanceof QueryAtom ? ((QueryAtom) atom).getExpression()
                    : !(atom instanceof IPseudoAtom) ? plainExpr(atom)
                    : options != null && options.getUndefinedRAtom() == 1 ? new Expr(Expr.Type.ELEMENT, 0)
                    : new Expr(Expr.Type.TRUE);
            QueryAtom qa = new QueryAtom(rewrite(e, anyElement, false));
            if (atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING) != null) {
                qa.setProperty(CDKConstants.ATOM_ATOM_MAPPING, atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING));
            }
            q.addAtom(qa);
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            IBond bond = mol.getBond(i);
            Expr e = BondRef.deref(bond) instanceof QueryBond ? ((QueryBond) BondRef.deref(bond)).getExpression()
                    : bond.isAromatic() ? new Expr(Expr.Type.IS_AROMATIC)
                    : new Expr(Expr.Type.ALIPHATIC_ORDER, bond.getOrder().numeric());
            q.addBond(new QueryBond(q.getAtom(mol.indexOf(bond.getBegin())), q.getAtom(mol.indexOf(bond.getEnd())),
                    rewrite(e, false, anyOrder)));
        }
        return q;
    }

    /** Element (aliphatic or aromatic), charge and isotope of a plain atom. */
    private static Expr plainExpr(IAtom atom) {
        Expr e = new Expr(atom.isAromatic() ? Expr.Type.AROMATIC_ELEMENT : Expr.Type.ALIPHATIC_ELEMENT,
                atom.getAtomicNumber()).and(new Expr(Expr.Type.FORMAL_CHARGE,
                atom.getFormalCharge() == null ? 0 : atom.getFormalCharge()));
        return atom.getMassNumber() == null ? e : e.and(new Expr(Expr.Type.ISOTOPE, atom.getMassNumber()));
    }

    /** A deep copy of the expression without reaction roles, relaxed as asked. */
    private static Expr rewrite(Expr e, boolean anyElement, boolean anyOrder) {
        switch (e.type()) {
            case AND:
                Expr left = rewrite(e.left(), anyElement, anyOrder);
                Expr right = rewrite(e.right(), anyElement, anyOrder);
                return left.type() == Expr.Type.TRUE ? right
                        : right.type() == Expr.Type.TRUE ? left : new Expr(Expr.Type.AND, left, right);
            case OR:
                return new Expr(e.type(), rewrite(e.left(), anyElement, anyOrder),
                        rewrite(e.right(), anyElement, anyOrder));
            case NOT:
                return rewrite(e.left(), anyElement, anyOrder).negate();
            case REACTION_ROLE:
                return new Expr(Expr.Type.TRUE);
            case ALIPHATIC_ELEMENT:
                return anyElement ? new Expr(Expr.Type.ELEMENT, e.value()) : new Expr(e);
            case ORDER:
            case ALIPHATIC_ORDER:
                if (anyOrder && e.value() == 1) {
                    return new Expr(Expr.Type.SINGLE_OR_AROMATIC);
                }
                return anyOrder && e.value() == 2 ? new Expr(Expr.Type.DOUBLE_OR_AROMATIC) : new Expr(e);
            default:
                return new Expr(e);
        }
    }

    /** The element the expression asks for, or -1. */
    public static int elementOf(Expr e) {
        switch (e.type()) {
            case ELEMENT:
            case ALIPHATIC_ELEMENT:
            case AROMATIC_ELEMENT:
                return e.value();
            case AND:
                int left = elementOf(e.left());
                return left >= 0 ? left : elementOf(e.right());
            default:
                return -1;
        }
    }

    /** Removes hydrogen query atoms; each neighbour then asks for at least as many hydrogens. */
    private static void foldHydrogens(QueryAtomContainer q) {
        Map<IAtom, Integer> counts = new HashMap<>();
        List<IAtom> hydrogens = new ArrayList<>();
        for (IAtom atom : q.atoms()) {
            List<IAtom> nbrs = q.getConnectedAtomsList(atom);
            if (elementOf(((QueryAtom) atom).getExpression()) == 1 && nbrs.size() == 1
                    && elementOf(((QueryAtom) nbrs.get(0)).getExpression()) != 1) {
                hydrogens.add(atom);
                counts.merge(nbrs.get(0), 1, Integer::sum);
            }
        }
        for (IAtom h : hydrogens) {
            q.removeAtom(h);
        }
        for (Map.Entry<IAtom, Integer> entry : counts.entrySet()) {
            QueryAtom qa = (QueryAtom) entry.getKey();
            for (int k = 0; k < entry.getValue(); k++) {
                qa.setExpression(new Expr(Expr.Type.AND, qa.getExpression(),
                        new Expr(Expr.Type.TOTAL_H_COUNT, k).negate()));
            }
        }
    }
}
