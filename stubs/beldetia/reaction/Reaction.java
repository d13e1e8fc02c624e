/*
 * Stand-in for the maker's reaction scheme, which can't be had: the reactant and product side of
 * a scheme as CDK query molecules, written out as SMIRKS for CDK's transform.
 */
package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.smarts.Smarts;

public class Reaction {

    private QueryAtomContainer reactants;
    private QueryAtomContainer products;
    private int productCount;

    /**
     * Takes the scheme. A product atom written without a charge is made neutral. With
     * mapUnmapped, unmapped atoms that stand on both sides (next to corresponding atoms, with the
     * same element) are mapped, so they are kept instead of deleted and created anew.
     */
    public void setReaction(RxnMolecule rxn, boolean mapUnmapped) throws ReactionException {
        if (rxn == null || rxn.getReactantCount() == 0) {
            throw new ReactionException("No reaction scheme: " + rxn);
        }
        reactants = side(rxn, RxnMolecule.REACTANTS);
        products = side(rxn, RxnMolecule.PRODUCTS);
        productCount = rxn.getProductCount();
        if (mapUnmapped) {
            mapUnmapped();
        }
        for (IAtom atom : products.atoms()) {
            QueryAtom qa = (QueryAtom) atom;
            if (!hasCharge(qa.getExpression())) {
                qa.setExpression(new Expr(Expr.Type.AND, qa.getExpression(), new Expr(Expr.Type.FORMAL_CHARGE, 0)));
            }
        }
        // a bond the scheme leaves as it is must stay as it is where a relaxed query bond matched
        for (IBond bond : reactants.bonds()) {
            IAtom begin = byMap(products, map(bond.getBegin()));
            IAtom end = byMap(products, map(bond.getEnd()));
            IBond other = begin == null || end == null ? null : products.getBond(begin, end);
            if (other != null && ((QueryBond) bond).getExpression().equals(((QueryBond) other).getExpression())) {
                ((QueryBond) other).setExpression(new Expr(Expr.Type.TRUE));
            }
        }
    }

    private static QueryAtomContainer side(RxnMolecule rxn, int type) {
        IAtomContainer all = new AtomContainer();
        for (int i = 0; i < rxn.getComponentCount(type); i++) {
            all.add(rxn.getComponent(type, i).getContainer());
        }
        return MolSearch.toQuery(all, null);
    }

    private void mapUnmapped() {
        int next = 1;
        for (IAtom atom : reactants.atoms()) {
            next = Math.max(next, map(atom) + 1);
        }
        for (IAtom atom : products.atoms()) {
            next = Math.max(next, map(atom) + 1);
        }
        if (next == 1) {
            // nothing mapped: a scheme that only moves bonds and charges is mapped atom by atom
            int[] match = Pattern.findIdentical(skeleton(reactants)).match(skeleton(products));
            for (int i = 0; i < match.length; i++) {
                reactants.getAtom(i).setProperty(CDKConstants.ATOM_ATOM_MAPPING, next);
                products.getAtom(match[i]).setProperty(CDKConstants.ATOM_ATOM_MAPPING, next++);
            }
        }
        boolean found = true;
        while (found) {
            found = false;
            for (IAtom r : reactants.atoms()) {
                for (IAtom nbr : reactants.getConnectedAtomsList(r)) {
                    IAtom pn = byMap(products, map(nbr));
                    if (pn == null || map(r) != 0) {
                        continue;
                    }
                    for (IAtom p : products.getConnectedAtomsList(pn)) {
                        if (map(r) == 0 && map(p) == 0 && element(p) == element(r)) {
                            r.setProperty(CDKConstants.ATOM_ATOM_MAPPING, next);
                            p.setProperty(CDKConstants.ATOM_ATOM_MAPPING, next++);
                            found = true;
                        }
                    }
                }
            }
        }
    }

    /** The elements and connections of a side, all bonds single. */
    private static IAtomContainer skeleton(IAtomContainer side) {
        IAtomContainer graph = new AtomContainer();
        for (IAtom atom : side.atoms()) {
            graph.addAtom(new Atom(Math.max(element(atom), 0)));
        }
        for (IBond bond : side.bonds()) {
            graph.addBond(side.indexOf(bond.getBegin()), side.indexOf(bond.getEnd()), IBond.Order.SINGLE);
        }
        return graph;
    }

    private static int element(IAtom atom) {
        return MolSearch.elementOf(((QueryAtom) atom).getExpression());
    }

    private static int map(IAtom atom) {
        Integer map = atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
        return map == null ? 0 : map;
    }

    private static IAtom byMap(IAtomContainer side, int map) {
        for (IAtom atom : side.atoms()) {
            if (map > 0 && map(atom) == map) {
                return atom;
            }
        }
        return null;
    }

    private static boolean hasCharge(Expr e) {
        switch (e.type()) {
            case FORMAL_CHARGE:
                return true;
            case AND:
            case OR:
                return hasCharge(e.left()) || hasCharge(e.right());
            case NOT:
                return hasCharge(e.left());
            default:
                return false;
        }
    }

    int getProductCount() {
        return productCount;
    }

    /** The reactant side as a query molecule. */
    Molecule getReactantQuery() {
        return new Molecule(reactants);
    }

    /** The scheme as SMIRKS, its reactant side relaxed as the options say. */
    String toSmirks(SearchOptions options) {
        QueryAtomContainer all = MolSearch.toQuery(reactants, options);
        setRole(all, ReactionRole.Reactant);
        QueryAtomContainer right = MolSearch.toQuery(products, null);
        setRole(right, ReactionRole.Product);
        all.add(right);
        return Smarts.generate(all);
    }

    /** Smarts.generate reads the role from both the property and the expression. */
    private static void setRole(QueryAtomContainer side, ReactionRole role) {
        for (IAtom atom : side.atoms()) {
            QueryAtom qa = (QueryAtom) atom;
            qa.setProperty(CDKConstants.REACTION_ROLE, role);
            qa.setExpression(new Expr(Expr.Type.AND, qa.getExpression(), new Expr(Expr.Type.REACTION_ROLE, role.ordinal())));
        }
    }
}
