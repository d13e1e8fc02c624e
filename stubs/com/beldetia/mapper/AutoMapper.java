/*
 * Stand-in for the maker's automatic reaction mapper, which can't be had: the atoms of products
 * and reactants that correspond get equal map numbers (CDK's atom-atom mapping). Correspondence
 * comes from common substructures, grown atom by atom with CDK's substructure search and taken
 * greedily, largest piece first: first with atoms alike in element and aromaticity, then in
 * element only; single atoms left over pair by element.
 */
package com.beldetia.mapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AutoMapper {

    private static final int EMBEDDINGS = 100;

    /** Atom matching of the two rounds: element and aromaticity first, then element alone. */
    private static final Expr.Type[][] ROUNDS = {
        {Expr.Type.ELEMENT, Expr.Type.IS_AROMATIC, Expr.Type.IS_ALIPHATIC}, {Expr.Type.ELEMENT}};

    private Mapper.MappingStyle style = Mapper.MappingStyle.CHANGING;

    public void setMappingStyle(Mapper.MappingStyle style) {
        this.style = style;
    }

    /**
     * Maps the reaction: COMPLETE keeps the numbers given and numbers the other atoms after
     * them; the other styles map anew. Atoms without a partner on the other side stay unmapped.
     */
    public void map(RxnMolecule rxn) {
        Map<IAtom, IAtomContainer> owner = new HashMap<>();
        Set<IAtom> freeR = atoms(rxn, RxnMolecule.REACTANTS, owner);
        Set<IAtom> freeP = atoms(rxn, RxnMolecule.PRODUCTS, owner);
        List<IAtom> products = new ArrayList<>(freeP);
        int next = 1;
        for (IAtom atom : owner.keySet()) {
            if (style == Mapper.MappingStyle.COMPLETE) {
                next = Math.max(next, atom.getMapIdx() + 1);
            } else {
                atom.removeProperty(CDKConstants.ATOM_ATOM_MAPPING);
            }
        }
        freeR.removeIf(a -> a.getMapIdx() != 0);
        freeP.removeIf(a -> a.getMapIdx() != 0);
        Map<IAtom, IAtom> pairs = new HashMap<>();
        for (Expr.Type[] opts : ROUNDS) {
            for (Map<IAtom, IAtom> best = bestPiece(rxn, freeP, freeR, opts); !best.isEmpty();
                    best = bestPiece(rxn, freeP, freeR, opts)) {
                pairs.putAll(best);
                freeP.removeAll(best.keySet());
                freeR.removeAll(best.values());
            }
        }
        // the atoms left: one of the same element, best one bonded to the partners of its neighbours
        for (IAtom p : new ArrayList<>(freeP)) {
            IAtom chosen = null;
            int chosenScore = -1;
            for (IAtom r : freeR) {
                int score = Objects.equals(p.getSymbol(), r.getSymbol()) ? agreement(p, r, pairs, owner) : -1;
                if (score > chosenScore) {
                    chosen = r;
                    chosenScore = score;
                }
            }
            if (chosen != null) {
                pairs.put(p, chosen);
                freeR.remove(chosen);
            }
        }
        for (IAtom p : products) {
            IAtom r = pairs.get(p);
            if (r != null) {
                p.setMapIdx(next);
                r.setMapIdx(next++);
            }
        }
    }

    private static Set<IAtom> atoms(RxnMolecule rxn, int type, Map<IAtom, IAtomContainer> owner) {
        Set<IAtom> atoms = new LinkedHashSet<>();
        for (int i = 0; i < rxn.getComponentCount(type); i++) {
            IAtomContainer ac = rxn.getComponent(type, i).getContainer();
            for (IAtom atom : ac.atoms()) {
                atoms.add(atom);
                owner.put(atom, ac);
            }
        }
        return atoms;
    }

    /**
     * The largest common substructure (two atoms at least) of the free atoms of a product and of
     * a reactant, as product atom to reactant atom; among equal sizes the most alike one.
     */
    private static Map<IAtom, IAtom> bestPiece(RxnMolecule rxn, Set<IAtom> freeP, Set<IAtom> freeR, Expr.Type[] opts) {
        Map<IAtom, IAtom> best = new HashMap<>();
        int bestScore = 1999;
        for (int i = 0; i < rxn.getProductCount(); i++) {
            Molecule product = rxn.getProduct(i);
            for (int j = 0; j < rxn.getReactantCount(); j++) {
                List<IAtom> rAtoms = new ArrayList<>();
                IAtomContainer target = part(rxn.getReactant(j), freeR, rAtoms);
                Set<IAtom> covered = new HashSet<>();
                for (IAtom seed : product.getContainer().atoms()) {
                    if (covered.contains(seed) || !freeP.contains(seed)) {
                        continue;
                    }
                    Set<IAtom> frag = grow(product, seed, freeP, target, opts);
                    covered.addAll(frag);
                    if (frag.size() * 1000 + 999 < bestScore) {
                        continue;
                    }
                    List<IAtom> pAtoms = new ArrayList<>();
                    for (int[] m : query(product, frag, pAtoms, opts).matchAll(target).limit(EMBEDDINGS)) {
                        Map<IAtom, IAtom> piece = new HashMap<>();
                        for (int k = 0; k < m.length; k++) {
                            piece.put(pAtoms.get(k), rAtoms.get(m[k]));
                        }
                        int score = piece.size() * 1000 + likeness(piece, product, rxn.getReactant(j));
                        if (score > bestScore) {
                            best = piece;
                            bestScore = score;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * The free atoms of the product reached from the seed that still, all together, stand in the
     * target. A fragment that does not stand in it has no larger one that does.
     */
    private static Set<IAtom> grow(Molecule product, IAtom seed, Set<IAtom> freeP, IAtomContainer target,
            Expr.Type[] opts) {
        Set<IAtom> frag = new LinkedHashSet<>();
        Set<IAtom> tried = new HashSet<>();
        Deque<IAtom> todo = new ArrayDeque<>(List.of(seed));
        while (!todo.isEmpty()) {
            IAtom atom = todo.poll();
            if (freeP.contains(atom) && tried.add(atom)) {
                frag.add(atom);
                if (query(product, frag, new ArrayList<>(), opts).matches(target)) {
                    todo.addAll(product.getContainer().getConnectedAtomsList(atom));
                } else {
                    frag.remove(atom);
                }
            }
        }
        return frag;
    }

    private static Pattern query(Molecule mol, Set<IAtom> atoms, List<IAtom> index, Expr.Type[] opts) {
        return Pattern.findSubstructure(QueryAtomContainer.create(part(mol, atoms, index), opts));
    }

    /** A copy of the given atoms of the molecule (element, aromaticity) and of the bonds between them. */
    private static IAtomContainer part(Molecule mol, Set<IAtom> atoms, List<IAtom> index) {
        IAtomContainer part = new AtomContainer();
        Map<IAtom, IAtom> copies = new HashMap<>();
        for (IAtom atom : mol.getContainer().atoms()) {
            if (atoms.contains(atom)) {
                IAtom copy = new Atom(atom.getSymbol());
                copy.setIsAromatic(atom.isAromatic());
                part.addAtom(copy);
                copies.put(atom, part.getAtom(part.getAtomCount() - 1));
                index.add(atom);
            }
        }
        for (IBond bond : mol.getContainer().bonds()) {
            IAtom a = copies.get(bond.getBegin());
            IAtom b = copies.get(bond.getEnd());
            if (a != null && b != null) {
                part.addBond(part.indexOf(a), part.indexOf(b), bond.getOrder());
                part.getBond(part.getBondCount() - 1).setIsAromatic(bond.isAromatic());
            }
        }
        return part;
    }

    /** The atoms (aromaticity, hydrogens) and bonds (order) of the piece that are alike on both sides. */
    private static int likeness(Map<IAtom, IAtom> piece, Molecule product, Molecule reactant) {
        int n = 0;
        for (Map.Entry<IAtom, IAtom> e : piece.entrySet()) {
            IAtom p = e.getKey();
            IAtom r = e.getValue();
            n += p.isAromatic() == r.isAromatic() ? 1 : 0;
            n += Objects.equals(p.getImplicitHydrogenCount(), r.getImplicitHydrogenCount()) ? 1 : 0;
        }
        for (IBond bond : product.getContainer().bonds()) {
            IAtom a = piece.get(bond.getBegin());
            IAtom b = piece.get(bond.getEnd());
            IBond other = a == null || b == null ? null : reactant.getContainer().getBond(a, b);
            if (other != null && (other.isAromatic() && bond.isAromatic()
                    || !other.isAromatic() && !bond.isAromatic() && other.getOrder() == bond.getOrder())) {
                n++;
            }
        }
        return n;
    }

    /** The number of neighbours of p whose partners are bonded to r. */
    private static int agreement(IAtom p, IAtom r, Map<IAtom, IAtom> pairs, Map<IAtom, IAtomContainer> owner) {
        int n = 0;
        for (IAtom neighbour : owner.get(p).getConnectedAtomsList(p)) {
            IAtom partner = pairs.get(neighbour);
            if (partner != null && owner.get(r) == owner.get(partner) && owner.get(r).getBond(r, partner) != null) {
                n++;
            }
        }
        return n;
    }
}
